/*
 * Models the logged-in user and keeps that user's settings in the per-user data store: review
 * preferences, custom review sets, selected views, preferred gene transcripts and a resource-check
 * timestamp. The companion object holds the single current user and one HttpClient. Login builds a
 * user whose HTTP stores all share that client, loads UserPreferences from it and only then
 * publishes it as current. UserPreferences is a process-wide map that is read in at login and
 * edited only in memory until store() writes it back, which logout does before clearing the user.
 */
package bd.domainentities.core

import java.net.{ InetAddress, URI, UnknownHostException }
import java.util.Collections

import scala.collection.JavaConversions._

import bd.dataaccess.core._
import bd.dataaccess.http._
import bd.dbentities.query._
import bd.kb.RemoteKb

import bd.domainentities.query.DomainQueryClient

import bd.dbentities.core._

import legacy.bd.framework.SwallowException
import scala.collection.immutable.{ Map }

/**
 * The constructor is private, so in the shown code instances are built only by the companion's
 * login, with every store backed by the shared client.
 */
class NexusUser private (name: String,
                dataStore: DataStore,
                 queryClient: QueryClient,
                 resourceStore: ResourceStore,
                 val adminStore: AdminStore,
                 val usage: UsageAPI,
                 val softwareUpdater: SoftwareUpdateClient,
                 val remoteKb: bd.kb.RemoteKb)
    extends DbUser(name, dataStore, queryClient, resourceStore) {

  def systemStore(): SystemDataStore = new SystemDataStore(dataStore)
  def project(projectName: String) = new Project(userDataStore, projectName)
  def systemProject(): Project = Project.systemProject(systemDataStore)
  def projectNames(): Array[String] = userDataStore.keys("project").toArray

  /**
   * Reads the NC_5 entry of the shared in-memory UserPreferences, not data held by this instance,
   * and returns null when the key is absent.
   */
  def getPreferences(): String = UserPreferences.get(UserPreferences.NC_5, null)

  /**
   * The value lives only in memory until UserPreferences.store runs, as it does at logout.
   */
  def setPreferences(pref: String) = UserPreferences.add(UserPreferences.NC_5, pref)

  def isBiodiscovery = name.equals("biodiscovery")

  /**
   * Empty data and data that is not a sequence both give an empty list; a sequence is mapped
   * through Privilege.stringToPrivllege and becomes a java.util.List through the JavaConversions
   * implicits.
   */
  def retrievePrivileges: java.util.List[Privilege] = {
    IData.normalize(userDataStore("privileges")) match {
      case IData.empty => Collections.emptyList[Privilege]
      case s: Seq[String] => s map Privilege.stringToPrivllege
      case other => Collections.emptyList[Privilege]
    }
  }

  def updatePassword(oldPwd: String, newPwd: String): Unit = {
    // The old password is checked by the shared HttpClient, not by adminStore. A mismatch throws
    // CompletionException and leaves the stored password unchanged.
    if (!NexusUser.client.pwdMatches(oldPwd)) {
      throw new legacy.bd.util.CompletionException(
        "Unable to update the password: The current password you entered is incorrect."
      )
    } else {
      // Passes an empty map as the third argument, so only the password is sent.
      adminStore.updateUser(name, newPwd, Map.empty)
    }
  }
  
    /**
   * Store review preferences to the database
   *
   * @param sampleType The identifier for the type of sample the preferences are for (e.g. "tumor_normal")
   * @param prefs      The preferences to save as a map from preference key to preference value
   */
  def storeReviewPreferences(sampleType: String, prefs: collection.mutable.Map[String, String]) {
    // toMap takes an immutable copy, so later edits to the caller's mutable map do not touch the
    // stored value.
    userDataStore.store(LPath(NexusUser.SAMPLE_REVIEW_PREF, sampleType), IData(prefs.toMap));
  }

  def storeUserReviewPreferences(name: String, prefs: collection.mutable.Map[String, String]) {
    // Each named set is kept under CUSTOM_PREFERENCES/name/PREF_DATA; deleteUserReviewPreferences
    // removes the whole name node, so that name no longer appears in
    // retrieveUserReviewPreferences.
    userDataStore.store(LPath(NexusUser.CUSTOM_PREFERENCES, name, NexusUser.PREF_DATA), IData(prefs.toMap));
  }

  def deleteUserReviewPreferences(name: String) {
    userDataStore.remove(LPath(NexusUser.CUSTOM_PREFERENCES, name));
  }

  def storeSelectedView(sample: String, viewKey: String): Unit = {
    userDataStore.update(LPath(NexusUser.SAMPLE_PREV_SELECTED_PREF, sample), viewKey);
  }

  def storePreferredGeneTranscripts(set: collection.mutable.Map[String, String]) {
    userDataStore.storeIData(NexusUser.PREFERRED_GENE_TRANSCRIPTS, IData.toIData(set.toMap))
  }

  def storePrefsChangedWarnPreference(value: Boolean) {
    userDataStore.update(LPath(NexusUser.PREFS_CHANGED_WARN_PREFERENCE), IData(value))
  }

  def retrievePrefsChangedWarnPreference(): Boolean = {
    // A missing value gives true, so the preference counts as on until false has been stored.
    userDataStore.getBoolean(LPath(NexusUser.PREFS_CHANGED_WARN_PREFERENCE)) match {
      case Some(data) => return data;
      case _ => return true; // Default to true
    }
  }

  def retrieveReviewPreferences(sampleType: String): Map[String, String] = {
    // Any result other than a map, including no stored value, gives an empty map.
    userDataStore.retrieve(LPath(NexusUser.SAMPLE_REVIEW_PREF, sampleType)) get match {
      case Some(m: Map[String, String]) => {
        m;
      }
      case _ => Map.empty;
    }
  }

  def retrieveSelectedView(sample: String): Option[String] = {
    userDataStore.getString(LPath(NexusUser.SAMPLE_PREV_SELECTED_PREF, sample))
  }

  def retrieveUserReviewPreferences(): Map[String, Map[String, String]] = {
    var userPrefsMap = Map[String, Map[String, String]]();
    // Visits every name under CUSTOM_PREFERENCES and skips names whose PREF_DATA is missing or not
    // a map. With names a and b where only a holds a map, the result is Map(a -> that map).
    for (name: String <- userDataStore.keys(LPath(NexusUser.CUSTOM_PREFERENCES))) {
      userDataStore.retrieve(LPath(NexusUser.CUSTOM_PREFERENCES, name, NexusUser.PREF_DATA)) get match {
        case Some(m: Map[String, String]) => {
          userPrefsMap = userPrefsMap + (name -> m);
        }
        case _ =>
      }
    }
    userPrefsMap;
  }

  def retrievePreferredGeneTranscripts(): Map[String, String] = {
    userDataStore.retrieve(NexusUser.PREFERRED_GENE_TRANSCRIPTS) get match {
      case Some(s: Map[String, String]) => s;
      case _ => Map.empty
    }
  }

  /**
   * Cached per instance: 0 means not yet read from the store, and 1 means the store had no
   * timestamp, so almost the whole epoch counts as elapsed and the next check returns true.
   */
  private var lastResourceCheck: Long = 0;
  /**
   * 86,400,000 ms.
   */
  private val MILLISECONDS_PER_DAY: Long = 24 * 60 * 60 * 1000;

  /**
   * Whether more than dayDiff days have passed since the last resource check.
   */
  def shouldCheckResources(dayDiff: Int): Boolean = {
    // A negative day count turns checks off completely.
    if (dayDiff < 0) {
      return false;
    }

    if (lastResourceCheck == 0) { // Read timestamp of last check from user pref.
      userDataStore.getLong(NexusUser.RESOURCE_CHECK_TIMESTAMP) match {
        case Some(timestamp) => {
          lastResourceCheck = timestamp;
        }
        case _ => lastResourceCheck = 1;
      }
    }

    var shouldCheck = false;
    // dayDiff is widened to Long before the multiply. For dayDiff 7 the limit is 604,800,000 ms,
    // so a check made 8 days ago returns true. With dayDiff 0, any elapsed time gives true.
    if ((System.currentTimeMillis() - lastResourceCheck) > dayDiff * MILLISECONDS_PER_DAY) {
      shouldCheck = true;
    }
    shouldCheck;
  }

  def updateResourceCheckTimestamp() {
    // Updates the cache and the store together, so later calls on this instance skip the store
    // read and still see the new time.
    lastResourceCheck = System.currentTimeMillis();
    userDataStore.update(NexusUser.RESOURCE_CHECK_TIMESTAMP, lastResourceCheck);
  }

  /**
   * Read by getAdminOverriddenUserForLock and by logout, which releases admin functions while this
   * is true.
   */
  var adminGranted = false;

  def getAdminOverriddenUserForLock(lock: Boolean, sample: Sample): String = {
    // When unlocking with admin rights, returns the name of the user holding the lock and throws
    // CompletionException if the sample has no lock; in every other case it returns this user's
    // name.
    if (!lock && adminGranted) {
      sample.getLockedBy.getOrElse(throw new legacy.bd.util.CompletionException("Sample " + sample.getDisplayName + " is not locked."))
    } else {
      name;
    }
  }

  /**
   * Wraps the same queryClient that was passed to DbUser.
   */
  val domainQueryClient = new DomainQueryClient(queryClient);
  var serverVersion = "";
}

/**
 * A single map shared by the whole process rather than by each user; login replaces it and logout
 * persists it.
 */
object UserPreferences {

  /**
   * The whole map is stored as one value under this key in the user's data store.
   */
  def PREF_KEY = "preferences"
  def HOME_PROJECT = "home_project"
  def DNA_PROJECT = "dna_project"
  def CURRENT_DIR = "current_dir"
  def NC_5 = "nc_5"
  def SAVE_DIR = "save_dir"
  def DEFAULT_REGION_BASE = "default_region_base"
  def DEFAULT_GENE_BASE = "default_gene_base"
  def DEFAULT_ONCO_GENE_BASE = "default_onco_gene_base"
  def DEFAULT_MASTERMIND_QUERY = "default_mastermind_query"
  def CHECK_UPDATE_FREQUENCY = "update_frequency"

  def HOME_PAGE_FONT_SIZE = "home_page_font_size"
  def TRACK_AND_CIRCOS_FONT_SIZE = "track_font_size"
  /**
   * Defaults are strings, matching the String-to-String map the getters read.
   */
  def DEFAULT_TRACKS_AND_CIRCOS_FONT_SIZE = "12"
  def DEFAULT_HOMEPAGE_FONT_SIZE = "12"

  private var userPreferences: Map[String, String] = Map();

  def preferenceMap: Map[String, String] = userPreferences

  def load(user: NexusUser) = {
    // Null values are dropped and the rest are turned into strings, so {a: 12, b: null} loads as
    // {a: "12"}. No stored map gives an empty map, and data that is not a map throws
    // RuntimeException with its class name.
    userPreferences = user.userDataStore.getMap(PREF_KEY) match {
      case Some(m: Map[String, Any]) => {
        var result: Map[String, String] = Map()
        for ((k, v) <- m) {
          if (v != null) {
            result += (k -> v.toString)
          }
        }
        result;
      }
      case None => Map()
      case Some(other) => throw new RuntimeException(other.getClass.getName);
    }
  }

  def store() {
    // Writes to NexusUser.user, the current user, so it throws SwallowException when no one is
    // logged in; logout calls it before clearing the user.
    NexusUser.user.userDataStore.update(PREF_KEY, userPreferences)
  }

  def get(key: String, defaultValue: String): String = {
    userPreferences.getOrElse(key, defaultValue);
  }

  def add(key: String, value: String) {
    userPreferences = userPreferences + (key -> value);
  }

  def addPreferences(updateValues: Map[String, String]) {
    // On duplicate keys the values in updateValues win.
    userPreferences = userPreferences ++ updateValues;
  }

  def remove(key: String) {
    userPreferences = userPreferences - key;
  }

  def clear() {
    userPreferences = Map();
  }

  def getTracksAndCircosFontPref: String = {
    userPreferences.getOrElse(TRACK_AND_CIRCOS_FONT_SIZE, DEFAULT_TRACKS_AND_CIRCOS_FONT_SIZE);
  }

  def getHomepageFontPref: String = {
    userPreferences.getOrElse(HOME_PAGE_FONT_SIZE, DEFAULT_HOMEPAGE_FONT_SIZE);
  }
}

object NexusUser {

  def user: NexusUser = {
    // A null current user means logged out and is reported as SwallowException("Logged Out").
    if (currentUser == null) throw new SwallowException("Logged Out")
    currentUser
  }

  /**
   * Logs the failure to stderr and returns lowercase "unknown", while hostAddress returns
   * "Unknown" silently.
   */
  def host = try {
    InetAddress.getLocalHost().getHostAddress()
  } catch {
    case e: UnknownHostException =>
      System.err.println("Ignoring " + e)
      "unknown"
  }

  def loggedIn() = currentUser != null

  private var bdAgent: Option[String] = None

  def setBDAgent(agentName: String) {
    // Can be set only once; a second call throws. The value goes to client.login on every later
    // login.
    if (bdAgent.isDefined)
      throw new IllegalStateException("bd agent already initialized to " + bdAgent.get)
    bdAgent = Some(agentName)
  }

  def login(server: String, port: Int, userName: String, password: String) {
    val clientConfig = new bd.dataaccess.http.SharedConfig();
    login(clientConfig, "http", server, port, userName, password);
  }

  def login(protocol: String, server: String, port: Int, userName: String, password: String): Unit = {
    val clientConfig = new bd.dataaccess.http.SharedConfig();
    login(clientConfig, protocol, server, port, userName, password);
  }

  @throws(classOf[java.io.IOException])
  @throws(classOf[java.net.URISyntaxException])
  def login(clientConfig: SharedConfig, protocol: String, server: String, port: Int, userName: String, password: String) {
    // Order matters: the clients are created, the shared client logs in, the user is built, then
    // preferences load. currentUser is set last, so an exception in any step leaves the previous
    // user in place.
    val (httpClient, restClient) = clientConfig.createClients();
    client.login(httpClient, bdAgent, protocol, server, port, userName, password)
    // The name is lowercased for the user, but RemoteKb gets the name as typed plus the password,
    // at path /kb/ on the same protocol, server and port.
    val tempUser = new NexusUser(userName.toLowerCase(),
      new DataStoreClient(client),
      new HttpQueryClient(client),
      new HttpResourceStoreClient(client),
      new HttpAdminStore(client),
      new HttpUsageReportStore(client),
      new HttpSoftwareUpdateClient(client),
      new bd.kb.RemoteKb(restClient, new URI(protocol, null, server, port, "/kb/", null, null), userName, password))

    UserPreferences.load(tempUser)
    currentUser = tempUser
  }

  def logout() {
    // Admin rights are released first, while currentUser still names the user; the result is only
    // logged.
    if (currentUser != null && currentUser.adminGranted) {
      val success = currentUser.adminStore.unlockAdminFunctions(currentUser.name)
      System.err.println("Releasing Admin rights..." + (if (success) "success" else "fail"));
    }
    if (client != null) {
      // Must run before currentUser is cleared, because store() reaches the data store through
      // NexusUser.user.
      UserPreferences.store()
      client.logout()
    }
    currentUser = null
  }

  def hostAddress(): String = try {
    InetAddress.getLocalHost().getHostAddress()
  } catch {
    case e: UnknownHostException => "Unknown";
  }

  def hostName(): String = try {
    InetAddress.getLocalHost().getHostName()
  } catch {
    case e: UnknownHostException => "Unknown";
  }

  /**
   * Store review preferences to the database
   *
   * @param sampleOrSampleType The identifier for the sample or type of sample the preferences are for (e.g. "tumor_normal")
   * @param prefs      The preferences to save as a map from preference key to preference value
   */
  def storeReviewPreferences(sampleOrSampleType: String, prefs: collection.mutable.Map[String, String]) {
    user.storeReviewPreferences(sampleOrSampleType, prefs)
  }

  def retrieveReviewPreferences(sampleOrSampleType: String): Map[String, String] = {
    user.retrieveReviewPreferences(sampleOrSampleType)
  }

  /** Returns the needed permissions that the current user does not hold. */
  def checkPermissions(neededPermissions: Array[Privilege]): Array[Privilege] = {
    val privileges = user.retrievePrivileges
    // Keeps, in order, each needed privilege not found with contains on the user's list; if all
    // are held, the result is empty.
    neededPermissions.filter(!privileges.contains(_))
  }

  /**
   * One client shared by the login call and every HTTP-backed store of each user built here.
   */
  val client = new HttpClient
  
  val ATTRIBUTES = "attributes"
  def REALNAME = "realname"
  def EMAIL = "email"
  def STATUS = "status"
  def PRIVILEGES = "privileges"
  def SAMPLE_REVIEW_PREF: String = "sample_review_preferences";
  def CUSTOM_PREFERENCES: String = "custom_sample_review_preferences";
  def PREF_DATA: String = "pref_data";
  def SAMPLE_PREV_SELECTED_PREF: String = "sample_prev_selected_preferences";
  def PREFS_CHANGED_WARN_PREFERENCE = "prefs_changed_warn_preference";

  def RESOURCE_CHECK_TIMESTAMP: String = "resourceCheckTimestamp";

  def PREFERRED_GENE_TRANSCRIPTS: String = "gene_transcript_preferences"

  /**
   * Null means no one is logged in; only login and logout assign it.
   */
  private var currentUser: NexusUser = null
}
