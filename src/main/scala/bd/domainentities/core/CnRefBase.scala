/*
 * Models a reference entity kept in a DataStore at entityType/Human/build/name, whose JSON data
 * holds an attributes map beside an uploaded reference file. The typed getters read only a cached
 * copy of that map, so the cache must be loaded through create, retrieveAttributes or
 * withAttributes before they reflect stored values. Writes to the attributes go to the stored data
 * first and then reload the cache. The companion object holds the attribute key names and queries
 * the store by path without building an entity.
 */
package bd.domainentities.core

import java.io.File
import scala.collection.immutable.TreeMap
import bd.dbentities.core._
import bd.common.io.Outputable

class CnRefBase(dataStore: DataStore, entityType: String, protected val build: String, name: String)
  extends BdJsonEntityWithFileAccess(dataStore, entityType, Some(name)) {
  
  import CnRefBase._
  
  /**
   * setPathIfNotExists leaves any attributes already stored untouched, so create on an existing
   * reference keeps the old values, and the cache is then reloaded from what is actually stored.
   */
  def create(mapData: TreeMap[_, _]): Unit = {
  	data.setPathIfNotExists(ATTRIBUTES, mapData)
  	retrieveAttributes
  }
  
  /**
   * The file is stored under the REF_FILE key, which is the key streamRefFile reads back; progress
   * is passed straight to storeFile.
   */
  def storeRefFile (file: File, progress: (Int) => Unit): Unit = {
      storeFile(file, REF_FILE, progress)
  }
  
  def streamRefFile(): Option[Outputable] = {
    stream(REF_FILE)
  }
  
  def retrieveAttributes(): Unit = {
    attributes = data(ATTRIBUTES)
  }
  
  /**
   * Replaces only the cache, leaving the stored data unchanged, and returns this so it can be
   * chained after construction.
   */
  def withAttributes(attr: Map[_, _]): CnRefBase = {
    attributes = attr
    this
  }
  
  /**
   * The whole attributes map is rewritten with INACTIVE added or overwritten, e.g. {name ->
   * "hg19"} becomes {name -> "hg19", inactive -> true}; reloading afterwards lets getInactive see
   * the new value.
   */
  def updateInactive(value: Boolean) {
    val newAttrMap = IData.normalize(attributes).asInstanceOf[Map[String, Any]] + 
    				   (INACTIVE -> value)
    data(ATTRIBUTES) = newAttrMap
    retrieveAttributes
  }
  
  /**
   * Same path layout the companion helpers build by hand, with the species segment fixed to
   * SPECIES.
   */
  override val path = LPath(entityType, SPECIES, build, name)
  /**
   * Volatile so a reference replaced by one thread is visible to readers on others; it starts
   * empty, so getters return their defaults until it is loaded.
   */
  @volatile private var attributes: IData = IData.empty
  
  protected def getAttributeStrVal(attr: String): String = getAttributeStrVal(attr, "")
  
  protected def getAttributeStrVal(attr: String, defaultVal: String): String = {
    attributes.getString(attr) match {
      case Some(v) => v
      case _ => defaultVal
    }
  }
  
  protected def getAttributeDoubleVal(attr: String): Double = getAttributeDoubleVal(attr, 0)
  
  protected def getAttributeDoubleVal(attr: String, defaultVal: Double): Double = {
    attributes.getDouble(attr) match {
      case Some(v) => v
      case _ => defaultVal
    }
  }
  
  protected def getAttributeIntVal(attr: String): Int = getAttributeIntVal(attr, 0)
  
  protected def getAttributeIntVal(attr: String, defaultVal: Int): Int = {
    attributes.getInt(attr) match {
      case Some(v) => v
      case _ => defaultVal
    }
  }
  
  protected def getAttributeBoolVal(attr: String): Boolean = {
    attributes.getBoolean(attr) match {
      case Some(v) => v
      case _ => false
    }
  }
  
  /**
   * Only a stored IndexedSeq is returned; a missing key or any other value yields an empty
   * sequence.
   */
  protected def getStrListVal(attr: String): IndexedSeq[String] = {
    attributes.getSeq(attr) match {
      case Some(v: IndexedSeq[String]) => v
      case _ => IndexedSeq.empty[String]
    }
  }
  
  protected def getIData(attr: String): IData = {
    attributes(attr)
  }
  
  def getName = getAttributeStrVal(NAME)
  def getUploader = getAttributeStrVal(UPLOADER)
  def getUploadDate = getAttributeStrVal(UPLOAD_DATE)
  /**
   * Falls back to "Human" when no species attribute is stored.
   */
  def getSpecies = getAttributeStrVal(SPECIES_ATTR, SPECIES)
  def getBuild = getAttributeStrVal(BUILD_ATTR)
  
  def getBuilderVer = getAttributeStrVal(REF_BUILDER_VER)
  def getBuilderBuildNumber = getAttributeIntVal(REF_BUILDER_BUILD_NUM)
  def getFileFormatVer = getAttributeStrVal(REF_FILE_FORMAT_VER)
  def getInactive = getAttributeBoolVal(INACTIVE)
  
}

object CnRefBase {
 
  val NAME = "name"
  val UPLOADER = "uploader"
  val UPLOAD_DATE = "date-uploaded"
  val SPECIES_ATTR = "species"
  val BUILD_ATTR = "build"
  val REF_FILE_FORMAT_VER = "file-format-ver"
  val REF_BUILDER_VER = "ref-builder-ver"
  val REF_BUILDER_BUILD_NUM = "ref-bilder-build-num"
  val INACTIVE = "inactive"
  
  val ATTRIBUTES = "attributes"
  val REF_FILE = "ref-file"
  val SPECIES = "Human"
  
  // Looks up refName in the map and returns its attributes map, if both are maps
  def extractAttributeFromRefMap(refMap: Map[String, Any], refName: String): 
    Option[Map[_, _]] = {
    // A missing name, or a value that is not a map at either level, gives None.
    refMap.getOrElse(refName, None) match {
      case refVal: Map[_, _] =>
        refVal.asInstanceOf[Map[String, Any]].getOrElse(ATTRIBUTES, None) match {
          case attr: Map[_, _] => Some(attr)
          case _ => None
        }
      case _ => None
    }
  }
  
  def isRefInactive(sysDataStore: DataStore, entityType: String, 
      build: String, name: String): Boolean = {
    // Reads the flag straight from the store path ending in attributes/inactive; a missing flag
    // counts as active.
    sysDataStore.getBoolean(LPath.toPath(LPath(entityType, SPECIES, build, name, ATTRIBUTES, INACTIVE))).
    getOrElse(false)
  }
  
  def getRefKeysForBuild(systemDataStore: DataStore, entityType: String, build: String): Array[String] = {
    // The keys under a build node are the reference names stored for it.
    systemDataStore.keys(LPath.toPath(LPath(entityType, SPECIES, build))).toArray
  }
  
  def getAllBuilds(systemDataStore: DataStore, entityType: String): Array[String] = {
    systemDataStore.keys(LPath.toPath(LPath(entityType, SPECIES))).toArray
  }

}
