package bd.domainentities.core

import bd.dbentities.DomainConstants
import bd.dbentities.core.LPath
import legacy.bd.util.CompletionException
import scala.collection.mutable.ListBuffer

object StagableEntity {
  val STAGING_PATH = "staging"
  val STAGED_BY = DomainConstants.STAGED_BY
  val STAGED_BY_HOST = "stagedByHost"
  val ATTRIBUTES = "attributes"
  val LOCKED_BY = "locked_by"
  val VERSION = "Version"

  val MODIFIED = "modified"
  val LOCKED = "locked"
  val EDITING = "is being edited"

  val TRUE = "t"

  /**
   * A missing or empty Version counts as 0; any other value must parse as an Int or toInt throws
   * NumberFormatException.
   */
  def version(attr: Map[String, String]) = {
    val ver: String = attr.getOrElse(VERSION, "")
    if (ver.length > 0) ver.toInt else 0
  }

  /**
   * All-or-nothing: execution runs only if every entity staged, and each staged entity is then
   * unstaged with rollback if any problem was recorded. Results can be partial when execution
   * failed midway, so check the problems half first.
   */
  def transactAllOrNothing[R](stageables: List[StagableEntity], execution: StagedExecution[R], user: String, host: String): (Option[List[R]], Option[List[String]]) = {
    val staged = new ListBuffer[StagableEntity]
    val problems = new ListBuffer[String]
    val results = new ListBuffer[R]

    for (entity: StagableEntity <- stageables) {
      try {
        entity.stage(user, host)
        staged += entity
      } catch {
        case ex: Exception => problems += ex.getMessage
      }
    }
    if (problems.isEmpty) {
      try {
        // The first failing run ends the loop, so later entities are not executed.
        for (entity: StagableEntity <- stageables) {
          results += execution.run(entity)
        }
      } catch {
        case ex: Exception => problems += ex.getMessage
      }
    }
    val success = problems.isEmpty
    for (entity: StagableEntity <- staged) {
      try {
        entity.unStage(!success)
      } catch {
        // Only RuntimeException is collected here; other exceptions leave the remaining entities
        // staged.
        case ex: RuntimeException => problems += ex.getMessage
      }
    }
    (if (results.isEmpty) None else Some(results.toList), if (problems.isEmpty) None else Some(problems.toList))
  }

}

trait StagedExecution[R] {
  def run(entity: StagableEntity): R
}

trait StagableEntity extends Movable {

  import StagableEntity._

  protected val name: String
  protected def loadMap(path: String): Map[String, String]
  protected def updateMap(path: String, values: Map[String, String])

  @volatile protected var attributes = Map.empty[String, String]

  def isModified: Boolean = TRUE == (attributes.getOrElse(MODIFIED, "f"))

  override protected def setModified() {
    // The store is written only on the first change, and before the cached map, so a failed write
    // leaves the cache unmarked.
    if (!isModified) {
      val updatedAttributes = attributes + (MODIFIED -> TRUE)
      updateMap(ATTRIBUTES, updatedAttributes)
      attributes = updatedAttributes
    }
  }

  def loadAttributes() {
    attributes = loadMap(ATTRIBUTES)
  }

  def refresh() {
    loadAttributes()
  }

  def updateAttributes(elems: Map[String, String]) {
    testStaging()
    updateMap(ATTRIBUTES, elems)
    // Reload so the cache reflects what the store now holds.
    loadAttributes()
  }

  //Optimistic locking - version
  def cachedVersion(): Int = version(attributes)

  /**
   * This method:
   * - gets staged version
   * - throws WriteDeniedException if staged item locked
   * - throws StaleVersionException
   * - copies to staging area if necessary
   * @return false
   */
  @throws(classOf[WriteDeniedException])
  @throws(classOf[StaleVersionException])
  private def tryCopyToStagingArea(user: String, host: Option[String]): Boolean = {
    //try copy this domain entity to staging (only if not exists)
    val existingInStaged = dataStore.copyIfToPathNotExists(path, LPath(STAGING_PATH) ++ path.entries)
    // An empty result means a fresh copy was just made, and that copy is removed again on every
    // throw below.
    if (existingInStaged.isEmpty) { // not exist in staging
      var stagedData = dataStore.subDataStore(LPath(STAGING_PATH))
      //get staged version attributes that was created during the copy
      val refreshedStagedAttributes = BdJsonEntity.loadMap(stagedData.subDataStore(path), ATTRIBUTES)
      refreshedStagedAttributes.get(LOCKED_BY) match {
        case Some(user: String) => {
          stagedData.remove(path)
          throw new WriteDeniedException(name, LOCKED, user)
        }
        case None => { // not locked
          val stagedVersion = version(refreshedStagedAttributes)
          // Only an older cached version is stale. Cached 3 against staged 4 throws; equal or
          // newer passes.
          if (cachedVersion < stagedVersion) {
            //Optimistic locking - version do not match
            stagedData.remove(path)
            throw new StaleVersionException(cachedVersion, stagedVersion)
          } else {
            return false
          }
        }
      }
    } else {
      //domain entity already in staging try to load
      val stagedAttributes = BdJsonEntity.loadMap(existingInStaged, ATTRIBUTES)
      // check if entity from staging is not locked - if locked can't continue
      stagedAttributes.get(LOCKED_BY) match {
        case Some(u: String) => throw new WriteDeniedException(id, LOCKED, u)
        case None => //ok
      }
      // check if entity from staging is not already staged - if staged can't continue
      stagedAttributes.get(STAGED_BY) match {
        case Some(u: String) => {
          // Throws NoSuchElementException if STAGED_BY is set without a host.
          val stagedByHost: String = stagedAttributes(STAGED_BY_HOST)
          throw new WriteDeniedException(id, EDITING, u, Some(stagedByHost))
        }
        case None => //ok
      }
      return false
    }
  }

  def stage(user: String, host: String) {
    if (isStaged) throw new IllegalStateException("staging of already staged instance")

    try {
      // This must run before turnToStaged, because it reads and copies from the domain path.
      tryCopyToStagingArea(user, Some(host))

      //change staging path subdatastore to staging - from now all changes after this call will be done on staging subStore
      turnToStaged(dataStore.subDataStore(STAGING_PATH))

      // Bumps the version, for example 3 to 4. After turnToStaged the write below lands in
      // staging.
      attributes = attributes + (STAGED_BY -> user, STAGED_BY_HOST -> host, VERSION -> (cachedVersion + 1).toString)

      updateMap(ATTRIBUTES, attributes)

      // Copies the staged markers back to the domain attributes so that others reading the entity
      // see who is editing it.
      dataStore.copy(LPath(STAGING_PATH, entityType, name, ATTRIBUTES),
        LPath(entityType, name, ATTRIBUTES))

    } catch {
      case wd: WriteDeniedException => {
        throw new CompletionException(wd, wd.getMessage)
      }
      case wd: StaleVersionException => {
        throw new CompletionException(wd, wd.longMessage)
      }
    }
  }

  def unStage(rollback: Boolean): Boolean = {
    if (!isStaged) {
      throw new IllegalStateException(id + " is not staged")
    }

    var result = false
    // Captured before MODIFIED is stripped below.
    var isCurrentlyModified = isModified
    attributes = attributes - (STAGED_BY, STAGED_BY_HOST, MODIFIED)

    if (!isCurrentlyModified || rollback) {
      //do not override properties
      updateMap(ATTRIBUTES, attributes)
      //copy to domain
      dataStore.copy(LPath(STAGING_PATH, entityType, name, ATTRIBUTES),
        LPath(entityType, name, ATTRIBUTES))

      // remove from staging
      dataStore.remove(LPath(STAGING_PATH) ++ path.entries)
    } else {
      //saving - override staging properties - put current version
      attributes = attributes + (VERSION -> (cachedVersion + 1).toString)
      // A second bump on save, so a stage that went 3 to 4 ends at 5.
      updateMap(ATTRIBUTES, attributes)

      dataStore.move(LPath(STAGING_PATH) ++ path.entries, path)
      result = true
    }

    turnToUnStaged
    result
  }

  def reStage(user: String): Boolean = {
    if (isStaged) throw new IllegalStateException("staging of already staged instance")
    // This first load reads the domain attributes, where stage published STAGED_BY.
    loadAttributes()
    if (attributes.getOrElse(STAGED_BY, "") == user) {
      //user is previous staging user
      //change staging path subdatastore to staging - from now all changes after this call will be done on staging subStore
      turnToStaged(dataStore.subDataStore(STAGING_PATH))
      // Now reads from the staging copy.
      loadAttributes()
      return true
    } else {
      return false
    }
  }

  override def delete() {
    try {
      //try copy this domain entity to staging (only if not exists)
      tryCopyToStagingArea(user = "notExistingUser", host = Some("notExistingHost"))
      super.delete()
      //delete staging
      dataStore.remove(LPath(STAGING_PATH) ++ path.entries)
    } catch {
      case wd: WriteDeniedException => {
        throw new CompletionException(wd.getMessage)
      }
      case wd: StaleVersionException => {
        throw new CompletionException(wd.longMessage)
      }
    }
  }

  //locking
  def isLocked: Boolean = {
    !attributes.getOrElse(LOCKED_BY, "").isEmpty
  }

  def getLockedBy: Option[String] = attributes.get(LOCKED_BY)

  def lock(user: String, callback: () => Unit) {
    //lock item as user
    stage(user, "locking")

    attributes = attributes + (LOCKED_BY -> user)
    updateAttributes(attributes)

    // A failing callback rolls the staging copy back, so the entity is not left staged.
    try callback.apply()
    catch { case e: Exception => unStage(true); throw e }
    // Either unStage branch carries LOCKED_BY into the domain attributes.
    unStage(false)
  }

  protected def performDuringUnlocking()

  def unlock(user: String) {
    // Reads from the store, not the cache, so the lock owner check sees the current holder.
    val retrievedAttributes = loadMap(ATTRIBUTES)
    retrievedAttributes.get(LOCKED_BY) match {
      case Some(u: String) => {
        if (u == user) {
          //unlock
          updateMap(ATTRIBUTES, retrievedAttributes - LOCKED_BY + (VERSION -> (version(retrievedAttributes) + 1).toString))
          performDuringUnlocking()
        } else {
          throw new CompletionException(id + " locked by " + u)
        }
      }
      case None => throw new CompletionException(id + " is not locked")
    }
  }

  //END locking

  def isStagedBySomebody(): Option[Tuple2[String, String]] = {
    //try copy this domain entity to staging (only if not exists)
    val existingInStaged = dataStore.copyIfToPathNotExists(path, LPath(STAGING_PATH) ++ path.entries)
    // A probe copy was made; removing it leaves staging as it was.
    if (existingInStaged.isEmpty) { // not exist in staging
      dataStore.subDataStore(LPath(STAGING_PATH)).remove(path)
      None
    } else {
      val stagedAttributes = BdJsonEntity.loadMap(existingInStaged, ATTRIBUTES)
      stagedAttributes.get(STAGED_BY) match {
        case Some(u: String) => Some(u, stagedAttributes(STAGED_BY_HOST))
        case None => None
      }
    }
  }
}
