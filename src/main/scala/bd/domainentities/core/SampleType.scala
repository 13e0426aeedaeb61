/*
 * Keeps a sample type's settings as keyed values in a DataStore, read and written through the
 * helpers it inherits from BigCachedEntity (retrieveString, setString, setAny, remove and the
 * like). Construction calls refresh, writes default factors when the entity does not yet exist,
 * and then loads the report-template references into a volatile cache; each method that changes
 * templates writes to data and then reloads that cache. Some values are stored as untyped
 * sequences and maps and are checked when read back, so a stored value of the wrong shape throws
 * IllegalStateException. persist saves only after checks on organism, build and data types pass.
 * The companion object holds the storage keys and the lookup helpers, and
 * FactorDescriptionReadAccess answers questions about factor tuples.
 */
package bd.domainentities.core

import java.awt.Color
import java.util.UUID
import java.{util => ju}

import bd.common.io.Outputable
import bd.dbentities.core._
import legacy.bd.util.CompletionException

import scala.collection.JavaConversions
import scala.collection.mutable.ListBuffer

class SampleType(dataStore: DataStore, name: String) extends BigCachedEntity(dataStore, SampleType.ENTITY_TYPE, name) {
  import SampleType._

  /**
   * Each load replaces the whole Seq and never changes it in place, so a reader gets a consistent
   * snapshot. Until the constructor's load finishes, the value is empty.
   */
  @volatile private var cachedReportTemplateReferences : Seq[ReportTemplateFromDB] = Seq.empty[ReportTemplateFromDB]

  refresh()

  // A new sample type gets a visible gender factor with three labels and a display-name factor
  // with no labels. Because gender is already in the array, restoreGender inside setFactors does
  // not add a second one.
  if (!exists) {
    val genderFactor : Factor = (Sample.GENDER, "", Array(Sample.UNSPECIFIED, Sample.MALE, Sample.FEMALE), true)
    val displayNameFactor : Factor = (Sample.DISPLAY_NAME, "", Array.empty[String], true)
    setFactors(Array(genderFactor, displayNameFactor))
  }

  // This runs after the default seeding, so every constructed instance has a loaded cache. A
  // malformed stored template makes the constructor throw.
  loadReportTemplateReferences()

  def getCachedReportTemplateReferences: Seq[ReportTemplateFromDB] = this.cachedReportTemplateReferences

  private def loadReportTemplateReferences(): Unit = {
    // Each key under WORD_REPORT_TEMPLATES becomes one entry. If any template lacks its display
    // name, tags or file, the whole load stops with that template's exception.
    this.cachedReportTemplateReferences = for {
      id <- data.keys(SampleType.WORD_REPORT_TEMPLATES)
    } yield {
      loadReportTemplateReference(id)
    }
  }

  private def loadReportTemplateReference(id: String): ReportTemplateFromDB = {
    // The key must be a UUID string. Otherwise UUID.fromString throws IllegalArgumentException
    // after all three fields have been read.
    val displayName = data.getString(LPath(SampleType.WORD_REPORT_TEMPLATES, id, SampleType.DISPLAY_NAME)).getOrElse(throw new RuntimeException(s"Failed to retrieve display name for report template $id"))
    val tags = data.getSeq(LPath(SampleType.WORD_REPORT_TEMPLATES, id, SampleType.TAGS)).getOrElse(throw new RuntimeException(s"Failed to retrieve tags for report template $id"))
    val fileReference = data.getSeq(LPath(SampleType.WORD_REPORT_TEMPLATES, id, SampleType.FILE)).getOrElse(throw new RuntimeException(s"Failed to retrieve file reference for report template $id"))
    new ReportTemplateFromDB(UUID.fromString(id), displayName, tags, FileReference(fileReference))
  }

  def getDescription: String = retrieveString(SampleType.DESCRIPTION)

  def setDescription(value: String): Unit = {
    setString(SampleType.DESCRIPTION, value)
  }

  def getManufacturer: String = retrieveString(SampleType.MANUFACTURER)

  def setManufacturer(value: String): Unit = {
    setString(SampleType.MANUFACTURER, value)
  }

  def getPlatform: String = retrieveString(SampleType.PLATFORM)

  def setPlatform(value: String): Unit = {
    setString(SampleType.PLATFORM, value)
  }

  def getProcessingSettings : String = retrieveString(SampleType.PROCESSING_SETTINGS)

  def setProcessingSettings(settings : String) : Unit = setString(SampleType.PROCESSING_SETTINGS, settings)

  def getSnvProcessingSettings: String = retrieveString(SampleType.SNV_PROCESSING_SETTINGS)

  def setSnvProcessingSettings(settings : String) : Unit = setString(SampleType.SNV_PROCESSING_SETTINGS, settings)

  /**
   * The template-free settings below are plain pass-throughs to the inherited helpers. The
   * overloads taking a mutable map copy it to an immutable Map before storing.
   */
  def getDefaultReportOptions: Map[String, String] = retrieveMap(SampleType.DEFAULT_REPORT_OPTIONS)

  def setDefaultReportOptions(map : scala.collection.mutable.Map[String, String]) : Unit = setDefaultReportOptions(map.toMap)

  def setDefaultReportOptions(map : Map[String, String]) : Unit = setMap(SampleType.DEFAULT_REPORT_OPTIONS, map)

  /**
   * Overwrites the whole template subtree in one update, so stored ids not in reportTemplates are
   * dropped. FILE receives the existing templateReference, not new file bytes. If two input
   * templates share an id, toMap keeps the later one.
   */
  def saveCachedReportTemplates(reportTemplates: Seq[ReportTemplateFromDB]) : Unit = {
    val idToReportDataMap: Map[String, Map[String, Object]] = (
      for {
        report <- reportTemplates
      } yield {
        val data: Map[String, Object] = Map(SampleType.DISPLAY_NAME -> report.displayName, SampleType.TAGS -> report.tags, SampleType.FILE -> report.templateReference)
        report.id.toString -> data
      }
      ).toMap
    data.update(SampleType.WORD_REPORT_TEMPLATES, IData(idToReportDataMap))
    // Reloads so the cache matches what was just written.
    loadReportTemplateReferences()
  }

  /**
   * Copies the other instance's cached references, not a fresh read of its store. Data that
   * changed in that store since its last load is not seen.
   */
  def copyReportTemplates(sampleType: SampleType): Unit = {
    saveCachedReportTemplates(sampleType.cachedReportTemplateReferences)
  }

  /**
   * Syncs the stored templates with wordReports. Example: stored [a, b] and uploaded [b, c] give
   * onlyInDB [a], which is removed; newlyUploaded [c], which gets file bytes, tags and display
   * name; and inBoth [b], where only the display name may change. The tags and file of b stay as
   * stored.
   */
  def storeReportTemplates(wordReports : Seq[ReportTemplate]): Unit = {
    val remoteReports: Seq[String] = data.keys(SampleType.WORD_REPORT_TEMPLATES)

    val uploadedReports : ListBuffer[String] = new ListBuffer[String]
    for (report <- wordReports) {
      uploadedReports += report.id.toString
    }
    val onlyInDB: Seq[String]     = remoteReports.diff(uploadedReports)
    val newlyUploaded: Seq[String] = uploadedReports.diff(remoteReports)
    val inBoth: Seq[String]       = uploadedReports.intersect(remoteReports)

    onlyInDB.foreach({ report =>
      data.remove(LPath(SampleType.WORD_REPORT_TEMPLATES, report))
    })
    wordReports.foreach { report =>
      val reportIdString: String = report.id.toString
      val reportDisplayName     = report.displayName

      if (newlyUploaded.contains(reportIdString)) {
        val filePath        = LPath(SampleType.WORD_REPORT_TEMPLATES, reportIdString, SampleType.FILE)
        val tagPath         = LPath(SampleType.WORD_REPORT_TEMPLATES, reportIdString, SampleType.TAGS)
        val displayNamePath = LPath(SampleType.WORD_REPORT_TEMPLATES, reportIdString, SampleType.DISPLAY_NAME)
        // The template bytes are stored raw, unlike tags and display name, which go through
        // update.
        data.store(filePath, report.template, "raw")
        data.update(tagPath, IData(report.tags))
        data.update(displayNamePath, reportDisplayName)
      } else if (inBoth.contains(reportIdString)) {
        // The stored display name is compared as a string, and it is written only when it differs
        // from the uploaded one.
        val remoteDisplayName = data(LPath(SampleType.WORD_REPORT_TEMPLATES, reportIdString, SampleType.DISPLAY_NAME)).toString
        if (remoteDisplayName != reportDisplayName) {
          val displayNamePath = LPath(SampleType.WORD_REPORT_TEMPLATES, reportIdString, SampleType.DISPLAY_NAME)
          data.update(displayNamePath, reportDisplayName)
        }
      }

    }

    loadReportTemplateReferences()
  }

  def streamReportTemplate(reportId: String): Outputable = {
    val path = LPath(SampleType.WORD_REPORT_TEMPLATES, reportId, SampleType.FILE)
    // A template id with no stored file gives MissingReportException instead of an empty stream.
    data.stream(path).getOrElse(throw new MissingReportException(reportId))
  }

  def getDefaultDisplaySettings : Map[String, String] = retrieveMap(SampleType.DEFAULT_DISPLAY_SETTINGS)

  def setDefaultDisplaySettings(map : scala.collection.mutable.Map[String, String]) : Unit = setDefaultDisplaySettings(map.toMap)

  def setDefaultDisplaySettings(map : Map[String, String]) : Unit = setMap(SampleType.DEFAULT_DISPLAY_SETTINGS, map)

  /**
   * An absent key reads as an empty array here and in the other array getters.
   */
  def getPredefinedComments : Array[String] = retrieveArray(SampleType.PREDEFINED_COMMENTS).getOrElse(Array.empty[String])

  def setPredefinedComments(values : Array[String]) : Unit = setSequence(SampleType.PREDEFINED_COMMENTS, values)

  def getWorkflowStages : Array[String] = retrieveArray(WORKFLOW_STAGES).getOrElse(Array.empty[String])

  def setWorkflowStages(values : Array[String]) : Unit = setSequence(WORKFLOW_STAGES, values)

  def getProcessingOptions : Array[String] = retrieveArray(PROCESSING_OPTIONS).getOrElse(Array.empty[String])

  def setProcessingOptions(values : Array[String]) : Unit = setSequence(PROCESSING_OPTIONS, values)

  def getClassificationRules : Map[String, String] = retrieveMap(SampleType.CLASSIFICATION_RULES)

  def setClassificationRules(map : scala.collection.mutable.Map[String, String]) : Unit = setMap(SampleType.CLASSIFICATION_RULES, map.toMap)

  def getSelectedClassificationRule : String = retrieveString(SampleType.SELECTED_CLASSIFICATION_RULE)

  def setSelectedClassificationRule(value : String) : Unit = setString(SampleType.SELECTED_CLASSIFICATION_RULE, value)

  /**
   * An unset flag reads as true.
   */
  def getClassifyOnEdit : Boolean = retrieveBoolean(CLASSIFY_ON_EDIT, default = true)

  def setClassifyOnEdit(value : Boolean) : Unit = setAny(CLASSIFY_ON_EDIT, value)

  /**
   * Because of erasure the cast checks only the Option, so a stored non-string value fails only
   * when the caller uses the content.
   */
  def getTaskQueue : Option[String] = retrieveAny(TASK_QUEUE).asInstanceOf[Option[String]]

  /**
   * A null queue name deletes the key instead of storing null, so the getter then returns None.
   */
  def setTaskQueue(queueName : String) : Unit = {
    if (queueName == null)
      remove(TASK_QUEUE)
    else
      setString(TASK_QUEUE, queueName)
  }

  def getExternalDataType : String = retrieveString(EXTERNAL_DATATYPE)

  def setExternalDataType(value : String) : Unit = setString(EXTERNAL_DATATYPE, value)

  def getSampleClass : String = retrieveString(SAMPLE_CLASS)
  def setSampleClass(s: String): Unit = setString(SAMPLE_CLASS, s)
  //whether to include chrM
  def getIncludeChrM : Boolean = retrieveBoolean(INCLUDE_CHRM)

  def setIncludeChrM(value : Boolean) : Unit = setBoolean(INCLUDE_CHRM, value)

  /**
   * The colour field is parsed as an integer packed RGB value. Any parse failure falls back to
   * black instead of throwing.
   */
  def getEventClassificationModels: Array[CNEventClassificationModel] = for {
    tuple  <- getEventClassifications
  } yield new CNEventClassificationModel(tuple._1, toColor(tuple._2).getOrElse(Color.black), tuple._3)

  /**
   * Entries are stored as string sequences of length 2 or 3. Example: ["Gain", "255"] reads as
   * ("Gain", "255", ""). Any other length or element type throws IllegalStateException.
   */
  def getEventClassifications : Array[(String, String, String)] = {
    def anyToEventClassification(a: Any) : (String, String, String) = {
      a match {
        case col: Seq[String @unchecked] =>
          if (col.length == 2) {
            (col.head, col(1), "")
          } else if (col.length == 3) {
            (col.head, col(1), col(2))
          } else {
            throw new IllegalStateException(col.toString())
          }
        case _ => throw new IllegalStateException(a.toString)
      }
    }

    retrieveAny(EVENT_CLASSIFICATIONS) match {
      case Some(s : Seq[_]) =>
        s.map(x => anyToEventClassification(x)).toArray
      case Some(other) => throw new IllegalStateException(other.toString)
      case None => Array.empty[(String, String, String)]
    }
  }

  /**
   * Always writes three-element sequences, so a two-element entry read in gains an empty third
   * field when saved again.
   */
  def setEventClassifications(values : Array[(String, String, String)]) : Unit = {
    val preNorm = for {
      t <- values
    } yield Seq[String](t._1, t._2, t._3)

    setAny(EVENT_CLASSIFICATIONS, preNorm.toSeq)
  }

  private def toColor(value: String) : Option[Color] = {
    try {
      Some(new Color(value.toInt))
    } catch {
      case _ : Exception => None
    }
  }

  /**
   * Each stored factor needs at least three elements and a String name. A non-string data type
   * reads as "", non-sequence labels read as an empty array, and visibility is read only when
   * there are exactly four elements. Example: ["gender", "", [...]] reads as visible.
   */
  def getFactors : Array[Factor] = {
    // stored layout: name, data type, labels, and an optional visibility flag
    def toFactorDescriptor(seq: Seq[Any]) : Factor = {
      if (seq.length < 3)
        throw new IllegalStateException(seq.toString)
      seq.head match {
        case name: String =>
          val dt = seq(1) match {
            case s: String => s
            case _ => ""
          }
          val labArray = seq(2) match {
            case s: Seq[_] => s.asInstanceOf[Seq[String]].toArray
            case _ => new Array[String](0)
          }
          // A fourth element that is not a Boolean throws. Entries with more than four elements
          // are treated as visible, and their extra elements are ignored.
          val vis = if (seq.length == 4) {
            seq(3) match {
              case b: Boolean => b
              case _ => throw new IllegalStateException()
            }
          } else true
          (name, dt, labArray, vis)
        case _ => throw new IllegalStateException(seq.head.toString)
      }
    }

    def anyToFactorDescriptor(a: Any) : Factor = {
      a match {
        case seq: Seq[Any] => toFactorDescriptor(seq)
        case _ => throw new IllegalStateException(a.toString)
      }
    }

    retrieveAny(FACTORS) match {
      case Some(s : Seq[_]) => s.map(x => anyToFactorDescriptor(x)).toArray
      case Some(other) => throw new IllegalStateException(other.toString)
      case None => Array.empty[Factor]
    }
  }

  /**
   * Gender is re-added to non-external sample types even if the caller left it out. Labels are
   * stored as a Seq so that getFactors can match them as Seq.
   */
  def setFactors(factors: Array[Factor]) : Unit = {
    val preNorm = if(isExternal) factors else restoreGender(factors)

    setAny(FACTORS, preNorm.map(t => Seq(t._1, t._2, t._3.toSeq, t._4)).toSeq)
  }

  private def restoreGender(orig: Array[Factor]) : Array[Factor] = {
    if(orig.exists(_._1 == Sample.GENDER))
      orig
    else
      orig :+ Tuple4[String, String, Array[String], Boolean](Sample.GENDER, "", Array(Sample.UNSPECIFIED, Sample.MALE, Sample.FEMALE), true)
  }

  /**
   * Only the exact stored string "t" counts as external; absent or any other value is false.
   */
  def isExternal : Boolean = {
    retrieveString(EXTERNAL) match {
      case "t" => true
      case _ => false
    }
  }

  def setExternal(v : Boolean) : Unit = setString(EXTERNAL, if(v) "t" else "f")

  /**
   * Merges the older name-to-symbols format with the newer format. When a panel name appears in
   * both, the PANELS_V2 entry wins because it is on the right of ++.
   */
  def getPanels : ju.Map[String, GenePanelDbData] = {
    val v1_ret: Map[String, GenePanelDbData] =
      retrieveAny(SampleType.PANELS_V1) match {
        case Some(m: Map[_,_]) =>
          val asm = m.asInstanceOf[Map[String, Seq[String]]]
          asm.transform((panel_name, symbols) => GenePanelDbData(panel_name, symbols))
        case Some(other) => throw new IllegalStateException(other.toString)
        case None        => Map()
      }

    val v2_ret: Map[String, GenePanelDbData] =
      retrieveAny(SampleType.PANELS_V2) match {
        case Some(m: Map[_,_]) =>
          val asm = m.asInstanceOf[Map[String, Any]]
          asm.transform((panel_name, panel_data) => GenePanelDbData(panel_name, IData(panel_data)))
        case Some(other) => throw new IllegalStateException(other.toString)
        case None        => Map()
      }

    // The result is a Java view of an immutable Scala map.
    JavaConversions.mapAsJavaMap(v1_ret ++ v2_ret)
  }

  /**
   * After this call only the PANELS_V2 key holds panels, so getPanels builds every panel from the
   * newer format.
   */
  def setPanels(panels : ju.Map[String, GenePanelDbData]) : Unit = {
    // remove all v1 panels
    remove(SampleType.PANELS_V1)

    setAny(SampleType.PANELS_V2, JavaConversions.mapAsScalaMap(panels).toMap.transform((panel_name, dbdata) => dbdata.toIData()))
  }

  /**
   * The stored map's first entry gives the name and its guideline list. setGuidelineVariants
   * always writes a map with a single entry.
   */
  def getGuidelineVariants : Option[(String, Seq[String])] = {
    retrieveAny(GUIDELINE_VARIANTS) match {
      case Some(m: Map[_, _]) => Some(m.asInstanceOf[Map[String, Seq[String]]].head)
      case Some(other) => throw new IllegalStateException(
        s"unexpected guideline variants format found in server: ${other.toString}")
      case None        => None
    }
  }

  def setGuidelineVariants(name: String, guidelines: Seq[String]): Unit = {
    remove(SampleType.GUIDELINE_VARIANTS)
    val toset = Map(name -> guidelines)
    setAny(SampleType.GUIDELINE_VARIANTS, toset)
  }

  def deleteGuidelineVariants() : Unit = {
    remove(SampleType.GUIDELINE_VARIANTS)
  }

  def getSNVProcessingOptions : Array[String] = retrieveArray(SNV_PROCESSING_OPTIONS).getOrElse(Array.empty[String])

  def setSNVProcessingOptions(values : Array[String]) : Unit = setSequence(SNV_PROCESSING_OPTIONS, values)

  /**
   * SNV support needs organism, build and an SNV data type. hasSv and hasArray follow the same
   * pattern with their own fields.
   */
  def hasSnv : Boolean = (organismAndBuildDefined && !stringEmpty(getSNVDataType))

  def getSNVDataType : String = retrieveString(SampleType.SNV_DATA_TYPE)

  def setSNVDataType(value : String) : Unit = setString(SampleType.SNV_DATA_TYPE, value)

  def hasSv : Boolean = (organismAndBuildDefined && !stringEmpty(getSvDataType))

  def getSvDataType : String = retrieveString(SampleType.SV_DATA_TYPE)

  def setSvDataType(value : String) : Unit = setString(SampleType.SV_DATA_TYPE, value)

  /**
   * Both manufacturer and platform must be non-empty for an array.
   */
  def hasArray : Boolean = organismAndBuildDefined && List(MANUFACTURER, PLATFORM).forall(s => !stringEmpty(retrieveString(s)))

  def organismAndBuildDefined : Boolean = (!stringEmpty(getOrganism) && !stringEmpty(getBuild))

  def getOrganism : String = retrieveString(ORG)

  def setOrganism(value : String) : Unit = setString(ORG, value)

  def getBuild : String = retrieveString(BUILD)

  def setBuild(value : String) : Unit = setString(BUILD, value)

  /**
   * Treats null and "" alike, which covers values that were never stored.
   */
  private def stringEmpty(s : String) : Boolean = ((s == null) || s.isEmpty)

  /**
   * Validates before saving. Example: a sample type named X with no build throws "Sample Type X
   * has undefined Build", with two spaces because the message begins with one.
   */
  override def persist(): Unit = {
    val incomplete = incompleteMessage()

    if (incomplete.isEmpty)
      super.persist()
    else
      throw new CompletionException(s"Sample Type $name $incomplete")
  }

  /**
   * Returns "" when the entity can be saved. The checks run in order: organism and build first,
   * and if both are missing the message names Build. External types skip the data-type checks, and
   * the array check applies only when the generic data type is set.
   */
  private def incompleteMessage(): String = {
    val absentOrgBuild = List(ORG, BUILD).filter(s => stringEmpty(retrieveString(s)))

    if (absentOrgBuild.nonEmpty) {
      " has undefined " + (if (absentOrgBuild.contains(BUILD)) "Build" else "Organism")
    }
    else if (isExternal) {
      ""
    }
    else if (stringEmpty(getDataType) && stringEmpty(getSNVDataType) && stringEmpty(getSvDataType)) {
      " does not contain any data type"
    }
    else if (!stringEmpty(getDataType) && List(MANUFACTURER, PLATFORM).exists(s => stringEmpty(retrieveString(s)))) {
      " does not have Array Type"
    }
    else {
      ""
    }
  }

  def getDataType : String = retrieveString(DATA_TYPE)

  def setDataType(value : String) : Unit = setString(DATA_TYPE, value)

  /**
   * Shows only the core fields; a missing value shows as whatever retrieveString returns for it.
   */
  override def toString(): String = {
    val fields =
      List(ORG, BUILD, DATA_TYPE, MANUFACTURER, PLATFORM, PROCESSING_SETTINGS).
        map(s => s + " -> " + retrieveString(s)).mkString(", ")

    s"$name: $fields"
  }

  private def arrayNotEmpty(seq : Array[_]) = ((seq != null) && (seq.length > 0))
  private def mapNotEmpty(m : Map[String, String]) = ((m != null) && m.nonEmpty)

  /**
   * An unset test type reads as "".
   */
  def getTestType: String = retrieveString(SampleType.TEST_TYPE, "")
  def setTestType(value: String) = setString(SampleType.TEST_TYPE, value)
  def shouldRunHrd: Boolean = retrieveBoolean(SampleType.RUN_HRD)
  def setRunHrd(value: Boolean) = setBoolean(SampleType.RUN_HRD, value)
}

object SampleType {

  /**
   * Name, data type, value labels and visibility, in that order; this matches the stored
   * four-element layout.
   */
  type Factor = (String, String, Array[String], Boolean)

  /**
   * Compares labels element by element because == on Arrays checks identity. Label order therefore
   * matters.
   */
  def factorsEqual(t1 : Factor, t2 : Factor) : Boolean = {
    ((t1._1 == t2._1) && (t1._2 == t2._2) && (t1._3.length == t2._3.length) && t1._3.indices.forall(i => t1._3(i) == t2._3(i)) && (t1._4 == t2._4))
  }

  val CL_TYPE_BENIGN = "Benign"
  val CL_TYPE_PATHOGENIC = "Pathogenic"
  val CL_TYPE_UNSPECIFIED = "Unspecified"

  val ENTITY_TYPE = "sample_type"

  val DESCRIPTION = "description"
  val ORG = "organism"
  val BUILD = "build"
  val DATA_TYPE = "data_type"

  val MANUFACTURER = "manufacturer"
  val PLATFORM = "platform"

  val PROCESSING_SETTINGS = "proc_settings"
  val SNV_PROCESSING_SETTINGS = "snv_proc_settings"

  val FACTORS = "factors"

  val PANELS_V1 = "gene_panels"
  val PANELS_V2 = "gene_panels_v2"

  val GUIDELINE_VARIANTS = "guideline_variants"

  val DEFAULT_REPORT_OPTIONS = "default_report_options"
  val WORD_REPORT_TEMPLATES = "word_report_templates"
  val TAGS = "tags"
  val FILE = "file"
  val DISPLAY_NAME = "display_name"

  val DEFAULT_DISPLAY_SETTINGS = "default_display_options"
  val PREDEFINED_COMMENTS = "predefined_comments"

  val WORKFLOW_STAGES = "workflow_stages"

  val EVENT_CLASSIFICATIONS = "event_classifications"

  val PROCESSING_OPTIONS = "proc_options"

  val SNV_PROCESSING_OPTIONS = "snv_proc_options"

  val CLASSIFICATION_RULES = "classification_rules"
  val SELECTED_CLASSIFICATION_RULE = "selected_classification_rule"
  val CLASSIFY_ON_EDIT = "classify_on_edit"

  val EXTERNAL = "is_external_sample_type"
  val EXTERNAL_DATATYPE = "external_datatype"
  val INCLUDE_CHRM = "include_chrM"
  val SAMPLE_CLASS = "sample_class"

  val SNV_DATA_TYPE = "snv_data_type"
  val SV_DATA_TYPE = "sv_data_type"

  private val TASK_QUEUE = "task_queue"

  val QC_WARN_THRESHOLD = "qc_warn_threshold"
  val QC_FAIL_THRESHOLD = "qc_fail_threshold"

  val SNP_QC_WARN_THRESHOLD = "snp_qc_warn_threshold"
  val SNP_QC_FAIL_THRESHOLD = "snp_qc_fail_threshold"

  val BAM_NONUSABLE_QC_WARN_THRESHOLD = "bam_nonusable_qc_warn_threshold"
  val BAM_NONUSABLE_QC_FAIL_THRESHOLD = "bam_nonusable_qc_fail_threshold"

  val BAM_INVALID_QC_WARN_THRESHOLD = "bam_invalid_qc_warn_threshold"
  val BAM_INVALID_QC_FAIL_THRESHOLD = "bam_invalid_qc_fail_threshold"

  val BAM_MAPQ_QC_WARN_THRESHOLD = "bam_mapq_qc_warn_threshold"
  val BAM_MAPQ_QC_FAIL_THRESHOLD = "bam_mapq_qc_fail_threshold"

  val BAM_BASEQ_QC_WARN_THRESHOLD = "bam_baseq_qc_warn_threshold"
  val BAM_BASEQ_QC_FAIL_THRESHOLD = "bam_baseq_qc_fail_threshold"

  val TEST_TYPE = "test_type"
  val RUN_HRD = "run_hrd"

  /**
   * Each call builds a new instance on the system data store. For a name with no stored entity,
   * the constructor writes default factors.
   */
  def getByName(name : String) : SampleType = {
    new SampleType(NexusUser.user.systemStore().systemData, name)
  }

  def listNames(systemSubDataStore : DataStore) : Array[String] = {
    systemSubDataStore.keys(ENTITY_TYPE).toArray
  }

  /**
   * Returns names of sample types whose stored value at the path values/build equals genomeBuild,
   * as matched by retrieveHavingValues.
   */
  def listNamesForBuild(systemSubDataStore : DataStore, genomeBuild : String) : Array[String] = {
    val before_path = LPath(ENTITY_TYPE)
    val after_path_value_map = Map(LPath.toPath(LPath("values", BUILD)) -> genomeBuild)

    val sampletype_data_by_name = systemSubDataStore.retrieveHavingValues(before_path, after_path_value_map)

    sampletype_data_by_name.keys.toArray
  }

}

/**
 * The reportId is not passed to RuntimeException, so the exception carries no message.
 */
class MissingReportException(reportId : String) extends RuntimeException

/**
 * Read-only lookups over factor tuples by name. When names repeat, the first match wins.
 */
class FactorDescriptionReadAccess(val tupleArray : Array[(String, String, Array[String], Boolean)]) {

  def hasFactor(factorName : String) : Boolean = {
    tupleArray.exists(t => t._1 == factorName)
  }

  def getFactorType(factorName : String) : Option[String] = {
    tupleArray.find(_._1 == factorName).map(_._2)
  }

  def getFactorValues(factorName : String) : Array[String] = {
    // Returns a clone, so callers cannot change the wrapped labels; an unknown factor gives an
    // empty array.
    tupleArray.find(_._1 == factorName).map(_._3.clone()).getOrElse(Array.empty[String])
  }
}
