/*
 * Stores and reads one sample's genomic analysis data in a DataStore-backed JSON entity: a string
 * attribute map, call, segment, classification and annotation tables, probe streams, raw files and
 * per-modality sub-nodes. The companion object supplies the key names, the table headers, a
 * two-phase helper that stages samples and queues processing tasks, and helpers that sum call
 * lengths or AOH/loss overlaps. The class keeps volatile caches (attributes, file names,
 * classification summaries, lazily built modality objects) that are filled by populate or
 * retrieveAttributes and read without touching the store. Most writes run testStaging first.
 * Attribute updates copy the cached map, rewrite the whole attributes node and reload it.
 * resetModalities chains several map-rewriting helpers and then writes the entity back in one
 * step. Note converts review notes to and from string maps.
 */
package bd.domainentities.core

import java.text.{DateFormat, ParseException}
import java.util.Date
import scala.collection.JavaConversions._
import scala.collection.immutable.TreeMap
import scala.collection.{immutable, mutable}
import scala.collection.mutable.ListBuffer
import scala.math.{max, min}
import bd.collections.primitive._
import bd.common.io.Outputable
import bd.dbentities.DomainConstants
import bd.dbentities.DomainConstants.{SEQVAR_KEY, SV_FILE, SV_KEY}
import bd.dbentities.core.{DataStore, FileReference, IData, LPath, Path, Task, TaskQueue}
import bd.dbentities.core.DataStore.toOutputable
import AneusomyCalls._
import HRDData._
import CircosAnnotationsDbData.CIRCOS_ANNOTATIONS_KEY
import legacy.bd.cgh.model.SNPSegConstants
import legacy.bd.nexus.data.CallConstants
import bd.collections.tbl._
import bd.collections.genome.GenomeData
import java.io.File
import bd.domainentities.core.WorkflowStage._
import bd.dbentities.io.ivg.IvgDataStream
import java.net.InetAddress
import bd.dbentities.io.UserInputException

/** 
 * A class containing convenience methods for retrieving, caching, and accessing the
 * underlying data.  This class contains public static variables corresponding to
 * the bd.dbentities.core.DNASample attribute names.
 */
object DNASampleData {
  /**
   * Entity path handed to the superclass constructor; every key below is a child of this node.
   */
  def DNA_DATA_PATH = DomainConstants.DNADATA
  /**
   * Key of the flat string map that retrieveAttributes loads into the attributes cache and that
   * updateAttributes rewrites as a whole.
   */
  def ATTRIBUTES = "attributes"
  /**
   * DataType, Platform, Manufacturer, Organism and Build are keys inside the attributes map, and
   * create writes them together.
   */
  def DATATYPE = "DataType"
  def PLATFORM = "Platform"
  def MANUFACTURER = "Manufacturer"
  def SOURCES = "sources"
  def ORG = "Organism"
  def BUILD = "Build"

  
  
  /**
   * CN call table written by storeCalls; hasCNCalls only checks that this key holds data.
   */
  def CALLS = DomainConstants.CN_CALLS
  
  
  
  /**
   * Per-region aberrant cell fractions and mosaic calls; resetArrayAnalysis drops all four keys.
   */
  def ABERRANT_CELL_FRACTION_CN = "cn-aberrant-cell-fraction"
  def ABERRANT_CELL_FRACTION_SNP = "snp-aberrant-cell-fraction"
  def MOSAIC_CN = "cn-mosaic-calls"
  def MOSAIC_SNP = "snp-mosaic-calls"
  def CONFIDENCE_SCORE_CN = "cn-confidence-score"
  /**
   * Segment and probe nodes. SEGMENTS is read with doubleHeader. PROBES holds a raw stream that is
   * read through probesStream.
   */
  def SEGMENTS = "segments"
  def PROBES = "probes"
  def SNP_CALLS = DomainConstants.SNP_CALLS
  def SNP_SEGMENTS = "snp-segments"
  def SNP_PROBES = "snp-probes"
  def CONFIDENCE_INTERVAL_STARTS = "conf-starts"
  def CONFIDENCE_INTERVAL_ENDS = "conf-ends"
  def FILTER_TAGS = "filter-tags"
  def RAW_RATIOS = "raw-ratios"
  def RAW_SNPS = "raw-snps"

  /**
   * Status values: create writes Loading, markCreationCompleted and the reset helpers write
   * Unprocessed, and process writes Pending.
   */
  def STATUS = "Status"
  def STATUS_MSG = "status_msg"
  def UNPROCESSED = "Unprocessed"
  def PROCESSED = DomainConstants.PROCESSED
  def ARRAY_PROC_VERSION = "array-proc-version"
  /**
   * getDataForDuplicate strips this flag from the copy's attributes.
   */
  def ONCE_PROCESSED="once-processed"
  def YES = "Y"
  def PENDING = "Pending"
  def LOADING = "Loading"
  def ERROR = "Error"
  def PROCESSED_BY = "proc_by"
  def PROC_START_TIME = "proc_started"
  def PROC_END_TIME = "proc_ended"
  /**
   * Timestamp keys hold epoch values as strings; their getters parse them with a "0" default.
   */
  def PROC_START_TIMESTAMP = "proc_started_timestamp"
  def PROC_END_TIMESTAMP = "proc_ended_timestamp"
  def QUALITY = "Quality"
  def SNP_QUALITY = "snp_quality"
  def CAPTURE_BIAS = "capture_bias"
  /**
   * Workflow stage attribute; wfNotReviewed treats a missing or empty value as not reviewed.
   */
  def WF_STAGE = "stage"
  def DIPLOID_REGIONS = "DiploidRegions"
  /**
   * The two discard percentages are combined by percentDiscarded; resetArrayProbes sets both to
   * "0".
   */
  def FP_PRCNT_DISCARDED = "File_Process_Discarded_Percent"
  def ANALYSIS_PROCESS_PRCT_DISCARDED = "Analysis_Process_Percent_Discarded"

  def CN_CLASSIFICATIONS = DomainConstants.CN_CLASSIFICATIONS
  def CN_PRECLASSIFICATIONS = DomainConstants.CN_PRECLASSIFICATIONS
  /**
   * Summary nodes map a classification name to a count; storeSummaries writes them and populate
   * caches them.
   */
  def CN_CLASSIFICATION_SUMMARY = "cn_cls_sum"
  def SNP_CLASSIFICATIONS = DomainConstants.SNP_CLASSIFICATIONS
  def SNP_PRECLASSIFICATIONS = DomainConstants.SNP_PRECLASSIFICATIONS
  def SNP_CLASSIFICATION_SUMMARY = "snp_cls_sum"
  def MARKED_CLASSIFICATION_SUMMARY = "marked_cls_sum"

  
  
  
  
  /**
   * Annotation keys hold string-valued genome tables read with stringHeader; each has a matching
   * deleted-* key.
   */
  def CN_NOTES = "cn-notes"
  val CN_VARIANT_INTERPRETATION = "cn-variant-interpretation"
  val CN_RELEVANT_GENES = "cn-relevant-genes"
  def CN_ACMG = "cn-acmg"
  def CN_AUDIT_LOGS = "cn-audit-logs"
  def SNP_NOTES = "snp-notes"
  val SNP_VARIANT_INTERPRETATION = "snp-variant-interpretation"
  val SNP_RELEVANT_GENES = "snp-relevant-genes"
  def SNP_AUDIT_LOGS = "snp-audit-logs"

  /**
   * Marked-event tables are read with intHeader.
   */
  def CN_MARKED_EVENTS = "cn-marked-events"
  def SNP_MARKED_EVENTS = "snp-marked-events"
  def PROCESSING_SETTING = "Processing Setting"
  
  def DATA_TYPE_VERSION = "DataTypeVersion"
  def LOG = "log"
  /**
   * create writes the start date and timestamp; markCreationCompleted writes the end pair.
   */
  def CREATION_START_DATE = "loading_started"
  def CREATION_END_DATE = "loading_ended"
  def CREATION_START_TIMESTAMP = "loading_started_timestamp"
  def CREATION_END_TIMESTAMP = DomainConstants.CREATION_END_TIMESTAMP
  def CREATED_BY = "created_by"
  
  /**
   * storeCalls and storeSNPCalls write these only while the key is absent, so the first call set
   * is preserved across reprocessing.
   */
  def ORIGINAL_CN_CALLS = "original-cn-calls"
  def ORIGINAL_SNP_CALLS = "original-snp-calls"
  def DELETED_CALLS = "deleted-calls"
  def DELETED_SNP_CALLS = "deleted-snp-calls"
  /**
   * isUpdDone tests whether either value is non-empty; resetArrayAnalysis removes both.
   */
  def UPD_FATHER = "Father" 
  def UPD_MOTHER = "Mother"
  
  def DELETED_CN_NOTES = "deleted-cn-notes"
  val DELETED_CN_VARIANT_INTERPRETATION = "deleted-cn-variant-interpretation"
  def DELETED_CN_AUDIT_LOGS = "deleted-cn-audit-logs"
  def DELETED_SNP_NOTES = "deleted-snp-notes"
  val DELETED_SNP_VARIANT_INTERPRETATION = "deleted-snp-variant-interpretation"
  def DELETED_SNP_AUDIT_LOGS = "deleted-snp-audit-logs"
  
  def REVIEW_PREFERENCES = "review_preferences"
  
  /**
   * Share of autosomal length covered by CN calls, stored by storePercentCNV as a Float string.
   */
  def PERCENT_CNV = "percent_cnv"

  // Call names mapped to the attribute names their counts are stored under
  private val CALL_TO_ATTR_NAME = Map("Gain" -> "CN Gain", "Amplification" -> "High Copy Gain", "Loss" -> "CN Loss", "Homozygous Loss" -> "Homozygous Copy Loss")

  /**
   * Stored by storePercentAOH; it is also a member of snpCallKeywords, so storeSNPCalls first
   * zero-fills it and resetArrayAnalysis removes it.
   */
  def PERCENT_AOH = "percent_aoh"
    
  /**
   * Stored as the string "true" or "false"; getManuallyAltered parses it back.
   */
  def MANUALLY_ALTERED = "manually_altered"
  
  def ARRAY_DECISION_TREE_NAME = "decision_tree_name"

  /**
   * Keys under which settings files are stored and streamed back.
   */
  def FILE_PROCESSING_SETTINGS = "file_settings"
  def ANALYSIS_PROCESSING_SETTINGS = "settings"
  def NCN_SETTINGS = "legacy_settings"
  
  /**
   * The four CN call names, each mapped through CALL_TO_ATTR_NAME. storeCalls zero-fills all four
   * so a sample with no gains still shows a Gain count of "0".
   */
  private def callNames = Set("Amplification", "Gain", "Loss", "Homozygous Loss")
  /**
   * SNP count attributes that storeSNPCalls zero-fills before merging real counts.
   */
  def snpCallKeywords = Set("Allelic Imbalance", "AOH", PERCENT_AOH)
  
  /**
   * resetArrayAnalysis blanks this to "" instead of removing it.
   */
  val ESTIMATED_GENDER = "gender_estimated"
  
  val REF_GENOTYPE = "ReferenceGenotype"
  
  /**
   * Prefixes a node name, e.g. "segments" gives "original-segments".
   */
  def originalDataPath(pathElement: String) = ORIGINAL + "-" + pathElement

  // FOR OGM
  val ORIGINAL = "original"

  /**
   * Node holding an exported file; hasLockedExport tests it and streamLockedExport reads it.
   */
  val LOCKED_EXPORT = "locked_export"

  /**
   * OGM node; storeOgmDepth and ogmDepthStream use its read-depth child.
   */
  val OGM = "ogm"
  val OGM_BAM_FILE_EXTENSION = ".ogm.bam"
  val OGM_BAM_INDEX_FILE_EXTENSION = ".ogm.bam.bai"

  /**
   * Every stored genome table has int start and end columns. Each header def builds a new Header
   * per call.
   */
  def basicHeader = Header("start" -> new IntFormat, "end" -> new IntFormat)
  /**
   * The value column's type must match the stored table: int for calls, marked events, mosaics and
   * filter tags; double for segments, fractions and scores; string for notes, classifications and
   * interpretations.
   */
  def intHeader = basicHeader :+ ("value" -> new IntFormat)
  def doubleHeader = basicHeader :+ ("value" -> new DoubleFormat)
  def stringHeader = basicHeader :+ ("value" -> new StringFormat)

  /**
   * Maps a zero-based chromosome index to a name: 0 gives "chr1", 21 gives "chr22", 22 gives
   * "chrX" and 23 gives "chrY". Any other index, such as 24, falls through to "chr" plus index+1.
   */
  def chromMapper(chromNumber: Int): String = {
    chromNumber match {  // Should handle other species with more or fewer chromosomes...
      case 22 => "chrX"
      case 23 => "chrY"
      case i => "chr" + (i + 1).toString
    }
  }

  /**
   * Same as the four-argument overload with the CN processing action.
   */
  def process(project: Project, projectOwner: String, sampleList: java.util.List[Sample]): java.util.List[String] = {
    process(project, projectOwner, sampleList, Task.PROCESS_CN_SAMPLES)
  }
  
  /**
   * Runs in two phases. The first stages every sample and records "name failed: message" for each
   * one that throws one of the three matched exception types; other throwables propagate. The
   * second phase queues one task per staged sample. The returned list holds only staging failures,
   * so an empty list means every sample was queued.
   */
  def process(project: Project, projectOwner: String, sampleList: java.util.List[Sample], processAction : String): java.util.List[String] = {
    val problems = new java.util.ArrayList[String](sampleList.size)
    var samples = new ListBuffer[Sample]
	for (s <- sampleList) {
      try {
        project.stageSample(s, NexusUser.user.name, InetAddress.getLocalHost.getHostAddress)
        samples += s
      } catch {
        case ex: StaleVersionException => problems.add(s.name + " failed: " + ex.getMessage)
        case ex: UserInputException => problems.add(s.name + " failed: " + ex.getMessage)
        case ex: RuntimeException => problems.add(s.name + " failed: " + ex.getMessage)
      }
    }
    if (!samples.isEmpty) {
      // The date and timestamp of the first staged sample are used for all samples in this batch.
      val dateString = samples.head.serverDateString
      val timeString = samples.head.serverTimeStamp
      for (sample <- samples) {
        val paramMap = immutable.Map("samples" -> Seq(sample.name))
        // Each sample type may name its own queue; otherwise the general task queue is used.
        val taskQueue = SampleType.getByName(sample.sampleType).getTaskQueue.getOrElse(TaskQueue.TASK)
        val task = Task(NexusUser.user.dataStore, taskQueue, processAction, NexusUser.user.name, project.name, projectOwner, paramMap)

        // The status is written before unStageSample, while the first loop still holds the sample
        // staged. updateAttributes runs testStaging before writing.
        sample.dnaData.updateAttributes(immutable.Map(STATUS -> PENDING, STATUS_MSG -> "", PROCESSED_BY -> NexusUser.user.name, PROC_START_TIME -> dateString, PROC_START_TIMESTAMP -> timeString.toString))
        project.unStageSample(sample)
        // The task is created after the sample is unstaged and marked Pending.
        task.create
      }
    }
    problems
  }
  
  // Builds the data map for a copy of a sample. It keeps the existing attributes except
  // once-processed, overwrites organism, build, platform, creator and both creation date/timestamp
  // pairs, and sets Status to Unprocessed. DataType and Manufacturer are replaced only when the
  // source already had them. Array analysis results, notes and probes are dropped. A missing or
  // empty attributes map throws RuntimeException, and an attributes value that is not a Map throws
  // MatchError.
  def getDataForDuplicate(data: Map[String, Any], sampleName: String, organism: String, build: String, dataType: String,
    platform: String, manufacturer: String, user: String, serverDateString: String, serverTimeStamp: String): Map[String, Any] = {
    data.getOrElse(ATTRIBUTES, Map.empty[String, String]) match {
      case currentAttributeMap: Map[String, Any] => {
        if (currentAttributeMap.isEmpty) {
          throw new RuntimeException("DNASampleData of sample " + sampleName + " doesn't have attributes")
        } else if (!data.isEmpty) {
          // The mutable copy lets the later conditional puts add to the overwritten set.
          val newAttributesMap = mutable.Map[String, Any]() ++ (currentAttributeMap - ONCE_PROCESSED)
          val modifiedAttributesMap = immutable.Map[String, Any](ORG -> organism, BUILD -> build, PLATFORM -> platform, STATUS -> UNPROCESSED, CREATED_BY -> user,
            CREATION_START_DATE -> serverDateString, CREATION_START_TIMESTAMP -> serverTimeStamp, CREATION_END_DATE -> serverDateString,
            CREATION_END_TIMESTAMP -> serverTimeStamp)

          newAttributesMap ++= modifiedAttributesMap
          if (currentAttributeMap.contains(DATATYPE)) {
            newAttributesMap.put(DATATYPE, dataType)
          }
          if (currentAttributeMap.contains(MANUFACTURER)) {
            newAttributesMap.put(MANUFACTURER, manufacturer)
          }
          // Only array CN/SNP results and annotations are removed. Raw files and the sequencing,
          // SV and BAM nodes are carried over unchanged.
          data + (ATTRIBUTES -> newAttributesMap.toMap) - (CN_CLASSIFICATION_SUMMARY, SNP_CLASSIFICATION_SUMMARY,
            CN_CLASSIFICATIONS, SNP_CLASSIFICATIONS, CN_PRECLASSIFICATIONS, SNP_PRECLASSIFICATIONS, CALLS, ORIGINAL_CN_CALLS, SEGMENTS, PROBES,
            CN_NOTES, CN_VARIANT_INTERPRETATION, CN_RELEVANT_GENES, FILTER_TAGS, ANEUSOMY_KEY, CIRCOS_ANNOTATIONS_KEY, 
            DELETED_CALLS, DELETED_CN_NOTES, DELETED_CN_VARIANT_INTERPRETATION, SNP_SEGMENTS, SNP_CALLS, ORIGINAL_SNP_CALLS, SNP_SEGMENTS, SNP_PROBES, 
            SNP_NOTES, SNP_VARIANT_INTERPRETATION, SNP_RELEVANT_GENES, DELETED_SNP_CALLS, DELETED_SNP_NOTES, DELETED_SNP_VARIANT_INTERPRETATION)
        } else {
          data
        }
      }
    }
  }

  // Length of a call row as end minus start, e.g. start 100 and end 250 give 150.
  def lengthFunction = { t: Tuple => t.i(1) - t.i(0) }

  // Groups rows of every chromosome by the integer call code in column 2 and sums mapFunction per
  // code into a Long. It then converts each (code, total) pair. With a row counter, codes -1, -1
  // and 1 give {-1 -> 2, 1 -> 1}. If two codes convert to the same name, only one of them survives
  // in the resulting Map.
  def mapCalls(callData: GenomeData, mapFunction: (Tuple) => Int, convertToCallNames: (Int, Long) => (String, String)): Map[String, String] = {
    val result = mutable.Map[Int, Long]()
    for (tbl <- callData.chroms.values) {
      val tblIter = tbl.iterator.iter
      while (tblIter.hasNext) {
        val t = tblIter.next()
        val call = t.i(2)
        result(call) = result.getOrElse(call, 0L) + mapFunction(t)
      }
    }
    result.toMap map { entry => convertToCallNames(entry._1, entry._2) }
  }

  // Sums the overlap of one CN loss with each AOH row (code 1) on the same chromosome. Loss
  // [100,300] and AOH [250,400] overlap by min(400,300) - max(250,100) = 50. Disjoint rows give a
  // negative difference that max(0, ...) clamps to 0.
  private def overlapLossWithAOH(cnLoss: Tuple, snpCallsChrom: Tbl): Double = {
    var overlappingLength = 0.0
    for (snpCall <- snpCallsChrom.iterator.iter) {
      if (snpCall.i(2) == 1) { // AOH
        val overlap = max(0, min(snpCall.i(1), cnLoss.i(1)) - max(snpCall.i(0), cnLoss.i(0)))
        overlappingLength += overlap
      }
    }
    overlappingLength
  }

  // Only CN rows with a negative call code are measured. A chromosome with CN calls but no SNP
  // calls is checked against an empty table built from the SNP header, so it adds 0.
  def overlappingCallLength(snpCallData: GenomeData, cnCallData: GenomeData): Double = {
    var overlappingLength = 0.0
    for (chromCalls <- cnCallData.chroms) {
      val snpCallsChrom = snpCallData.chroms.getOrElse(chromCalls._1, new TblBuilder(snpCallData.header).extract)
      for (cnCall <- chromCalls._2.iterator.iter) {
        if (cnCall.i(2) < 0) {  // Loss/HomozygousLoss
          overlappingLength += overlapLossWithAOH(cnCall, snpCallsChrom)
        }
      }
    }
    overlappingLength
  }

  // Total length of rows named "AOH" outside chrX and chrY; returns 0 when there are none.
  private def getTotalLOHCallSize(snpCallData: GenomeData): Double = {
    val callDataNoSex = snpCallData.excludeChroms(Array("chrX", "chrY"))
    val lengthSumMap = mapCalls(callDataNoSex, lengthFunction, (k: Int, v: Long) => (SNPSegConstants.getAlleleCallValueName(k), v.toString))
    lengthSumMap.getOrElse("AOH", "0").toDouble
  }
}

/**
 * A class to map Genome wide data files to the Allele specific Copy number/LOH analysis workflow
 */
abstract class DNASampleData(val dataStore: DataStore) extends BdJsonEntityWithFileAccess(dataStore, DNASampleData.DNA_DATA_PATH, None) with Movable {
  import DNASampleData._
  
  /**
   * Replaced only by populate, from the keys of the raw-file node; storeFile and removeFile do not
   * update it.
   */
  @volatile private var filenames = Array[String]()
  
  /**
   * Cached summaries, set by populate and by storeCNClassifications or storeSNPClassifications, so
   * the summary getters never read the store.
   */
  @volatile private var cnClsSum = immutable.Map[String, Int]()
  @volatile private var snpClsSum = immutable.Map[String, Int]()
  /**
   * Built on first use from this sample; populate fills them, and all accessors return the same
   * instance.
   */
  @volatile lazy private val _bamData: BAMData = new BAMData(this)
  @volatile lazy private val _seqvarData: SeqVarData = new SeqVarData(this)
  @volatile lazy private val _svData: SvData = new SvData(this)
  @volatile lazy private val _hrdData: HRDData = new HRDData(this)
  @volatile private var fileTypeMap: Map[DNAFileType.Value, Array[String]] = Map()

  /**
   * The same entity path the superclass was constructed with.
   */
  def dnaSamplePath = DNASampleData.DNA_DATA_PATH

  /**
   * Cache of the attributes node. It is always replaced as a whole immutable map, so readers see
   * either the old map or the new one.
   */
  @volatile private var attributes = Map[String, String]()

  def allAttributes(): immutable.Map[String, String] = attributes

  /**
   * Reloads from the store first, so the answer reflects stored data rather than the cache.
   */
  override def exists(): Boolean = {
    retrieveAttributes()
    !attributes.isEmpty
  }

  /**
   * Creates (if it hasn't already) a placeholder and metadata entity for
   * a DNASample.
   */
  def create(dataType: String, manufacturer: String, platform: String, org: String, build: String, user: String) {
    // setPathIfNotExists leaves an existing attributes node untouched, so calling create twice
    // does not reset Status back to Loading. The reload afterwards refreshes the cache in either
    // case.
    data.setPathIfNotExists(ATTRIBUTES, IData(TreeMap(DATATYPE -> dataType,
      MANUFACTURER -> manufacturer, PLATFORM -> platform, ORG -> org, BUILD -> build, STATUS -> LOADING,
      CREATION_START_DATE -> serverDateString, CREATION_START_TIMESTAMP -> serverTimeStamp.toString, CREATED_BY -> user)))
    retrieveAttributes
  }

  def getCreationStartTime(): Long = {
    // A missing timestamp gives 0; a non-numeric stored value throws NumberFormatException.
    getAttributeVal(CREATION_START_TIMESTAMP, "0").toLong
  }

  /** 
   * Accesses the processing status of the CGH analysis.
   * @return Returns true if the "Status" equals PROCESSED and returns false otherwise.
   */
  def isProcessed = PROCESSED.equals(getAttributeVal(STATUS))

  /**
   * Like the other status checks, this compares against the cached attributes, which may be older
   * than the store until retrieveAttributes or populate runs.
   */
  def isPending = PENDING.equals(getAttributeVal(STATUS))

  def containsError = ERROR.equals(getAttributeVal(STATUS))

  /** Whether the sample has been successfully processed or there was an error in processing */
  def shouldProcess = isProcessed || containsError

  /**
   * Missing keys read as "", so both parents must be absent or empty for this to be false.
   */
  def isUpdDone = !(getAttributeVal(UPD_FATHER)).isEmpty() || !(getAttributeVal(UPD_MOTHER)).isEmpty()

  /** 
   * Accesses the processing status of the CGH analysis.
   * @return Returns true if the "Status" equals "Unprocessed" and returns false otherwise.
   */
  def isUnProcessed = UNPROCESSED.equals(getAttributeVal(STATUS))

  def setProcessedBy(user: String) {
    updateAttributes(immutable.Map(PROCESSED_BY -> user))
  }
  def getProcessedBy = getAttributeVal(PROCESSED_BY, "")

  def setProcStartTime(time: String) {
    updateAttributes(immutable.Map(PROC_START_TIME -> time))
  }
  def getProcStartTime = getAttributeVal(PROC_START_TIME, "")

  /**
   * This overload, taking a Long, writes the timestamp key; the String overload writes the display
   * time key.
   */
  def setProcStartTime(timestamp: Long) {
    updateAttributes(immutable.Map(PROC_START_TIMESTAMP -> timestamp.toString))
  }
  /**
   * Defaults to 0 when the timestamp was never set.
   */
  def getProcStartTimestamp = getAttributeVal(PROC_START_TIMESTAMP, "0").toLong
  
  def setProcEndTime(time: String) {
    updateAttributes(immutable.Map(PROC_END_TIME -> time))
  }
  def getProcEndTime = getAttributeVal(PROC_END_TIME, "")

  def setProcEndTimestamp(timestamp: Long) {
    updateAttributes(immutable.Map(PROC_END_TIMESTAMP -> timestamp.toString))
  }
  def getProcEndTimestamp = getAttributeVal(PROC_END_TIMESTAMP, "0").toLong

  /**
   * Reports "Undefined" when unset, while wfNotReviewed treats the same state as not reviewed.
   */
  def getWorkflowStage = getAttributeVal(WF_STAGE, "Undefined")

  def wfNotReviewed : Boolean = {
    val wfStage = getAttributeVal(WF_STAGE)
    if (wfStage == null || wfStage.isEmpty()) true else wfStage == WorkflowStage.NOT_REVIEWED
  }

  def setWorkflowStage(stageName: String) {
    updateAttributes(immutable.Map(WF_STAGE -> stageName))
  }

  def setDiploidRegions(diploidRegions: String) {
    updateAttributes(immutable.Map(DIPLOID_REGIONS -> diploidRegions))
  }
  def getDiploidRegions = getAttributeVal(DIPLOID_REGIONS)

  def getProcessingSettingName(): String = getAttributeVal(PROCESSING_SETTING)

  /**
   * "*" as build matches any build; the organism must always match exactly. Both are read from the
   * cache.
   */
  def hasOrganismBuild(organism: String, build: String): Boolean = {
    attributes.get(ORG) == Some(organism) &&
      (build == "*" || attributes.get(BUILD) == Some(build))
  }

  def getBuild(): String = getAttributeVal(BUILD)

  def getOrganism(): String = getAttributeVal(ORG)

  /**
   * Mark sample as fully loaded, enabling the sample to be processed.
   */
  def markCreationCompleted(): Unit = {
    // Copies the whole cached map because the write below replaces the full attributes node. Any
    // key missing from the copy would be lost. This path does not call testStaging.
    val copiedAttrMap = mutable.Map(attributes.toSeq: _*)
    copiedAttrMap(STATUS) = UNPROCESSED
    copiedAttrMap(CREATION_END_DATE) = serverDateString
    copiedAttrMap(CREATION_END_TIMESTAMP) = serverTimeStamp.toString

    data(LPath.toLPath(ATTRIBUTES)) = IData(copiedAttrMap.toMap)
    retrieveAttributes
  }

  def isLoading = LOADING.equals(getAttributeVal(STATUS))

  def createdBy = getAttributeVal(CREATED_BY)

  def creationStartTime = getAttributeVal(CREATION_START_DATE)

  def creationEndTime = getAttributeVal(CREATION_END_DATE)

  def creationStartTimestamp = getAttributeVal(CREATION_START_TIMESTAMP, "0").toLong

  def creationEndTimestamp = getAttributeVal(CREATION_END_TIMESTAMP, "0").toLong

  /**
   * Stores the flag as text; getManuallyAltered reads it back.
   */
  def setManuallyAltered(value: Boolean) = setAttribute(MANUALLY_ALTERED, value.toString)

  /**
   * StringOps.toBoolean accepts "true" or "false" in any case and throws IllegalArgumentException
   * for anything else.
   */
  def getManuallyAltered() = getAttributeVal(MANUALLY_ALTERED, "false").toBoolean

  def setArrayDecisionTreeName(name: String) = setAttribute(ARRAY_DECISION_TREE_NAME, name)

  def getArrayDecisionTreeName() = getAttributeVal(ARRAY_DECISION_TREE_NAME)

  def setAttribute(attr: String, value: String) {
    updateAttributes(immutable.Map(attr -> value))
  }

  def getAttributeValue(attr: String): String = getAttributeVal(attr)

  def getAttributeVal(attr: String): String = {
    getAttributeVal(attr, "")
  }

  /**
   * Reads only the cache; changes made through another instance are not seen until it is reloaded.
   */
  def getAttributeVal(attr: String, defaultValue: String): String = {
    attributes.getOrElse(attr, defaultValue)
  }

  /**
   * An empty node clears the cache. Otherwise the normalized value must be a Map, or a MatchError
   * is thrown. The String type arguments are not checked at runtime because of erasure.
   */
  def retrieveAttributes() {
    val attrData = data(ATTRIBUTES)
    if (IData.empty == attrData) {
      attributes = Map[String, String]()
    } else {
      IData.normalize(attrData) match {
        case newAttributes: Map[String, String] => attributes = newAttributes
      }
    }
  }

  /**
   * Merges updateMap over the cached attributes, writes the full node and reloads it. For example,
   * {Status -> Unprocessed, Quality -> 5} updated with {Status -> Pending} becomes {Status ->
   * Pending, Quality -> 5}. Because the written map is built from the cache, the cache should be
   * current before calling.
   */
  def updateAttributes(updateMap: Map[String, String]): Unit = {
    testStaging()
    val copiedAttrMap = mutable.Map(attributes.toSeq: _*)
    for ((x, y) <- updateMap) copiedAttrMap(x) = y
    data(LPath.toLPath(ATTRIBUTES)) = IData(copiedAttrMap.toMap)
    retrieveAttributes
  }

  def hasArrayEvents: Boolean = {
    hasCNCalls || hasSNPCalls
  }

  /**
   * Requires calls to exist and, if array data is present, at least one classification summary.
   */
  def isArrayProcessed: Boolean = {
    hasArrayEvents && isArrayDTValidState
  }

  /**
   * True if the array data exists and the array data hasn't been processed
   */
  def shouldProcessArrayProbes: Boolean = {
    // Array data is present but neither probe node has been written yet.
    hasArrayData && !hasProbes && !hasSNPProbes
  }

  /**
   * True if the array data has been loaded and the array data hasn't been processed
   */
  def shouldAnalyzeArrayData: Boolean = {
    hasArrayData && !hasArrayEvents
  }

  /**
   * True if the seq data exists but has not yet been called
   */
  def shouldProcessSeqVarData(): Boolean = {
    seqvarData.exists && !seqvarData.hasEvents
  }

  /**
   * True if the sv data exists but has not yet been called
   */
  def shouldProcessSvData(): Boolean = {
    svData.exists && !svData.isSvProcessed
  }

  /**
   * Valid when there is no array data, or when either classification summary exists.
   */
  def isArrayDTValidState: Boolean = {
    !hasArrayData || hasCNClassificationSummary || hasSNPClassificationSummary
  }

  def isSeqVarDTValidState: Boolean = {
    !seqvarData.exists || hasSeqVarClassificationSummary
  }

  def isSvDTValidState: Boolean = {
    !svData.exists || hasSvClassificationSummary
  }

  /**
   * Starts from the cached attributes, not from dataMap's copy. It removes call-count and SNP
   * keyword attributes, UPD results and percent CNV, resets status, stage, quality, decision tree
   * name, estimated gender and processing version, and drops every array result node, including
   * HRD data.
   */
  private def resetArrayAnalysis(dataMap: Map[String, Any]): Map[String, Any] = {
    // Resolves to "CN Gain", "High Copy Gain", "CN Loss" and "Homozygous Copy Loss", plus the SNP
    // keywords, both UPD keys and percent_cnv.
    val attributesToRemove: Set[String] = callNames.map(CALL_TO_ATTR_NAME) ++ snpCallKeywords + UPD_FATHER + UPD_MOTHER + PERCENT_CNV
    val updatedAttributes = IData((attributes -- attributesToRemove) +
      (STATUS -> UNPROCESSED,
        STATUS_MSG -> "",
        WF_STAGE -> NOT_REVIEWED,
        QUALITY -> "0",
        ARRAY_DECISION_TREE_NAME -> "",
        ESTIMATED_GENDER -> "",
        ARRAY_PROC_VERSION -> ""))

    // Probe nodes are not in this list; resetArrayProbes removes them separately.
    dataMap + (ATTRIBUTES -> updatedAttributes) -
      (HRD_DATA,
        CN_CLASSIFICATION_SUMMARY,
        SNP_CLASSIFICATION_SUMMARY,
        CN_CLASSIFICATIONS,
        SNP_CLASSIFICATIONS,
        CN_PRECLASSIFICATIONS,
        SNP_PRECLASSIFICATIONS,
        CN_MARKED_EVENTS,
        SNP_MARKED_EVENTS,
        CALLS, ORIGINAL_CN_CALLS, CONFIDENCE_SCORE_CN, SEGMENTS,
        CN_NOTES,
        CN_VARIANT_INTERPRETATION,
        CN_RELEVANT_GENES,
        CN_AUDIT_LOGS,
        FILTER_TAGS,
        ANEUSOMY_KEY,
        DELETED_CALLS,
        DELETED_CN_NOTES,
        DELETED_CN_VARIANT_INTERPRETATION,
        DELETED_CN_AUDIT_LOGS,
        CN_ACMG,
        SNP_SEGMENTS,
        SNP_CALLS,
        ORIGINAL_SNP_CALLS,
        SNP_SEGMENTS,
        SNP_NOTES,
        SNP_VARIANT_INTERPRETATION,
        SNP_RELEVANT_GENES,
        SNP_AUDIT_LOGS,
        ABERRANT_CELL_FRACTION_CN,
        ABERRANT_CELL_FRACTION_SNP,
        MOSAIC_CN,
        MOSAIC_SNP,
        DELETED_SNP_CALLS,
        DELETED_SNP_NOTES,
        DELETED_SNP_VARIANT_INTERPRETATION,
        DELETED_SNP_AUDIT_LOGS)
  }

  /**
   * Reads attributes from dataMap, so it keeps the changes resetArrayAnalysis made earlier in the
   * same chain. It throws if dataMap has no attributes entry.
   */
  private def resetArrayProbes(dataMap: Map[String, Any]): Map[String, Any] = {
    val newAttributes = IData.normalize(dataMap(ATTRIBUTES)).asInstanceOf[Map[String, Any]]
    val updatedAttributes = newAttributes + (FP_PRCNT_DISCARDED -> "0", ANALYSIS_PROCESS_PRCT_DISCARDED -> "0", QUALITY -> "0")
    dataMap + (ATTRIBUTES -> updatedAttributes) - (PROBES, SNP_PROBES)
  }

  /**
   * Keeps only the data type, source file and setting keys of the old sequencing node. It blanks
   * the decision tree name and processing version, and marks the sample Unprocessed.
   */
  private def resetSeqVar(oldSeqVarMap: Map[String, Any], newDataMap: Map[String, Any]): Map[String, Any] = {
    val keepKeys = List(SeqVarData.DATA_TYPE_NAME, SeqVarData.SRC_FILE_URI, SeqVarData.SETTING_FILE_KEY, SeqVarData.SETTING_NAME_KEY)
    val newAttributes = IData.normalize(newDataMap(ATTRIBUTES)).asInstanceOf[Map[String, Any]]
    val updatedAttributes = newAttributes + (STATUS -> UNPROCESSED, STATUS_MSG -> "")
    val newSeqVarMap = oldSeqVarMap.filterKeys(keepKeys contains _) + (SeqVarData.SEQVAR_DECISION_TREE_NAME -> "") + (SeqVarData.SEQVAR_PROC_VERSION -> "")
    newDataMap + (ATTRIBUTES -> updatedAttributes) + (SEQVAR_KEY -> newSeqVarMap)
  }

  /**
   * Keeps only the SV file and data type; all SV results are dropped and the sample is marked
   * Unprocessed.
   */
  private def resetSv(oldSvMap: Map[String, Any], newDataMap: Map[String, Any]): Map[String, Any] = {
    val keepKeys = List(SV_FILE, SvData.DATA_TYPE)
    val newSvMap = oldSvMap.filterKeys(keepKeys contains _)
    val newAttributes = IData.normalize(newDataMap(ATTRIBUTES)).asInstanceOf[Map[String, Any]]
    val updatedAttributes = newAttributes + (STATUS -> UNPROCESSED, STATUS_MSG -> "")
    newDataMap + (ATTRIBUTES -> updatedAttributes) + (SV_KEY -> newSvMap)
  }

  /**
   * Read depth and file URI always survive. Alternate processing and processing stats survive only
   * when probes are not being reset. Attributes are left unchanged.
   */
  private def resetBAM(newDataMap: Map[String, Any], oldBAMDataMap: Map[String, Any], shouldResetProbes: Boolean): Map[String, Any] = {
    val keepKeys = ListBuffer(BAMData.BAM_FILE_URI, BAMData.READ_DEPTH)
    if (!shouldResetProbes) {
      keepKeys += BAMData.ALTERNATE_PROCESSING
      keepKeys += BAMData.PROCESSING_STATS
    }
    val newBAMDataMap = oldBAMDataMap.filterKeys(keepKeys contains _)
    newDataMap + (BAMData.BAM_DATA -> newBAMDataMap)
  }

  /**
   * Reads the current entity map and passes it through the selected reset helpers, each taking the
   * previous result. It writes the entity once and reloads attributes. It returns early when every
   * flag is false. An entity that is not a map throws RuntimeException.
   */
  private[core] def resetModalities(shouldResetProbes: Boolean, shouldResetArrayAnalysis: Boolean,
    shouldResetSeqVar: Boolean, shouldResetSv: Boolean): Unit = {

    // A probe reset implies an array-analysis reset. For example, flags (true, false, false,
    // false) run resetArrayAnalysis, resetArrayProbes and a BAM reset that keeps only the file URI
    // and read depth.
    val shouldResetArray = shouldResetProbes || shouldResetArrayAnalysis
    if (!(shouldResetArray || shouldResetSeqVar || shouldResetSv)) {
      return
    }

    testStaging()
    data.get match {
      case Some(oldDataMap: Map[String, Any]) =>
        // Array helpers run only when the sample has array data, but the BAM reset below depends
        // only on the BAM node being present.
        var newDataMap = if (hasArrayData && shouldResetArray) resetArrayAnalysis(oldDataMap) else oldDataMap

        if (hasArrayData && shouldResetProbes) {
          newDataMap = resetArrayProbes(newDataMap)
        }

        if (oldDataMap.contains(SEQVAR_KEY) && shouldResetSeqVar) {
          // The final write also carries an empty sequencing processing version from resetSeqVar.
          seqvarData.updateSeqVarProcVersion("")
          val oldSeqVarMap = oldDataMap(SEQVAR_KEY).asInstanceOf[Map[String, Any]]
          newDataMap = resetSeqVar(oldSeqVarMap, newDataMap)
        }

        if (oldDataMap.contains(BAMData.BAM_DATA) && shouldResetArray) {
          val oldBAMDataMap = oldDataMap(BAMData.BAM_DATA).asInstanceOf[Map[String, Any]]
          newDataMap = resetBAM(newDataMap, oldBAMDataMap, shouldResetProbes)
        }

        if (oldDataMap.contains(SV_KEY) && shouldResetSv) {
          val oldSvMap = oldDataMap(SV_KEY).asInstanceOf[Map[String, Any]]
          newDataMap = resetSv(oldSvMap, newDataMap)
        }

        // The whole entity is replaced in one write, so every helper must return the complete map.
        currentDataStore(path) = IData(newDataMap)
        retrieveAttributes
      case _ =>
        throw new RuntimeException("Data associated with DNA Sample cannot be empty.")
    }
  }

  /**
   * The store overrides run testStaging before delegating.
   */
  override def store(path: LPath, bytes: Outputable, format: String) {
    testStaging()
    super.store(path, bytes, format)
  }

  /**
   * Files land under the raw-file node whose keys populate turns into filenames.
   */
  def storeFile(file: File) {
    store(LPath(DNAFileType.File.toString, file.getName), file, FileReference.RAW)
  }

  override def store(path: LPath, file: File, format: String, progress: (Int) => Unit) {
    testStaging()
    super.store(path, file, format, progress)
  }

  def storeFile(file: File, progress: (Int) => Unit) {
    store(LPath(DNAFileType.File.toString, file.getName), file, FileReference.RAW, progress)
  }

  /**
   * Removes the stored entry without testStaging; the filenames cache keeps the name until the
   * next populate.
   */
  def removeFile(filename: String) {
    data.remove(LPath(DNAFileType.File.toString, filename))
  }

  protected[core] def keys(path: Path): IndexedSeq[String] = data.keys(path)

  protected[core] def copy(from: LPath, to: LPath) {
    testStaging()
    data.copy(from, to)
  }

  def storeFile(file: File, fileType: DNAFileType.DNAFileType) = {
    store(LPath(fileType.toString, file.getName), file, FileReference.RAW)
  }

  def listFilenames() = filenames

  /**
   * Case-sensitive suffix match: names a.CEL and b.cel with ".CEL" give 1.
   */
  def fileCount(extension: String) = {
    filenames count { x => x.endsWith(extension) }
  }

  def getFileNameWithExtension(extension: String): Option[String] = {
    filenames.find(x => x.endsWith(extension))
  }

  @deprecated
  def getSourceFileNames(): Array[String] = {
    // A comma-separated attribute; "" gives an empty array and "a,b" gives ["a", "b"].
    val separated = attributes.getOrElse(SOURCES, "")
    if (separated.length > 0) separated.split(",") else Array()
  }

  @deprecated
  def setSourceFileNames(names: Array[String]) {
    updateAttributes(immutable.Map(SOURCES -> names.mkString(",")))
  }

  // Settings
  def storeFileProcessingSettings(file: File) {
    testStaging()
    storeFile(file, FILE_PROCESSING_SETTINGS)
  }

  def storeSettings(settingsFile: File) {
    testStaging()
    storeFile(settingsFile, ANALYSIS_PROCESSING_SETTINGS)
  }

  def streamSettings(): Option[Outputable] = stream(ANALYSIS_PROCESSING_SETTINGS)

  // NCN settings
  def storeNCNSetting(file: File) {
    testStaging()
    storeFile(file, NCN_SETTINGS)
  }

  def streamNCNSettings(): Option[Outputable] = stream(NCN_SETTINGS)

  /**
   * Reads from the literal "file" node.
   */
  def streamFile(filename: String): Outputable = {
    streamNamedFile(filename, "file")
  }

  def streamFile(filename: String, fileType: DNAFileType.DNAFileType): Outputable = {
    streamNamedFile(filename, fileType.toString)
  }

  def storeLockedExport(exportFile: File) {
    testStaging()
    storeFile(exportFile, LOCKED_EXPORT)
  }

  def streamLockedExport(): Option[Outputable] = {
    stream(LOCKED_EXPORT)
  }

  def hasLockedExport = {
    hasDataAtPath(LOCKED_EXPORT)
  }

  /**
   * Gives "Organisms/<org>/<build>/Manufacturers/<manufacturer>/<platform>"; a missing attribute
   * leaves an empty segment.
   */
  def getPathToPlatform() = {
    "Organisms/" + getAttributeVal(ORG) + "/" + getAttributeVal(BUILD) +
      "/Manufacturers" + "/" + getAttributeVal(MANUFACTURER) + "/" + getAttributeVal(PLATFORM)
  }
  
  def getPathToFileType() = {
    "FileTypes/" + getAttributeVal(DATATYPE)
  }

  /**
   * Every store* helper that goes through storeIData gets the staging check from this override.
   */
  override def storeIData(path: String, iData: IData): Unit = {
    testStaging()
    super.storeIData(path, iData)
  }

  /**
   * String-path overload used for original and deleted tables; the protected LPath overload below
   * uses store instead.
   */
  private def storeGenomeData(path: String, gd: GenomeData) = {
    storeIData(path, IData.toIData(Some(gd.chroms)))
  }

  /**
   * Counts one per row, so mapCalls with it returns the number of calls per code.
   */
  private val countFunction = { t: Tuple => 1 }
  
  /**
   * Sums end minus start over all chromosomes into a Long.
   */
  private def sumCallLengths(callData: GenomeData): Long = {
    var count = 0L
    for (t <- callData.chroms.values) {
      val tblIter = t.iterator.iter
      while (tblIter.hasNext) {
        count += lengthFunction(tblIter.next())
      }
    }
    count
  }

  /**
   * Stores the calls, and also stores the original copy the first time. It writes per-type counts
   * under their attribute names, updates percent CNV and returns the input unchanged.
   */
  def storeCalls(callData: GenomeData, autosomeSize: Long): GenomeData = {
    testStaging()
    storeIData(CALLS, IData.toIData(Some(callData.chroms)))

    if (data.get(ORIGINAL_CN_CALLS).isEmpty) {
      storeOriginalCNCalls(callData)  // Store calls separately the first time
    }

    val mapOfCounts = mapCalls(callData, countFunction, (k: Int, v: Long) => (CallConstants.getCallValueName(k), v.toString)) // generate summary of number calls by type
    // The zero defaults come first so real counts override them; call names outside the four keep
    // their own name as the key.
    val callNameCountMap = callNames.map((_, "0")).toMap ++ mapOfCounts
    updateAttributes(toAttributeNames(callNameCountMap)) // add any additional call types to map

    storePercentCNV(callData, autosomeSize)

    callData
  }
  
  /**
   * Renames known call names, e.g. "Gain" becomes "CN Gain"; other keys pass through unchanged.
   */
  private def toAttributeNames(originalMap: Map[String, String]) = {
    originalMap map { case (k,v) => {
      if (CALL_TO_ATTR_NAME.contains(k)) {
        (CALL_TO_ATTR_NAME(k), v)
      } else { (k, v) }
    }}
  }

  /**
   * Reverses the renaming, keyed by the four call names; a missing count attribute reads "0".
   */
  def cnEventCountMap(): java.util.Map[String, String] = {
    mapAsJavaMap(callNames.map(callName => {
      val attrName = CALL_TO_ATTR_NAME(callName)
      callName -> attributes.getOrElse(attrName, "0")
    }).toMap)
  }

  /**
   * Works like storeCalls for SNP calls, but counts are stored under their allele call names
   * without renaming.
   */
  def storeSNPCalls(snpCallData: GenomeData, cnCallData: GenomeData, autosomeSize: Long): GenomeData = {

    testStaging()
    storeIData(SNP_CALLS, IData.toIData(Some(snpCallData.chroms)))

    if (data.get(ORIGINAL_SNP_CALLS).isEmpty) {
    	storeOriginalSNPCalls(snpCallData) // only store calls the first time they are added
    }
    
    val countMap = mapCalls(snpCallData, countFunction, (k: Int, v: Long) => (SNPSegConstants.getAlleleCallValueName(k), v.toString)) // generate summary of number calls by type
    // The zero-filled percent_aoh key is overwritten by storePercentAOH right after.
    updateAttributes(snpCallKeywords.map((_, "0")).toMap ++ countMap) // add any additional call types to map

    storePercentAOH(snpCallData, cnCallData, autosomeSize)
    snpCallData
  }

  def storeConfStarts(data: GenomeData) {
    testStaging()
    storeIData(CONFIDENCE_INTERVAL_STARTS, IData.toIData(Some(data.chroms)))
  }

  def storeConfEnds(data: GenomeData) {
    testStaging()
    storeIData(CONFIDENCE_INTERVAL_ENDS, IData.toIData(Some(data.chroms)))
  }

  def cnVcfFilterTags: Option[GenomeData] = {
    retrieveGenomeData(FILTER_TAGS, intHeader)
  }

  def storeFilterTags(data: GenomeData) {
    testStaging()
    storeIData(FILTER_TAGS, IData.toIData(Some(data.chroms)))
  }

  /**
   * Float division over autosomal length. For example, 30,000,000 bp of calls with autosomeSize
   * 3,000,000,000 gives "1.0". An autosomeSize of 0 gives Infinity, or NaN if there are no calls.
   */
  def storePercentCNV(callData: GenomeData, autosomeSize: Long) {
    val callDataNoSex = callData.excludeChroms(Array("chrX", "chrY"))
    val totalCNCallSize: Long = sumCallLengths(callDataNoSex)
    val cnPercent = (totalCNCallSize.toFloat / autosomeSize) * 100
    updateAttributes(immutable.Map(PERCENT_CNV-> cnPercent.toString))  
  }

  /**
   * Subtracts AOH lying inside CN losses from the total AOH length. For example, 10 Mb of AOH with
   * 2 Mb overlap and autosomeSize 2,500 Mb gives 8 / 2500 * 100 = 0.32. X and Y are removed from
   * the SNP side only, so losses on them find an empty table and add 0.
   */
  def storePercentAOH(snpCallData: GenomeData, cnCallData: GenomeData, autosomeSize: Long) {
    val callDataNoSex = snpCallData.excludeChroms(Array("chrX", "chrY"))
    val overlappingCallSize = overlappingCallLength(callDataNoSex, cnCallData)
    val totalLOHCallSize = getTotalLOHCallSize(snpCallData)

    val aohPercent = (totalLOHCallSize - overlappingCallSize) / autosomeSize * 100

    updateAttributes(immutable.Map(PERCENT_AOH-> aohPercent.toString))
  }

  protected[core] def storeGenomeData(path: LPath, gd: GenomeData) {
	testStaging()
	store(path, IData.toIData(Some(gd.chroms)))
  }

  def retrieveGenomeData(path: LPath, header: Header): Option[GenomeData] = {
    convertToGenomeData(header, data.retrieve(path))
  }

  def retrieveGenomeData(header: Header, pathStr: String): Option[GenomeData] = {
    retrieveGenomeData(LPath.toLPath(pathStr), header)
  }

  // An empty IData gives None; otherwise the result comes from GenomeData.fromAnyData, which
  // itself returns an Option.
  private def convertToGenomeData(header: Header, values: IData): Option[GenomeData] = {
    if (values.isEmpty) None else GenomeData.fromAnyData(header, values.natural)
  }

  // Returns Some for a stored Tbl and None when nothing is stored or the value is an Exception;
  // any other value throws MatchError.
  def retrieveTbl(path: LPath) = {
    val retrievedData = data.retrieve(path)
    if (retrievedData.isDefined) {
      retrievedData.natural match {
        case tbl: Tbl => Some(tbl)
        case e: Exception => None
      }
    } else None
  }

  def calls = retrieveGenomeData(CALLS, intHeader)

  def snpCall = retrieveGenomeData(SNP_CALLS, intHeader)
  
  def storeAberrantCnFractions(fractions: GenomeData) {
    storeIData(ABERRANT_CELL_FRACTION_CN, IData(fractions.chroms))
  }

  def storeAberrantSnpFractions(fractions: GenomeData) {
    storeIData(ABERRANT_CELL_FRACTION_SNP, IData(fractions.chroms))
  }

  def storeCnMosaics(mosaics: GenomeData) {
    storeIData(MOSAIC_CN, IData(mosaics.chroms))
  }

  def storeSnpMosaics(mosaics: GenomeData) {
    storeIData(MOSAIC_SNP, IData(mosaics.chroms))
  }

  def storeCnConfidenceScores(scores: GenomeData) {
    storeIData(CONFIDENCE_SCORE_CN, IData(scores.chroms))
  }

  // Read with doubleHeader, matching the fractional values stored above.
  def aberrantCnFractions = retrieveGenomeData(ABERRANT_CELL_FRACTION_CN, doubleHeader)
  
  def aberrantSnpFractions = retrieveGenomeData(ABERRANT_CELL_FRACTION_SNP, doubleHeader)

  def mosaicCalls: Option[GenomeData] = {
    retrieveGenomeData(MOSAIC_CN, intHeader)
  }

  def snpMosaicCalls: Option[GenomeData] = {
    retrieveGenomeData(MOSAIC_SNP, intHeader)
  }

  def confidenceScores: Option[GenomeData] = {
    retrieveGenomeData(CONFIDENCE_SCORE_CN, doubleHeader)
  }
  
  def storeSegments(segData: GenomeData) {
    storeIData(SEGMENTS, IData.toIData(Some(segData.chroms)))
  }

  def storeSNPSegments(segData: GenomeData) {
    storeIData(SNP_SEGMENTS, IData.toIData(Some(segData.chroms)))
  }

  def segments: Option[GenomeData] = retrieveGenomeData(SEGMENTS, doubleHeader)

  def snpSegments: Option[GenomeData] = retrieveGenomeData(SNP_SEGMENTS, doubleHeader)

  // CN Classification storage
  
  def cnClassifications: Option[GenomeData] = { 
    retrieveGenomeData(CN_CLASSIFICATIONS, stringHeader)
  }

  def cnPreclassifications: Option[GenomeData] = {
    retrieveGenomeData(CN_PRECLASSIFICATIONS, stringHeader)
  }

  // After storing the table, computes and stores its summary and caches it so
  // cnClassificationSummary reads no data.
  def storeCNClassifications(classificationData: GenomeData): Unit = {
    storeClassifications(classificationData, CN_CLASSIFICATIONS)
    cnClsSum = storeSummaries(classificationData, CN_CLASSIFICATION_SUMMARY)
  }

  // Preclassifications get no summary.
  def storeCNPreclassifications(classificationData: GenomeData): Unit = {
    storeClassifications(classificationData, CN_PRECLASSIFICATIONS)
  }

  def cnClassificationSummary(): java.util.Map[String, Int] = {
    mapAsJavaMap(cnClsSum)
  }

  // SNP Classification storage
  
  def snpClassifications: Option[GenomeData] = {
    retrieveGenomeData(SNP_CLASSIFICATIONS, stringHeader)
  }

  def snpPreclassifications: Option[GenomeData] = {
    retrieveGenomeData(SNP_PRECLASSIFICATIONS, stringHeader)
  }

  def storeSNPClassifications(snpClassificationData: GenomeData): Unit = {
    storeClassifications(snpClassificationData, SNP_CLASSIFICATIONS)
    snpClsSum = storeSummaries(snpClassificationData, SNP_CLASSIFICATION_SUMMARY)
  }

  def storeSNPPreclassifications(snpClassificationData: GenomeData): Unit = {
    storeClassifications(snpClassificationData, SNP_PRECLASSIFICATIONS)
  }

  // Marked Classification storage
  
  def storeMarkedClassificationSummary(values: java.util.Map[String, Integer]): Unit = {
    // Converts the Java boxed Integer values to Int before storing.
    storeClassificationsSummaryMap(MARKED_CLASSIFICATION_SUMMARY, values.map { case (k,v) => k -> v.toInt }.toMap)
  }
  
  def hasMarkedClassificationSummary: Boolean = {
    hasDataAtPath(MARKED_CLASSIFICATION_SUMMARY)
  }
  
  // Returns an empty Java map when the node is absent or not a map.
  def getMarkedClassificationSummary: java.util.Map[String, Int] = {
    val result = data.getMap(MARKED_CLASSIFICATION_SUMMARY).getOrElse(Map.empty)
    result match {
      case intMap: Map[String, Int] => mapAsJavaMap(intMap)
      case _ => mapAsJavaMap(Map.empty[String, Int])
    }
  }
  
  def removeMarkedClassificationSummary(): Unit = {
    data.remove(MARKED_CLASSIFICATION_SUMMARY)
  }
  
  def deleteCircosAnnotationData(): Unit = {
    testStaging()
    data.remove(CIRCOS_ANNOTATIONS_KEY)
  }
  
  // CN and SNP classification common storage
  
  /** Store the summaries of the given classifications under the given summary name */
  private def storeSummaries(classificationData: GenomeData, clsSummaryName: String) = {
    // The summary is written before it is normalized, so a non-map summary stays stored while the
    // cache receives an empty map.
    val summary = CNEventClassification.calculateSummary(classificationData)
    data(LPath.toLPath(clsSummaryName)) = summary
    IData.normalize(summary) match {
      case summaryMap: Map[String, Int] => summaryMap
      case _ => immutable.Map[String, Int]()
    }
  }

  /** Store the classifications under the given classificationType */
  private def storeClassifications(classificationData: GenomeData, classificationType: String) {
    // Calls data.storeIData directly, bypassing the override, so the staging check is made here.
    testStaging()
    data.storeIData(classificationType, IData.toIData(Some(classificationData.chroms)))
  }
  
  // Store an arbitrary summary with keys and int values
  def storeClassificationsSummaryMap(summaryName: String, values: Map[String, Int]): Map[String, Int] = {
    // Public variant for arbitrary summaries; it returns the normalized map so callers can cache
    // it.
    testStaging()
    data(LPath.toLPath(summaryName)) = values
    IData.normalize(values) match {
      case summaryMap: Map[String, Int] => summaryMap
      case _ => immutable.Map[String, Int]()
    }
  }
  
  def snpClassificationSummary(): java.util.Map[String, Int] = {
    mapAsJavaMap(snpClsSum)
  }

  // Annotation storage
  
  def cnNotes = retrieveGenomeData(CN_NOTES, stringHeader) 

  def storeCNNotes(notesData: GenomeData) {
    storeIData(CN_NOTES, IData.toIData(Some(notesData.chroms)))
  }

  def cnVariantInterpretation = retrieveGenomeData(CN_VARIANT_INTERPRETATION, stringHeader)

  def storeCnVariantInterpretation(variantInterpData: GenomeData) {
    storeIData(CN_VARIANT_INTERPRETATION, IData.toIData(Some(variantInterpData.chroms)))
  }

  def cnRelevantGenes() = retrieveGenomeData(CN_RELEVANT_GENES, stringHeader)

  def storeCnRelevantGenes(data: GenomeData) {
    storeIData(CN_RELEVANT_GENES, IData.toIData(Some(data.chroms)))
  }

  def cnAcmgInterpretation = retrieveGenomeData(CN_ACMG, stringHeader)

  def storeCnAcmgInterpretation(acmgData: GenomeData) {
    storeIData(CN_ACMG, IData.toIData(Some(acmgData.chroms)))
  }
  
  def cnAuditLogs = retrieveGenomeData(CN_AUDIT_LOGS, stringHeader)

  def storeCNAuditLogs(notesData: GenomeData) {
    storeIData(CN_AUDIT_LOGS, IData.toIData(Some(notesData.chroms)))
  }

  def snpNotes = retrieveGenomeData(SNP_NOTES, stringHeader)

  def storeSNPNotes(notesData: GenomeData) {
    storeIData(SNP_NOTES, IData.toIData(Some(notesData.chroms)))
  }

  def snpVariantInterpretation = retrieveGenomeData(SNP_VARIANT_INTERPRETATION, stringHeader)

  def storeSnpVariantInterpretation(variantInterpData: GenomeData) {
    storeIData(SNP_VARIANT_INTERPRETATION, IData.toIData(Some(variantInterpData.chroms)))
  }

  def snpRelevantGenes() = retrieveGenomeData(SNP_RELEVANT_GENES, stringHeader)

  def storeSnpRelevantGenes(data: GenomeData) {
    storeIData(SNP_RELEVANT_GENES, IData.toIData(Some(data.chroms)))
  }

  def snpAuditLogs = retrieveGenomeData(SNP_AUDIT_LOGS, stringHeader)

  def storeSNPAuditLogs(notesData: GenomeData) {
    storeIData(SNP_AUDIT_LOGS, IData.toIData(Some(notesData.chroms)))
  }

  def cnMarkedEvents: Option[GenomeData] = {
    retrieveGenomeData(CN_MARKED_EVENTS, intHeader)
  }

  def storeCnMarkedEvents(markData: GenomeData) {
    storeIData(CN_MARKED_EVENTS, IData.toIData(Some(markData.chroms)))
  }

  def snpMarkedEvents: Option[GenomeData] = {
    retrieveGenomeData(SNP_MARKED_EVENTS, intHeader)
  }

  def storeSnpMarkedEvents(markData: GenomeData) {
    storeIData(SNP_MARKED_EVENTS, IData.toIData(Some(markData.chroms)))
  }

  // Bulk IO

  def storeProbes(probeType: String, file: File) {
    // Stores the raw file at the node named by probeType, the same name probesStream reads.
    testStaging
    data.store(LPath.toLPath(probeType), file, FileReference.RAW)
  }

  def hasProbes: Boolean = {
    hasDataAtPath(PROBES)
  }

  def hasSNPProbes: Boolean = {
    hasDataAtPath(SNP_PROBES)
  }

  def hasCNCalls: Boolean = {
    hasDataAtPath(CALLS)
  }

  def hasSNPCalls: Boolean = {
    hasDataAtPath(SNP_CALLS)
  }

  def hasCNClassificationSummary: Boolean = {
    hasDataAtPath(CN_CLASSIFICATION_SUMMARY)
  }

  def hasSNPClassificationSummary: Boolean = {
    hasDataAtPath(SNP_CLASSIFICATION_SUMMARY)
  }

  def hasSeqVarClassificationSummary: Boolean = {
    hasDataAtPath(LPath(SEQVAR_KEY, SeqVarData.CLASSIFICATION_SUMMARY))
  }

  def hasSvClassificationSummary: Boolean = {
    hasDataAtPath(LPath(SV_KEY, SvData.CLASSIFICATION_SUMMARY))
  }

  private def hasCNSegments: Boolean = {
    hasDataAtPath(SEGMENTS)
  }

  private def hasSNPSegments: Boolean = {
    hasDataAtPath(SNP_SEGMENTS)
  }

  def hasNCNSettings: Boolean = {
    hasDataAtPath(NCN_SETTINGS)
  }

  def hasDataAtPath(pathElement: String): Boolean = {
    // True when the node holds any value.
    data(pathElement).isDefined
  }

  def hasDataAtPath(path: LPath): Boolean = {
    data(path).isDefined
  }

  def hasArrayData = {
    // A sample created with a non-empty DataType counts as having array data even before any file
    // is stored.
    listFilenames.length > 0 || getSourceFileNames.length > 0 || "" != getAttributeVal(DATATYPE, "")
  }
  
  def hasSvData = {
    svData.exists
  }  

  def probesStreamSize(probeType: String): Long = data.streamLength(probeType)

  def allProbes(probeType: String, mapper: Int => String): GenomeData = {
    // Covers every chromosome from index 0 and position 0 up to Int.MaxValue.
    probesWithin(probeType, 0, 0, Int.MaxValue, 0, mapper)
  }

  def probesWithin(probeType: String, startChr: Int, start: Int, endChr: Int, end: Int, mapper: Int => String): GenomeData = {
    // The stream starts at the start chromosome and position, and the builder stops at the end
    // pair. A missing stream gives an empty GenomeData.
    probesStream(probeType, startChr, start) match {
      case Some(stream) => stream.buildGenomeData(mapper, startChr, endChr, end)
      case None => GenomeData.empty()
    }
  }
  
  def probesStream(probeType: String, startChr: Int, start: Int) = {
    // The start position goes to the store as string options, so the stream can begin mid-genome.
    val optOut = data.stream(probeType, Map("startChr" -> startChr.toString, "startPos" -> start.toString))
    optOut match { // convert from modules Outputable to common Outputable
      case Some(x: bd.common.io.Outputable) => Some(new IvgDataStream(x.toStreamable.inputStream))
      case None => None
    }
  }

  def allProbesStream(probeType: String) = probesStream(probeType, 0, 0)

  // Aneusomy 
  
  def hasAneusomyCalls() = hasDataAtPath(ANEUSOMY_KEY)

  def aneusomyCalls(): Option[AneusomyCalls] = {
    // Builds the calls object only when the node exists.
    if (hasAneusomyCalls()) {
      Some(AneusomyCalls(retrieveIData(ANEUSOMY_KEY)))
    } else {
      None
    }
  }
  
  // Circos 
  
  def circosAnnotationsData: Option[CircosAnnotationsDbData] = {
    if(hasDataAtPath(CIRCOS_ANNOTATIONS_KEY)) Some(CircosAnnotationsDbData(retrieveIData(CIRCOS_ANNOTATIONS_KEY))) else None
  }
  
  // Combines both discard stages as f + (1 - f/100) * a. For example, f = 10 and a = 20 give 0.9 *
  // 20 + 10 = 28. A non-numeric value throws NumberFormatException.
  def percentDiscarded(): Float = {
    val fileProcessingDiscarded = attributes.getOrElse(FP_PRCNT_DISCARDED,"0")
    val analysisDiscarded = attributes.getOrElse(ANALYSIS_PROCESS_PRCT_DISCARDED,"0")
    (1 - fileProcessingDiscarded.toFloat / 100) * analysisDiscarded.toFloat + fileProcessingDiscarded.toFloat
  }

  def getProcessingLogEntries: IndexedSeq[Note] = {
    // The log must be a sequence of string maps; anything else throws IllegalStateException.
    data.retrieve(LOG).get match {
      case Some(x: IndexedSeq[_]) => {
        x map { el =>
          el match {
            case m: Map[String, String] => Note.fromMap(m)
            case _ => throw new IllegalStateException()
          }
        }
      }
      case _ => throw new IllegalStateException()
    }
  }

  def getLogEntries = getProcessingLogEntries.toArray

  /** Populate the attributes, file names, classification summaries and modality data */
  def populate(data: Option[Map[String, Any]]): Unit = {
    // With None, every cache keeps its previous value; otherwise each cache is replaced and
    // missing keys give empty values.
    if (!data.isEmpty) {
      attributes = data.get.getOrElse(ATTRIBUTES, Map.empty) match {
        case attrMap: Map[String, String] => attrMap
        case _ => Map.empty
      }
      
      // File names are the keys of the raw-file node.
      filenames = data.get.getOrElse(DNAFileType.File.toString, Map.empty) match {
        case fileMap: Map[String, Any] => fileMap.keys.toArray
        case _ => Array[String]()
      }

      cnClsSum = data.get.getOrElse(CN_CLASSIFICATION_SUMMARY, Map.empty) match {
        case classificationSummary: Map[String, Int] => classificationSummary
        case _ => Map.empty
      }
      
      snpClsSum = data.get.getOrElse(SNP_CLASSIFICATION_SUMMARY, Map.empty) match {
        case classificationSummary: Map[String, Int] => classificationSummary
        case _ => Map.empty
      }

      // A missing modality key falls back to Map.empty, which still matches. The lazy object is
      // therefore created and populated with an empty map.
      data.get.getOrElse(BAMData.BAM_DATA, Map.empty) match {
        case bamDataMap: Map[String, Any] => _bamData.populate(bamDataMap)
        case _ =>
      }

      data.get.getOrElse(SEQVAR_KEY, Map.empty) match {
        case seqVarDataMap: Map[String, Any] => _seqvarData.populate(seqVarDataMap)
        case _ =>
      }
      
      data.get.getOrElse(SV_KEY, Map.empty) match {
        case svDataMap: Map[String, Any] => _svData.populate(svDataMap)
        case _ =>
      }

      data.get.getOrElse(HRD_DATA, Map.empty) match {
        case hrdDataMap: Map[String, Any] => _hrdData.populate(hrdDataMap)
        case _ =>
      }
    }
  }
  
  private def storeOriginalCNCalls(calls: GenomeData): Unit = {
    // Goes through the String storeGenomeData, which reaches storeIData and its staging check.
    storeGenomeData(ORIGINAL_CN_CALLS, calls)
  }
  
  private def storeOriginalSNPCalls(snpCalls: GenomeData): Unit = {
    storeGenomeData(ORIGINAL_SNP_CALLS, snpCalls)
  }

  def storeDeletedCNCalls(calls: GenomeData): Unit = {
    storeGenomeData(DELETED_CALLS, calls)
  }
  
  def storeDeletedSNPCalls(snpCalls: GenomeData): Unit = {
    storeGenomeData(DELETED_SNP_CALLS, snpCalls)
  }
  
  def storeDeletedCNNotes(notes: GenomeData): Unit = {
    storeGenomeData(DELETED_CN_NOTES, notes)
  }
  
  def storeDeletedCNVariantInterp(interp: GenomeData): Unit = {
    storeGenomeData(DELETED_CN_VARIANT_INTERPRETATION, interp)
  }

  def storeDeletedCNAuditLogs(auditLogs: GenomeData): Unit = {
    storeGenomeData(DELETED_CN_AUDIT_LOGS, auditLogs)
  }  
  
  def storeDeletedSNPNotes(snpNotes: GenomeData): Unit = {
    storeGenomeData(DELETED_SNP_NOTES, snpNotes)
  }
  
  def storeDeletedSNPVariantInterp(snpInterp: GenomeData): Unit = {
    storeGenomeData(DELETED_SNP_VARIANT_INTERPRETATION, snpInterp)
  }
  
  def storeDeletedSNPAuditLogs(auditLogs: GenomeData): Unit = {
    storeGenomeData(DELETED_SNP_AUDIT_LOGS, auditLogs)
  }
  
  def storeAneusomyCalls(aneusomyCalls: AneusomyCalls): Unit = {
    storeIData(ANEUSOMY_KEY, AneusomyCalls.toIData(aneusomyCalls))
  }
  
  def storeCircosAnnotations(circosAnnotationsData: CircosAnnotationsDbData): Unit = {
    storeIData(CIRCOS_ANNOTATIONS_KEY, CircosAnnotationsDbData.toIData(circosAnnotationsData))
  }
  
  // CN and SNP original calls
  
  def originalCNCalls(): Option[GenomeData] = {
    retrieveGenomeData(ORIGINAL_CN_CALLS, intHeader)
  }
  
  def originalSNPCalls(): Option[GenomeData] = {
    retrieveGenomeData(ORIGINAL_SNP_CALLS, intHeader)
  }
  
  // CN and SNP deleted calls
  
  def deletedCNCalls(): Option[GenomeData] = {
    retrieveGenomeData(DELETED_CALLS, intHeader)
  }
  
  def deletedSNPCalls(): Option[GenomeData] = {
    retrieveGenomeData(DELETED_SNP_CALLS, intHeader)
  }

  // CN and SNP deleted notes

  def deletedCNNotes(): Option[GenomeData] = {
    retrieveGenomeData(DELETED_CN_NOTES, stringHeader)
  }
  
  def deletedSNPNotes(): Option[GenomeData] = {
    retrieveGenomeData(DELETED_SNP_NOTES, stringHeader)
  }
  
  // CN and SNP deleted variant interpretation
  
  def deletedCNVariantInterp(): Option[GenomeData] = {
    retrieveGenomeData(DELETED_CN_VARIANT_INTERPRETATION, stringHeader)
  }
  
  def deletedSNPVariantInterp(): Option[GenomeData] = {
    retrieveGenomeData(DELETED_SNP_VARIANT_INTERPRETATION, stringHeader)
  }
  
  // CN and SNP deleted audit logs
  
  def deletedCNAuditLogs(): Option[GenomeData] = {
    retrieveGenomeData(DELETED_CN_AUDIT_LOGS, stringHeader)
  }
  
  def deletedSNPAuditLogs(): Option[GenomeData] = {
    retrieveGenomeData(DELETED_SNP_AUDIT_LOGS, stringHeader)
  }  
  
  def storeReviewPreferences(pref: collection.Map[String, String]) {
    // Copied into an immutable Map before storing.
    storeIData(REVIEW_PREFERENCES, IData(pref.toMap))
  }
  
  def retrieveReviewPreferences(): Map[String, String] = {
    // Returns an empty map when the node is absent or not a map.
    IData.normalize(data.retrieve(REVIEW_PREFERENCES)) match {
      case m: Map[String, String] => m
      case _ => Map.empty
    }
  }
  
  // Reads without a staging check, while the two writers below run one.
  protected[core] def getDataAt(path: LPath): IData = {
    data(path)
  }
  
  protected[core] def saveDataAt(path: LPath, d: IData): Unit = {
    testStaging()
    data(path) = d
  }
  
  protected[core] def saveDataIfPathNotExists(path: LPath, d: IData): Unit = {
    testStaging()
    data.setPathIfNotExists(path, d)
  }

  protected[core] def ivgStream(path: LPath, itemName: String, startChr: Int, start: Int) = {
    // Appends itemName to path and passes the start position as stream options.
    data.stream(path ++ Seq(itemName), Map("startChr" -> startChr.toString, "startPos" -> start.toString))
  }

  // OGM
  
  def storeOgmDepth(file: File) {
    // Writes without testStaging.
    data.store(LPath(OGM, BAMData.READ_DEPTH), file, "raw")
  }

  def ogmDepthStream(): IvgDataStream = {
    val stream = ivgStream(LPath(OGM), BAMData.READ_DEPTH, 0, 0)
    // Throws RuntimeException when no OGM read depth is stored.
    new IvgDataStream(stream.getOrElse(throw new RuntimeException("Missing OGM read depth data")).toStreamable.inputStream)
  }
  
  def seqvarData: SeqVarData = {
    _seqvarData
  }
  
  def svData: SvData = {
    _svData
  }
  
  /**
   * delete the data associated with the seqVarData object for this sample
   */
  def deleteSeqVarData(): Unit = {
    // Removes only the stored node; the cached SeqVarData object is not cleared by this call.
    testStaging()
    data.remove(SEQVAR_KEY)
  }
  
  def bamData: BAMData = {
    _bamData
  }

  def deleteBamData(): Unit = {
    testStaging()
    data.remove(BAMData.BAM_DATA)
  }

  def deleteSvData(): Unit = {
    testStaging()
    data.remove(SV_KEY)
  }

  /**
   * delete the data associated with the aneusomyCalls object for this sample
   */
  def deleteAneusomyCalls(): Unit = {
    testStaging()
    data.remove(ANEUSOMY_KEY)
  }

  def hrdData: HRDData = {
    _hrdData
  }

  /**
   * delete the data associated with the hrdData object for this sample
   */
  def deleteHrdData(): Unit = {
    testStaging()
    data.remove(HRD_DATA)
  }
}

/**
 * version records the text format: 0 for notes without a version key, 1 for plain text, 2 for the
 * current format.
 */
case class Note(author : String, time : java.util.Date, text : String, version: Int)

object Note{

  val AUTHOR = "author"
  val TIME = "time"
  val TEXT = "text"
  val VERSION = "version"

  val UNSUPPORTED_HTML_VERSION = 0
  val PLAINTEXT_VERSION = 1
  val SUPPORTED_HTML_VERSION = 2
  val CURRENT_VERSION = SUPPORTED_HTML_VERSION

  /**
   * Notes created without a version are stamped with CURRENT_VERSION.
   */
  def apply(author: String, time: Date, text: String) = new Note(author, time, text, version = CURRENT_VERSION)
  /**
   * Tries epoch milliseconds first, then a MEDIUM date in the default locale. Text that fits
   * neither yields the current time.
   */
  def parseDate(str: String): Date  = {
    try {
      new Date(java.lang.Long.parseLong(str))
    } catch {
      case e: NumberFormatException =>
        try {
          DateFormat.getDateInstance(DateFormat.MEDIUM).parse(str)
        } catch {
          case e: ParseException => new Date()
        }
    }
  }
  /**
   * Writes epoch milliseconds, so toMap output is read back by the first branch of parseDate.
   */
  def formatDate(date: Date): String = date.getTime.toString

  def toMap(note: Note) = Map(
    AUTHOR -> note.author,
    TIME -> formatDate(note.time),
    TEXT -> note.text,
    VERSION -> note.version.toString
  )

  /**
   * A missing author, time or text key throws NoSuchElementException, and a non-numeric version
   * throws NumberFormatException. A missing version gives 0.
   */
  def fromMap(map: Map[String, String]) = {
    if (map.contains(VERSION)) {
      Note(map(AUTHOR), parseDate(map(TIME)), map(TEXT), map(VERSION).toInt)
    } else {
      Note(map(AUTHOR), parseDate(map(TIME)), map(TEXT), UNSUPPORTED_HTML_VERSION)
    }
  }

  def parseNotes(jsonStr: String): Array[Note] = {
    // Empty input gives an empty array without parsing.
    if(jsonStr.isEmpty)
      Array()
    else {
      val data = IData.parse(jsonStr)
      IData.normalize(data) match {
        // Only a sequence of maps is converted; any other parsed shape gives an empty array.
        case x: IndexedSeq[Map[String, String]] =>
          x.map({
            t => fromMap(t)
          }).toArray
        case _ => Array()
      }
    }
  }
}
