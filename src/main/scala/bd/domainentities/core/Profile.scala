package bd.domainentities.core

import java.io.File

import bd.common.io.Outputable
import bd.dbentities.core.{DataStore, FileReference, LPath}
import bd.dbentities.io.ivg.IvgDataStream

class Profile(dataStore: DataStore, val build: String, name: String) extends BdJsonEntityWithFileAccess(dataStore, Profile.ENTITY_TYPE, Some(name)) {

  import Profile._

  /**
   * Layout is entityType/SPECIES/build/name. listProfiles and listAllBuilds list keys under
   * prefixes of this path, so they must change with it.
   */
  override val path = LPath(entityType, SPECIES, build, name)

  /**
   * Builds the relative LPath for the given modality and call type.
   */
  private def pathTo(modality: Modality.Value, callType: CallType.Value): LPath = LPath(modality.toString, callType.toString)

  /**
   * Store the data represented by `file` in the profile path
   */
  def store(modality: Modality.Value, callType: CallType.Value, file: File) {
    data.store(pathTo(modality, callType), Outputable.toOutputable(file), FileReference.RAW)
  }

  /**
   * Stream a region of the profile data
   */
  def stream(modality: Modality.Value, callType: CallType.Value, startChr: Int, start: Int): Option[IvgDataStream] = {
    data.stream(pathTo(modality, callType), Map("startChr" -> startChr.toString, "startPos" -> start.toString)) match {
      case Some(x) => Some(new IvgDataStream(x.toStreamable.inputStream))
      case None => None
    }
  }

  /**
   * Stream all the profile data
   */
  def streamAll(modality: Modality.Value, callType: CallType.Value): Option[IvgDataStream] = {
    // The same as stream with startChr and startPos both 0.
    stream(modality, callType, 0, 0)
  }

  /**
   * Checks if we have data at the LPath constructed by modality and calltype
   */
  def has(modality: Modality.Value, callType: CallType.Value): Boolean = {
    data(pathTo(modality, callType)).isDefined
  }

  def copyStoredDataFrom(other: Profile) {
    dataStore.copyIfToPathNotExists(other.path, path)
  }
}

/**
 * Stores the various values that define the modality of a profile
 */
object Modality extends Enumeration {
  val CNV, AOH = Value
}

/**
 * Stores the various values that define the calltype of a profile
 */
object CallType extends Enumeration {
  val gain, loss, aoh = Value
  /**
   * These display names are path segments through pathTo. Renaming one orphans data already stored
   * under the old name.
   */
  val highGain = Value("high gain")
  val bigLoss = Value("big loss")
}
/**
 * Object to get access to information common to all profile or
 * retrieve the set of existing profiles
 */
object Profile {
  val SPECIES = "Human"
  val ENTITY_TYPE = "profile"

  def listProfiles(systemDataStore: DataStore, build: String): Array[String] = {
    // Keys under profile/Human/build are the profile names, matching the last segment of
    // Profile.path.
    systemDataStore.keys(LPath(ENTITY_TYPE, Profile.SPECIES, build)).toArray
  }

  def listAllBuilds(systemDataStore: DataStore): Array[String] = {
    systemDataStore.keys(LPath(ENTITY_TYPE, Profile.SPECIES)).toArray
  }
}
