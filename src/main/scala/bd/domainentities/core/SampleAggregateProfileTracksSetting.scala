/*
 * Persists per-scope settings for aggregate profile tracks as a JSON entity. The companion object
 * holds the key names, and the setting class reads and writes a list of tracks, a list of selected
 * global-similarity profiles and an auto-scale flag. Each track wraps its own IData record, and
 * storing tracks saves their records as one list under TRACKS, which reading wraps back into
 * tracks. Missing values read as empty sequences, empty strings or false.
 */
package bd.domainentities.core

import bd.dbentities.core.{DataStore, IData, LPath}

object SampleAggregateProfileTracksSetting {
  val ENTITY_NAME = "aggregate-profile-track-settings"
  val TRACKS = "tracks"
  val GLOBAL_SIMILARITY = "global-similarity-selections"
  val EVENT_TYPE = "event-type"
  val TRACK_TYPE = "track-type"
  val ID = "id"
  val KB_APPROVAL = "kb-approval"
  val ENABLE_AUTO_SCALE = "enable-auto-scale"
  val ENABLE_AUTO_SCALE_DEFAULT = false
  val SAMPLE_TYPE = "sample-type"
  val SAMPLE = "sample"
  val CUSTOM = "custom"
}

/**
 * Handles persistence for the sample aggregate profile controls
 * @param dataStore The data store
 * @param scopeKey The scope for the setting
 * @param settingName The name of the setting
 */
class SampleAggregateProfileTracksSetting(dataStore : DataStore,
                                          scopeKey : String,
                                          settingName : String
                                           ) extends BdJsonEntity(dataStore, SampleAggregateProfileTracksSetting.ENTITY_NAME) {

  /**
   * Keys the record by entity type, then scope key, then setting name, so each scope and setting
   * pair has its own record.
   */
  override val  path = LPath(entityType, scopeKey, settingName)

  import SampleAggregateProfileTracksSetting._

  def getAllTracks : Seq[SampleAggregateProfileTrack] = {
    // Anything other than a stored sequence, including nothing stored at all, yields no tracks.
    data.retrieve(TRACKS).getSeq("") match {
      case Some(ts) =>
        ts.asInstanceOf[Seq[Any]].map(t => new SampleAggregateProfileTrack(IData(t)))
      case _ => Seq.empty[SampleAggregateProfileTrack]
    }
  }

  def getGlobalSimilaritySelections : Seq[String] = {
    data.retrieve(GLOBAL_SIMILARITY).getSeq("") match {
      // The element type is not checked at run time, so the stored list is returned as it stands.
      case Some(selectedProfiles : Seq[String @unchecked]) =>
        selectedProfiles
      case _ => Seq.empty
    }
  }

  def storeTracks(tracks : Seq[SampleAggregateProfileTrack]) {
    val trackData = tracks.map(_.data)
    data.storeIData(TRACKS, IData(trackData))
  }

  def storeGlobalSimilaritySelections(selectedProfiles : Seq[String]) {
    data.storeIData(GLOBAL_SIMILARITY, IData(selectedProfiles))
  }

  def getEnableAutoScale : Boolean = {
    // Reads as false when the flag was never stored.
    data.getBoolean(ENABLE_AUTO_SCALE).getOrElse(ENABLE_AUTO_SCALE_DEFAULT)
  }

  def storeEnableAutoScale(enableAutoScale : Boolean) {
    data(ENABLE_AUTO_SCALE) = enableAutoScale
  }
}

/**
 * Represents a profile track
 * @param data The data
 */
class SampleAggregateProfileTrack(var data : IData) {
  import SampleAggregateProfileTracksSetting._
  def this(id : String, eventType : String, trackType : String) = {
    this(IData.empty)
    set(id, eventType, trackType, None)
  }

  def this(id : String, eventType : String, trackType : String, status : String) = {
    this(IData.empty)
    set(id, eventType, trackType, Some(status))
  }

  def trackType : String = {
    data.getString(TRACK_TYPE).getOrElse("")
  }

  def eventType : String = {
    // Unlike the other getters this one has no default, so a record lacking an event type throws
    // here; both auxiliary constructors always set it.
    data.getString(EVENT_TYPE).get
  }

  def id : String = {
    data.getString(ID).getOrElse("")
  }

  /**
   * Gets the knowledge base approval status (if set)
   */
  def kbApproval : String = {
    data.getString(KB_APPROVAL).getOrElse("")
  }

  private def set(id: String, eventType: String, trackType : String, statusOpt : Option[String]) {
    data += (ID -> id)
    data += (EVENT_TYPE -> eventType)
    data += (TRACK_TYPE -> trackType)
    // The approval key is written only when a status is given, so tracks built with three
    // arguments report an empty kbApproval.
    statusOpt match {
      case Some(s) => data += (KB_APPROVAL -> s)
      case None => ;
    }
  }
}
