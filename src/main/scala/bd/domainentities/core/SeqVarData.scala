/*
 * Keeps a DNA sample's sequence-variant section: the companion object names the keys and relative
 * paths under SEQVAR_KEY and the table headers for event and notes/classification data, and the
 * class reads and writes those entries through the DNASampleData it wraps. Several values are
 * cached in volatile fields: populate fills them from a loaded map, and each update or store
 * method writes to the sample first and then refreshes its cache. Some getters (getSettingName,
 * getDataTypeName, getSrcFileURI, getSeqVarDecisionTreeName) read the stored data instead of the
 * cache.
 */
package bd.domainentities.core

import java.io.{File, InputStream}
import java.net.URI
import java.util

import bd.collections.genome.GenomeData
import bd.collections.primitive.{BooleanFormat, ByteFormat, StringFormat}
import bd.collections.tbl.{Header, Tuple}
import bd.common.io.Outputable
import bd.dbentities.DomainConstants._
import bd.dbentities.core.IData.toIData
import bd.dbentities.core._
import bd.dbentities.io.NotFoundException
import bd.dbentities.io.iae.gson._

import scala.collection.JavaConversions._
import scala.collection.mutable

object SeqVarData {

  val MISSING_SRC_FILE = "Missing SeqVar source file"
  val MISSING_EVENTS_FILE = "Missing SeqVar events file"

  val SRC_FILE_URI = "file_uri"

  val DATA_TYPE_NAME:String = "data_type"

  val DATA_TYPE_NAME_REL_PATH = LPath(SEQVAR_KEY, DATA_TYPE_NAME)

  val SETTING_FILE_KEY = "setting"
  val SETTING_FILE_RELPATH = LPath(SEQVAR_KEY, SETTING_FILE_KEY)

  val SETTING_NAME_KEY = "setting_name"
  val SETTING_NAME_RELPATH = LPath(SEQVAR_KEY, SETTING_NAME_KEY)

  /**
   * EVENTS_KEY is the last entry of SEQVAR_EVENTS_RELPATH, and EVENTS_RELPATH drops its first
   * entry; for entries (a, b, c) that gives key c and path (b, c). populate looks up EVENTS_KEY to
   * set the events flag.
   */
  private val eventsPathEntries = SEQVAR_EVENTS_RELPATH.entries
  val EVENTS_KEY = eventsPathEntries.last
  val EVENTS_RELPATH = LPath(eventsPathEntries.takeRight(eventsPathEntries.length - 1): _*)

  val NOTES_CLASSIF = "notes_classif"

  val SEQVAR_DECISION_TREE_NAME = "decision_tree_name"

  val SEQVAR_PROC_VERSION = "proc_version"

  val SEQVAR_DECISION_TREE_NAME_RELPATH = LPath(SEQVAR_KEY, SEQVAR_DECISION_TREE_NAME)

  /**
    * classification summary
    */
  val CLASSIFICATION_SUMMARY = "cls_sum"

  val NIRVANA_ANNOTATOR = "nirvana_annotator"
  val NIRVANA_DATA_VERSION = "nirvana_data_version"
  val NIRVANA_DATA_SOURCES = "nirvana_data_sources"
  val NIRVANA_HEADER = "nirvana_header"
  val NIRVANA_HEADER_RELPATH = LPath(SEQVAR_KEY, NIRVANA_HEADER)

  val NIRVANA_ANNOTATOR_RELPATH = NIRVANA_HEADER_RELPATH ++ LPath(NIRVANA_ANNOTATOR)
  val NIRVANA_DATA_VERSION_RELPATH = NIRVANA_HEADER_RELPATH ++ LPath(NIRVANA_DATA_VERSION)
  val NIRVANA_DATA_SOURCES_RELPATH = NIRVANA_HEADER_RELPATH ++ LPath(NIRVANA_DATA_SOURCES)

  val NIRVANA_DATA_SOURCE_VERSION = "version"
  val NIRVANA_DATA_SOURCE_RELEASE_DATE = "releaseDate"

  /**
   * Event rows are the basic sample columns followed by two byte-coded columns.
   */
  val EVENT_HEADER = DNASampleData.basicHeader ++ Header(
    ("event", new ByteFormat),
    ("consequence", new ByteFormat))

  val EXT_HEADER = DNASampleData.basicHeader ++ Header(
    ("notes", new StringFormat),
    ("classification", new StringFormat),
    ("transcriptSelected", new StringFormat),
    ("audits", new StringFormat),
    ("preclassification", new StringFormat),
    ("mark", new BooleanFormat),
    ("variantInterpretation", new StringFormat),
    ("relevantGenes", new StringFormat))

  /**
   * These indices start at 2 because SeqVarNotesClassifTuple puts start and end at 0 and 1, and
   * they follow the order of the columns EXT_HEADER adds.
   */
  val NOTES_IND = 2
  val CLASSIFICATION_COL_IND = 3
  val SELECTED_TRANSCRIPT_IND = 4
  val AUDIT_COL_IND = 5
  val PRE_CLASSIF_NOTES_IND = 6
  val MARKED_EVENTS_IND = 7
  val VARIANT_INTERPRETATION_IND = 8
  val RELEVANT_GENES_IND = 9

  private def fieldPath(field: String): LPath = LPath(SEQVAR_KEY, field)

  /**
   * One row shaped like EXT_HEADER, read by column index through apply.
   */
  class SeqVarNotesClassifTuple(
    val start: Int, val end: Int,
    notes: String, classification: String, selectedTranscript: String, audits: String,
    preClassificationNote: String, mark: Boolean, variantInterpretation: String, relevGenes: String)
    extends Tuple {
    override def apply(ind: Int): Any = {
      ind match {
        case 0 => start
        case 1 => end
        case NOTES_IND => notes
        case CLASSIFICATION_COL_IND => classification
        case SELECTED_TRANSCRIPT_IND => selectedTranscript
        case AUDIT_COL_IND => audits
        case PRE_CLASSIF_NOTES_IND => preClassificationNote
        case MARKED_EVENTS_IND => mark
        case VARIANT_INTERPRETATION_IND => variantInterpretation
        case RELEVANT_GENES_IND => relevGenes
        // Any index other than 0 to RELEVANT_GENES_IND throws, with length in the message.
        case i: Int => throw new IndexOutOfBoundsException(s"index $i should be less than $length")
      }
    }

    /**
     * length follows EXT_HEADER, so the row is as wide as that header.
     */
    override def length: Int = EXT_HEADER.size
  }

}

/**
  * Provides interface to DNA sample's sequence variant data.
  */
class SeqVarData(dnaSampleData : DNASampleData) {

  import SeqVarData._
  import dnaSampleData._

  /**
   * Set only by populate: true for a non-empty section map, false for an empty one.
   */
  @volatile
  private var _exists = false

  def exists: Boolean = this._exists

  @volatile
  private var _hasEvents = false

  /**
   * testStaging runs before the write, and the flag is set only after store returns, so a throwing
   * store leaves hasEvents unchanged.
   */
  def storeEvents(file: File) {
    dnaSampleData.testStaging
    dnaSampleData.store(EVENTS_RELPATH, Outputable.toOutputable(file), FileReference.JSON)
    this._hasEvents = true
  }

  def hasEvents = this._hasEvents

  @volatile
  private var _settingName : Option[String] = None

  /**
   * Both the events file and a classification summary are needed to count as processed.
   */
  def isSeqVarProcessed: Boolean = hasEvents && hasSeqVarClassificationSummary

  /**
   * Throws RuntimeException with MISSING_EVENTS_FILE when no events stream is stored.
   */
  def eventsStream(): InputStream = {
    stream(EVENTS_RELPATH).getOrElse(throw new RuntimeException(MISSING_EVENTS_FILE)).toStreamable.inputStream
  }

  //cls_sum -- classification summary
  @volatile
  private var clsSum: Map[String, Int] = Map.empty

  @volatile
  private var _dTName: Option[String] = None

  //nirvana_header
  @volatile
  private var nirvanaHeader: Map[String, Any] = Map.empty

  @volatile
  private var _procVersion: Option[String] = None

  /**
   * Reads every position into memory and links each variant back to its position via setParent.
   * endPositions runs only after the loop finishes, while close runs in finally, even when parsing
   * throws.
   */
  def retrieveEvents(exclusionStrategy: IAEExclusionStrategy): mutable.Buffer[IAEPosition] = {
    val positionsBuf = new mutable.ArrayBuffer[IAEPosition]
    val parser = new IAEParser

    try {
      for (position <- parser.beginPositions(eventsStream(), exclusionStrategy)) {
        positionsBuf += position
        for (variant <- position.getVariants) {
          variant.setParent(position)
        }
      }
      parser.endPositions()
    } finally {
      parser.close()
    }

    positionsBuf
  }

  def notesClassif: Option[GenomeData] =
    dnaSampleData.retrieveGenomeData(LPath(SEQVAR_KEY, NOTES_CLASSIF), EXT_HEADER)

  /**
   * Stores the chromosome data, derives a classification summary from the same GenomeData, saves
   * it, and caches its normalized form. A normalized value that is not a Map caches an empty
   * summary; type arguments are erased, so the match checks only for a Map.
   */
  def storeNotesClassif(notesData: GenomeData): Unit = {
    dnaSampleData.testStaging

    dnaSampleData.store(LPath(SEQVAR_KEY, NOTES_CLASSIF), toIData(Some(notesData.chroms)))

    val summary = new SeqVarEventClassificationSummary().calculateSummary(notesData)
    dnaSampleData.saveDataAt(LPath(SEQVAR_KEY, CLASSIFICATION_SUMMARY), summary)

    this.clsSum = IData.normalize(summary) match {
      case sum:Map[String, Int] => sum
      case _ => Map.empty
    }
  }

  /**
   * A null argument is cached as an empty map.
   */
  def storeClassificationsSummaryMap(values: Map[String, Int]): Unit = {
    dnaSampleData.testStaging
    dnaSampleData.saveDataAt(LPath(SEQVAR_KEY, CLASSIFICATION_SUMMARY), IData(values))
    this.clsSum = if (values != null) values else Map.empty
  }

  /**
   * The Scala map is converted to java.util.Map through the JavaConversions implicits.
   */
  def classificationSummary(): util.Map[String, Int] = clsSum

  def streamSetting(): Option[Outputable] = stream(SETTING_FILE_RELPATH)

  def storeSetting(settingFile: File): Unit = {
    // The setting file is stored in "raw" form with a callback that does nothing.
    dnaSampleData.store(SETTING_FILE_RELPATH, settingFile, "raw", m => {})
  }

  def settingName: Option[String] = this._settingName

  /**
   * Reads the stored section, not the _settingName cache, and throws NotFoundException when no
   * name is stored.
   */
  def getSettingName(): String =
    dnaSampleData.getDataAt(SEQVAR_KEY).getString(SETTING_NAME_KEY)
      .getOrElse(throw new NotFoundException("Setting name not found for Seq Var data."))

  def updateSettingName(settingName: String) {
    dnaSampleData.saveDataAt(SETTING_NAME_RELPATH, IData(settingName))
    // Option(null) caches None.
    this._settingName = Option(settingName)
  }

  def dTName: Option[String] = _dTName

  def procVersion: Option[String] = _procVersion

  /**
   * Falls back to the sample's array decision tree name when no SeqVar name is stored.
   */
  def getSeqVarDecisionTreeName: String =
    dnaSampleData.getDataAt(SEQVAR_KEY).getString(SEQVAR_DECISION_TREE_NAME)
      .getOrElse(dnaSampleData.getArrayDecisionTreeName)

  def updateSeqVarDecisionTreeName(name: String): Unit = {
    dnaSampleData.saveDataAt(SEQVAR_DECISION_TREE_NAME_RELPATH, IData(name))
    this._dTName = Option(name)
  }

  def updateSeqVarProcVersion(version: String): Unit = {
    dnaSampleData.saveDataAt(fieldPath(SEQVAR_PROC_VERSION), IData(version))
    this._procVersion = Option(version)
  }

  def getDataTypeName: String =
    dnaSampleData.getDataAt(SEQVAR_KEY).getString(DATA_TYPE_NAME).getOrElse(throw new NotFoundException("Data type not found for Seq Var data."))

  def updateDataTypeName(dataType: String) =
    dnaSampleData.saveDataAt(DATA_TYPE_NAME_REL_PATH, IData(dataType))

  /**
   * A malformed stored string makes the URI constructor throw URISyntaxException.
   */
  def getSrcFileURIOption : Option[DbURI] = {
    dnaSampleData.getDataAt(SEQVAR_KEY).getString(SRC_FILE_URI).map(s => new DbURI(new URI(s)))
  }

  def getSrcFileURI : DbURI =
    getSrcFileURIOption.getOrElse(throw new NotFoundException("Path to Seq Var source data file not found in database."))

  /**
   * Builds a map from source name to its version and release date. If two sources share a name,
   * the later one replaces the earlier. The map is saved before the cache is updated.
   */
  def saveNirvanaHeader(header: NirvanaHeader): Unit ={
    var dataSourceMap : Map[String, Map[String, String]] = Map.empty
    for (d <- header.dataSources) {
      var infoMap : Map[String, String] = Map.empty
      infoMap += NIRVANA_DATA_SOURCE_VERSION -> d.getVersion
      infoMap += NIRVANA_DATA_SOURCE_RELEASE_DATE -> d.getReleaseDate
      dataSourceMap += d.getName -> infoMap
    }
    val nirvanaHeaderMap : Map[String, Any] = Map(NIRVANA_ANNOTATOR -> header.annotator,
      NIRVANA_DATA_VERSION -> header.dataVersion,
      NIRVANA_DATA_SOURCES -> dataSourceMap)

    dnaSampleData.saveDataAt(NIRVANA_HEADER_RELPATH, IData(nirvanaHeaderMap))
    this.nirvanaHeader = nirvanaHeaderMap
  }

  private def getNirvanaAnnotator: String =
    // A missing entry yields an empty string, and a non-String value fails the cast.
    nirvanaHeader.getOrElse(NIRVANA_ANNOTATOR, "").asInstanceOf[String]

  private def getNirvanaDataVersion: String =
    nirvanaHeader.getOrElse(NIRVANA_DATA_VERSION, "").asInstanceOf[String]

  private def getNirvanaDataSources: Iterable[IAEDataSource] = {
    // A missing sources entry or one that is not a Map gives no data sources.
    val dataMap : Map[String, Any] = nirvanaHeader.get(NIRVANA_DATA_SOURCES) match {
      case Some(v: Map[String, Any]) => v
      case _ => Map.empty
    }
    dataMap.map(toIAEDataSource)
  }

  /**
   * Each value is cast to Map[String, String]; a missing version or release date becomes an empty
   * string.
   */
  private def toIAEDataSource(f: (String, Any)) : IAEDataSource = {
    val ds = f._2.asInstanceOf[Map[String, String]]
    new IAEDataSource(f._1,
      ds.getOrElse(NIRVANA_DATA_SOURCE_VERSION, ""),
      ds.getOrElse(NIRVANA_DATA_SOURCE_RELEASE_DATE, ""))
  }

  def getNirvanaHeader: NirvanaHeader =
    new NirvanaHeader(getNirvanaAnnotator, getNirvanaDataVersion, getNirvanaDataSources)

  /**
   * Writes the source URI, setting name and data type through saveDataIfPathNotExists, and no
   * cached field changes here, so exists and settingName keep their old values until populate
   * runs.
   */
  def create(srcFileURI: DbURI, dataType: String, settingName: String): SeqVarData = {
    dnaSampleData.saveDataIfPathNotExists(SEQVAR_KEY, IData(Map(SRC_FILE_URI -> srcFileURI.uri.toString,
      SETTING_NAME_KEY -> settingName, DATA_TYPE_NAME -> dataType)))
    this
  }

  /**
   * For a non-empty map, each cached field is rebuilt from its key, and a missing or wrongly typed
   * value becomes None or an empty map. For an empty map only _exists is cleared, and the other
   * caches keep their previous values.
   */
  private[core] def populate(data: Map[String, Any]) {
    if (data.nonEmpty) {
      this._exists = true

      this._hasEvents = data.get(EVENTS_KEY).isDefined

      this._settingName = data.getOrElse(SETTING_NAME_KEY, None) match {
        case v:String => Some(v)
        case _ => None
      }

      this.clsSum = data.getOrElse(CLASSIFICATION_SUMMARY, Map.empty) match {
        case v : Map[String, Int] => v
        case _ => Map.empty
      }

      this._dTName = data.getOrElse(SEQVAR_DECISION_TREE_NAME, None) match {
        case v:String => Some(v)
        case _ => None
      }

      this.nirvanaHeader = data.getOrElse(NIRVANA_HEADER, Map.empty) match {
        case v : Map[String, Any] => v
        case _ => Map.empty
      }

      this._procVersion = data.getOrElse(SEQVAR_PROC_VERSION, None) match {
        case v:String => Some(v)
        case _ => None
      }

    } else {
      this._exists = false
    }
  }

}
