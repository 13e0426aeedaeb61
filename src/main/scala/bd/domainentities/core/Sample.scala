/*
 * Models a stored sample record: it reads the record from a DataStore into volatile cached fields
 * (factors, phenotype expressivities, attributes, sample type and lock metadata), and it writes
 * changes back through data while replacing those caches in step. Most write methods call
 * testStaging, so they need the sample to be staged first. transactSample stages the sample, runs
 * a Callable, then unstages it and rolls back if the call failed. The class also resets analysis
 * data and stores guideline variants, audit notes and gene panels. It can duplicate a sample under
 * a new "Copy" name, and it records the region lists in use when the sample is locked, which
 * regionListStateHtmlView renders as HTML.
 */
package bd.domainentities.core

import legacy.bd.cgh.model.Gender
import bd.dbentities.io._

import bd.dbentities.core._
import java.util.concurrent.Callable
import legacy.bd.util.CompletionException
import bd.dbentities.query.QueryClient
import scala.util.Try
import scala.util.Failure
import scala.util.Success
import scala.collection.JavaConversions._
import bd.collections.tbl.TblBuilder
import bd.collections.tbl.Tuple
import bd.dbentities.DomainConstants
import bd.collections.tbl.Tbl
import bd.domainentities.newregions.RegionList

object Sample {
  /**
   * Used both as the entity type and as the first path segment when createDuplicate writes a new
   * sample record.
   */
  def ENTITY = "sample"
  def FACTORS = "factors"
  def ATTRIBUTES = StagableEntity.ATTRIBUTES

  def PHENOTYPE_EXPRESSIVITIES = "phenotype_expressivities"

  def AUDIT_LOG = "audit_log"
  def GUIDELINE_VARIANTS = "guideline_variants"

  /**
   * Keys inside the factors map; gender and controlGender parse GENDER and CONTROL_GENDER, and
   * getDisplayName reads DISPLAY_NAME from the same map.
   */
  def GENDER = "Gender"
  def NOTES = "Notes"
  def SAMPLE_INTERPRETATION = "Sample Interpretation"
  def REFERENCES = "References"
  def ISCN = "ISCN"
  def WORD_REPORT_FILE_NAME = "Word Report File Name"
  def PHENOTYPES = "Phenotypes"
  def CANCER_WHO = "Cancer Types (WHO)"
  def CANCER_ONCOTREE = "Cancer Types (OncoTree)"

  def CONTROL_GENDER = "Control Gender"
  def MALE = "Male"
  def FEMALE = "Female"
  def UNSPECIFIED = "Unspecified"

  def SAMPLE_TYPE = "sample_type"

  def VERSION = "Version"
  def DISPLAY_NAME = DomainConstants.SAMPLE_DISPLAY_NAME
  def LOCKED_BY = StagableEntity.LOCKED_BY
  def LOCKED = "Locked"

  /**
   * Top-level keys that updateFromStore reads only for a locked sample and that
   * performDuringUnlocking removes again.
   */
  def LOCKED_HPO_RELEASE = "locked_hpo_release"
  def LOCKED_CLIENT_VERSION = "locked_client_version"
  def LOCKED_SERVER_VERSION = "locked_server_version"

  /**
   * Key under which saveRegionsForLocking stores the tree of used regions; updateFromStore reads
   * it back into regionListState when the sample is locked.
   */
  val REGION_TRACK_HISTORY = "region_track_history"

  val PRCT_AOH_TRHESHOLD = 6

  /**
   * resetFactors maps each of these to null, and the filter in updateFactors then drops them from
   * the stored factors.
   */
  val FACTORS_TO_RESET = Set(ISCN, NOTES, SAMPLE_INTERPRETATION)

  /**
   * Throws CompletionException when no record is stored under the sample's path.
   */
  def loadSample(dataStore: DataStore, sampleName: String): Sample = {
    val sample = new Sample(dataStore, sampleName)
    updateFromStore(sample, dataStore)

    sample
  }

  /**
   * Reads the whole record once, normalizes it into plain Scala maps and copies each section into
   * the sample's caches. A section that is missing or has another shape becomes an empty map or an
   * empty string.
   */
  def updateFromStore(sample: Sample, dataStore: DataStore): Unit = {
    val allSampleData = dataStore(sample.samplePath)
    // if data is empty, then this data doesn't exist
    if (IData.empty == allSampleData) {
      throw new CompletionException("Sample " + sample.name + " doesn't exist, please refresh and try again.");
    }

    IData.normalize(allSampleData) match {
      case iData: Map[String, Any] ⇒ {
        sample.factorMap = iData.get(FACTORS).getOrElse(Map.empty) match {
          case value: Map[String, String] ⇒ value
          case _ ⇒ Map.empty
        }

        sample.phenotypeExpressivities = iData.get(PHENOTYPE_EXPRESSIVITIES).getOrElse(Map.empty) match {
          case value: Map[String, Int] ⇒ value
          case _ ⇒ Map.empty
        }

        sample.attributes = iData.get(ATTRIBUTES).getOrElse(Map.empty) match {
          case value: Map[String, String] ⇒ value
          case _ ⇒ Map.empty
        }

        sample.sampleTypeName = iData.get(SAMPLE_TYPE).getOrElse("") match {
          case value: String ⇒ value
          case _ ⇒ ""
        }

        // The lock fields and region history are read only while locked; otherwise the sample
        // keeps its previous values for them.
        if (sample.isLocked) {
          sample.regionListState = sample.data.retrieve(REGION_TRACK_HISTORY)

          sample.lockedPhenotypeOntologyRelease = iData.getOrElse(LOCKED_HPO_RELEASE, "").toString()
          sample.lockedClientVersion = iData.getOrElse(LOCKED_CLIENT_VERSION, "").toString()
          sample.lockedServerVersion = iData.getOrElse(LOCKED_SERVER_VERSION, "").toString()
        }

        // A missing DNA section yields an empty map, so dnaData is still populated.
        iData.getOrElse(DNASampleData.DNA_DATA_PATH, Map.empty) match {
          case data: Map[String, Any] ⇒ sample.dnaData.populate(Some(data))
        }
      }
    }
  }

  def stageSample(sample: Sample, user: String, host: String): Unit = {
    sample.stage(user, host)
  }

  def unStageSample(sample: Sample, rollback: Boolean): Unit = {
    sample.unStage(rollback)
  }

  /**
   * Returns Success with the callable's result, or Failure with any Throwable raised by staging or
   * by the call. unStage runs only if staging succeeded, with rollback set to !success. If the
   * callable throws, success stays false and unStageSample(sample, true) rolls back; if
   * stageSample itself throws, nothing is unstaged. An exception thrown by unStage inside finally
   * propagates out instead of the Try.
   */
  def transactSample[R](sample: Sample, callable: Callable[R], user: String, host: String): Try[R] = {
    var success: Boolean = false
    var staged: Boolean = false
    try {
      stageSample(sample, user, host)
      staged = true
      val result = callable.call()
      success = true
      Success(result)
    } catch {
      case x: Throwable ⇒ Failure(x)
    } finally {
      if (staged) {
        unStageSample(sample, !success)
      }
    }
  }

  /**
   * RuntimeExceptions are rethrown unchanged; any other Throwable is wrapped in a
   * RuntimeException.
   */
  def transactSampleWithThrowRuntime[R](sample: Sample, callable: Callable[R], user: String, host: String): R = {
    transactSample(sample, callable, user, host) match {
      case Success(r) ⇒ r
      case Failure(e: RuntimeException) ⇒ throw e
      case Failure(e: Throwable) ⇒ throw new RuntimeException(e)
    }
  }

  /**
   * Stages as the current NexusUser name and host address.
   */
  def transactSampleWithThrowRuntime[R](sample: Sample, callable: Callable[R]): R = {
    transactSampleWithThrowRuntime(sample, callable, NexusUser.user.name, NexusUser.hostAddress)
  }
}

/**
 * @note Concurrency: Access to factorMap must be safe without synchronization.
 * This can be achieved in two ways:
 * - synchronizing on this object for both reading and modifying factorMap
 * - replacing factorMap only with the help of atomically settable reference and never modifying factorMap in place.
 */
class Sample(protected val dataStore: DataStore, name: String)
  extends BdJsonEntityWithFileAccess(dataStore, Sample.ENTITY, Some(name))
  with StagableEntity {

  def samplePath: LPath = path

  /**
   * Not under review when the stage is null, empty, "Undefined" or NOT_REVIEWED;
   * markAlreadyProcessed sets the last of these.
   */
  def isUnderReview: Boolean = {
    val workflowStage = dnaData.getWorkflowStage
    workflowStage != null && workflowStage != "" && workflowStage != "Undefined" && workflowStage != WorkflowStage.NOT_REVIEWED
  }

  override val entityType: String = Sample.ENTITY

  /**
   * setPathIfNotExists keeps any type already stored, so the assert fails if a different type was
   * there before.
   */
  def create(sampleType: String): Unit = {
    data.setPathIfNotExists(Sample.SAMPLE_TYPE, sampleType)
    sampleTypeName = data.getString(Sample.SAMPLE_TYPE).getOrElse("")
    assert(sampleType == sampleTypeName)
  }

  @volatile
  private var sampleTypeName: String = ""
  /**
   * Lazily loads the cached type the first time it is empty; an empty stored value is read again
   * on every call.
   */
  def sampleType: String = {
    if (sampleTypeName.isEmpty) {
      sampleTypeName = data.getString(Sample.SAMPLE_TYPE).getOrElse("")
    }
    sampleTypeName
  }
  /**
   * Needs staging and a non-empty type, and re-reads the stored value so the cache matches what
   * was written.
   */
  def updateSampleType(sampleType: String): Unit = {
    testStaging
    assert(sampleType.length > 0)
    data.update(Sample.SAMPLE_TYPE, sampleType)
    sampleTypeName = data.getString(Sample.SAMPLE_TYPE).getOrElse("")
    assert(sampleType == sampleTypeName)
  }

  /**
   * Immutable map that is only ever replaced whole, following the concurrency note on the class.
   */
  @volatile
  private var factorMap: Map[String, String] = Map()
  @volatile
  private var phenotypeExpressivities: Map[String, Int] = Map()
  @volatile
  private var lockedPhenotypeOntologyRelease: String = ""
  @volatile
  private var lockedClientVersion: String = ""
  @volatile
  private var lockedServerVersion: String = ""
  @volatile
  private var regionListState: IData = IData.empty

  /**
   * Only factors and expressivities are reloaded here; attributes, the sample type and the lock
   * fields keep their cached values.
   */
  override def refresh(): Unit = {
    super[StagableEntity].refresh()
    loadFactors
    loadPhenotypeExpressivities
  }

  /**
   * Caches are reloaded only when restaging succeeded.
   */
  override def reStage(user: String): Boolean = {
    val success = super[StagableEntity].reStage(user)
    if (success) {
      loadFactors
      loadPhenotypeExpressivities
    }
    success
  }

  def resetAll(): Unit = {
    resetSample(true, true, true, true)
  }

  def resetCnAndSv(): Unit = {
    resetSample(true, true, false, true)
  }

  /**
   * Circos annotation data is deleted only when all four flags are true. If any flag is true, the
   * method clears guideline variants, the audit log and the resettable factors, then resets the
   * chosen modalities. With all four flags false it does nothing. The calls on the sample itself
   * need staging.
   */
  def resetSample(probes: Boolean, arrayAnalysis: Boolean, seqVar: Boolean, sv: Boolean): Unit = {
    if (probes && arrayAnalysis && seqVar && sv) {
      dnaData.deleteCircosAnnotationData()
    }

    if (probes || arrayAnalysis || seqVar || sv) {
      deleteGuidelineVariants()
      deleteSampleAudit()
      resetFactors()
      dnaData.resetModalities(probes, arrayAnalysis, seqVar, sv)
    }
  }

  def loadPhenotypeExpressivities(): Unit = {
    // The stored value may come back as a bare map, as Some(map) or as None. None gives an empty
    // map, and any other shape throws.
    phenotypeExpressivities = data(Sample.PHENOTYPE_EXPRESSIVITIES).get() match {
      case value: Map[String, Int] ⇒ value
      case Some(value: Map[String, Int]) ⇒ value
      case value: None.type => Map()
      case _ ⇒ throw new RuntimeException("Failed to load map for path " + path)
    }
  }

  def storePhenotypeExpressivity(ex: scala.collection.mutable.Map[String, Integer]): Unit = {
    storePhenotypeExpressivity(ex.toMap)
  }

  /**
   * Writes the Java Integer values and then caches them as Scala Ints.
   */
  def storePhenotypeExpressivity(ex: Map[String, Integer]): Unit = {
    testStaging
    data.update(Sample.PHENOTYPE_EXPRESSIVITIES, IData(ex))
    phenotypeExpressivities = ex.transform((s, v) => v.toInt)
  }

  /**
   * Ids with no stored value default to expressivity 1.
   */
  def getPhenotypeExpressivity(id: String): Int = phenotypeExpressivities.get(id) match {
    case Some(x) => x
    case None    => 1
  }

  /**
   * Only the first key under GUIDELINE_VARIANTS is used, and storeGuidelineVariants removes the
   * old entry before storing, so at most one guideline table is kept. A non-table value gives
   * None.
   */
  def getGuidelineVariants: Option[GuidelineVariantsDbData] = {
    data.keys(Sample.GUIDELINE_VARIANTS).headOption match {
      case Some(guidelineName: String) ⇒ {
        data.retrieve(LPath(Sample.GUIDELINE_VARIANTS, guidelineName)).get match {
          case Some(tbl: Tbl) ⇒ Some(GuidelineVariantsDbData(guidelineName, tbl))
          case _ ⇒ None
        }
      }
      case None ⇒ None
    }
  }

  /**
   * Each row is stored as a (guideline, detection byte) tuple in a table keyed by the guideline
   * set's name.
   */
  def storeGuidelineVariants(name: String, guidelineTableData: Seq[GuidelineVariantDbRow]): Unit = {
    testStaging

    data.remove(Sample.GUIDELINE_VARIANTS)

    val header = GuidelineVariantsDbData.tblHeader
    val b = new TblBuilder(header)
    for (g ← guidelineTableData) {
      b.add(Tuple.fromProduct((g.guideline, GuidelineVariantDbRow.toByte(g.detection))))
    }
    data.store(LPath(Sample.GUIDELINE_VARIANTS, name), IData(b.extract))
  }

  def deleteGuidelineVariants(): Unit = {
    testStaging

    data.remove(Sample.GUIDELINE_VARIANTS)
  }

  /**
   * Returns an empty array when the stored log is missing or is not a sequence of maps.
   */
  def retrieveGuidelineAuditLog(): Array[Note] = {
    IData.normalize(data.retrieve(LPath(Sample.AUDIT_LOG, Sample.GUIDELINE_VARIANTS))) match {
      case seq: collection.Seq[Map[String, String]] ⇒
        seq.map(Note.fromMap)
          .toArray
      case _ ⇒ Array.empty
    }
  }

  def storeGuidelineAuditLog(notes: Array[Note]): Unit = {
    testStaging
    data.store(LPath(Sample.AUDIT_LOG, Sample.GUIDELINE_VARIANTS), IData(notes.map(Note.toMap).toSeq))
  }

  /**
   * Removes the whole audit log, including the guideline notes stored under it.
   */
  def deleteSampleAudit(): Unit = {
    testStaging
    data.remove(Sample.AUDIT_LOG)
  }

  def loadGenePanel(panelType: String): GenePanelDbData = {
    GenePanelDbData(data.subDataStore(panelType));
  }

  def storeGenePanel(panelType: String, panelData: GenePanelDbData): Unit = {
    testStaging

    GenePanelDbData.save(panelData, data.subDataStore(panelType))
  }

  def deleteGenePanel(panelType: String): Unit = {
    testStaging

    data.remove(panelType)
  }

  def loadFactors(): Unit = {
    factorMap = loadMap(Sample.FACTORS)
  }

  /**
   * Converted to a java.util.Set through the JavaConversions implicits.
   */
  def factorNames: java.util.Set[String] = factorMap.keySet

  def resetFactors(): Unit = {
    testStaging

    val removeEntries = Sample.FACTORS_TO_RESET.map(_ -> null).toMap
    updateFactors(removeEntries)
  }

  /**
   * Uses the literal "Gender", which equals Sample.GENDER; a missing factor is passed to
   * Gender.gender as "".
   */
  def isMale: Boolean = {
    Gender.Male == Gender.gender(factorMap.getOrElse("Gender", ""))
  }

  def isFemale: Boolean = {
    Gender.Female == Gender.gender(factorMap.getOrElse("Gender", ""))
  }

  def updateFactors(elems: scala.collection.mutable.Map[String, String]): Unit = {
    testStaging
    updateFactors(elems.toMap)
  }

  /**
   * New values override old ones, and null or empty values remove the key. For example,
   * {Gender->Male, Notes->x} merged with {Notes->"", ISCN->y} gives {Gender->Male, ISCN->y}. The
   * whole map is written before the cache is replaced.
   */
  def updateFactors(elems: Map[String, String]): Unit = {
    testStaging

    val oldAndNewItems = factorMap ++ elems
    // remove empty values
    val updated = oldAndNewItems.filter(e ⇒ e._2 != null && !e._2.isEmpty)
    data.update(Sample.FACTORS, IData(updated))
    factorMap = updated
  }

  def factorValue(name: String): String = factorMap.get(name).getOrElse("")

  def attributeValue(name: String): Option[String] = attributes.get(name)

  def attributeNames = attributes.keySet

  def allAttributes = attributes

  /**
   * Falls back to the entity name when the display-name factor is empty.
   */
  def getDisplayName: String = {
    val n = factorValue(Sample.DISPLAY_NAME)
    if (n == null || n.length() == 0) {
      name
    } else {
      n
    }
  }

  /**
   * Option turns a null result from Gender.gender into None.
   */
  private def genderFactorValue(factorName: String): Option[Gender] = Option(Gender.gender(this.factorValue(factorName)))
  def gender: Option[Gender] = genderFactorValue(Sample.GENDER)
  def controlGender: Option[Gender] = genderFactorValue(Sample.CONTROL_GENDER)

  /**
   * Shares this sample's data, and forwards setModified so that DNA changes mark the sample itself
   * as modified.
   */
  lazy val dnaData: DNASampleData = new DNASampleData(data) {
    override val entityType = DNASampleData.DNA_DATA_PATH

    override def setModified() = Sample.this.setModified()
  }

  /**
   * dnaData is switched to the same staged data as the sample, so its writes go to the staged
   * store as well.
   */
  override def turnToStaged(stageDataStore: DataStore): Unit = {
    super[StagableEntity].turnToStaged(stageDataStore)
    dnaData.turnToStaged(data)
  }

  override def turnToUnStaged: Unit = {
    super[StagableEntity].turnToUnStaged
    dnaData.turnToUnStaged
  }

  def getVersion(): Int = {
    cachedVersion
  }

  /**
   * Records processing end time and status and sets the workflow stage to NOT_REVIEWED, so
   * isUnderReview becomes false.
   */
  def markAlreadyProcessed(): Unit = {
    dnaData.updateAttributes(
      Map(
        DNASampleData.STATUS -> DNASampleData.PROCESSED,
        DNASampleData.PROC_END_TIME -> serverDateString,
        DNASampleData.PROC_END_TIMESTAMP -> serverTimeStamp.toString,
        DNASampleData.ONCE_PROCESSED -> DNASampleData.YES,
        DNASampleData.STATUS_MSG -> ""
      )
    )
    dnaData.setWorkflowStage(WorkflowStage.NOT_REVIEWED);
  }

  /**
   * createDuplicate sets this attribute on every copy, pointing back to the original sample's
   * name.
   */
  def isDuplicate(): Boolean = attributes.get(DomainConstants.SAMPLE_DUPLICATE_OF).isDefined

  def isSvProcessed(): Boolean = {
    dnaData.svData.isSvProcessed
  }

  @throws(classOf[UserInputException])
  def createDuplicate(sampleType: String, factorNames: Array[String], organism: String, build: String, dataType: String, platform: String, manufacturer: String, newUser: String, queryClient: QueryClient): String = {
    // Builds a new record from the current data: the given type, only the listed factors, an
    // attribute naming this sample as the original, and DNA data prepared by getDataForDuplicate.
    // The record is written straight to dataStore under ENTITY, without staging.
    assert(newUser != null && !newUser.isEmpty)
    assert(sampleType != null && !sampleType.isEmpty)
    assert(organism != null && !organism.isEmpty)
    assert(build != null && !build.isEmpty)

    val (factorMap, dnaDataMap) = data.get match {
      case Some(iData: Map[String, AnyRef]) =>
        val factorMap = iData.get(Sample.FACTORS).getOrElse(Map.empty) match {
          case m: Map[String, AnyRef] => m
          case _ => Map.empty
        }
        val dnaDataMap = iData.getOrElse(DNASampleData.DNA_DATA_PATH, Map.empty) match {
          case m: Map[String, Any] => DNASampleData.getDataForDuplicate(m, name, organism, build, dataType, platform, manufacturer, newUser, serverDateString, serverTimeStamp.toString)
          case _ => Unit
        }
        (factorMap, dnaDataMap)
      case other => throw new RuntimeException(s"Expected Map but found ${other}")
    }

    val attributeMap = Map(DomainConstants.SAMPLE_DUPLICATE_OF -> name)

    val newIData = IData(
      Map(
        Sample.SAMPLE_TYPE -> sampleType,
        Sample.FACTORS -> factorMap.filterKeys { k => factorNames.contains(k) },
        Sample.ATTRIBUTES -> attributeMap,
        DNASampleData.DNA_DATA_PATH -> dnaDataMap
      )
    );

    // Counts stored names matching "<name> Copy*". With 0 the suffix is " Copy", and with 2
    // existing copies it is " Copy 3".
    val duplicateCount = queryClient.retrieveSampleNames("\"" + name + " Copy*\"").size()
    val copySuffix = if (duplicateCount == 0) " Copy" else " Copy " + (duplicateCount + 1)

    val duplicateSampleName = name + copySuffix

    try {
      // Fails instead of overwriting when the name is taken, and that clash is turned into a
      // UserInputException.
      dataStore.setPathIfNotExists(LPath(Sample.ENTITY, duplicateSampleName), newIData)
    } catch {
      case e: PathExistsException ⇒ throw new UserInputException(s"""Duplicate sample "${duplicateSampleName}" already exists. Try again.""");
    }

    duplicateSampleName
  }

  def saveRegionsForLocking(usedRegions: collection.mutable.Set[String]): Unit = {
    // Looks up the three system region sources for the sample's organism and build, and keeps only
    // the entries whose paths were used.
    val buildPath = Array(dnaData.getOrganism, dnaData.getBuild)

    val backwardsCompatible =
      RegionList.systemData.getMap(
        RegionList.path(RegionList.REGION, buildPath, null)
      );

    val bdiReadOnlyRegions =
      RegionList.systemData.getMap(
        RegionList.path(RegionList.BDI_REGION, buildPath, null)
      );

    val siteRegions =
      RegionList.systemData.getMap(
        RegionList.path(RegionList.CUSTOM_REGION, buildPath, null)
      );

    val usedSet: Set[String] = usedRegions.toSet
    var usedRegionTree: IData = IData.empty
    usedRegionTree = collectUtilizedRegionTree(usedRegionTree, usedSet, IData(backwardsCompatible))
    usedRegionTree = collectUtilizedRegionTree(usedRegionTree, usedSet, IData(bdiReadOnlyRegions))
    usedRegionTree = collectUtilizedRegionTree(usedRegionTree, usedSet, IData(siteRegions))

    data.store(Sample.REGION_TRACK_HISTORY, usedRegionTree)
  }

  /**
   * These lock setters update the cache first and then the store; none of them calls testStaging.
   */
  def storeLockedPhenotypeOntologyRelease(release: String): Unit = {
    lockedPhenotypeOntologyRelease = release
    data.update(Sample.LOCKED_HPO_RELEASE, release)
  }
  def getLockedPhenotypeOntologyRelease = lockedPhenotypeOntologyRelease

  def storeLockedClientVersion(clientVersion: String): Unit = {
    lockedClientVersion = clientVersion
    data.update(Sample.LOCKED_CLIENT_VERSION, lockedClientVersion)
  }
  def getLockedClientVersion = lockedClientVersion

  def storeLockedServerVersion(serverVersion: String): Unit = {
    lockedServerVersion = serverVersion
    data.update(Sample.LOCKED_SERVER_VERSION, lockedServerVersion)
  }
  def getLockedServerVersion = lockedServerVersion

  /**
   * Each used path such as "a/b/c" is split on "/" into an LPath. Paths absent from this source
   * are skipped, and paths that are present are added to the accumulating tree.
   */
  private def collectUtilizedRegionTree(collector: IData, usedRegionPaths: Set[String], allRegionsIDataForBuild: IData): IData = {
    var result = collector
    for (p <- usedRegionPaths) {
      val path = new LPath(p.split("/").toIndexedSeq)
      val vopt = allRegionsIDataForBuild.get(path)
      if (vopt.isDefined) {
        result += ((path, IData(vopt.get)))
      }
    }
    result
  }

  /**
   * Clears every value stored for the lock, both in the store and in the caches.
   */
  override protected def performDuringUnlocking(): Unit = {
    data.remove(Sample.REGION_TRACK_HISTORY)
    regionListState = IData.empty
    data.remove(Sample.LOCKED_HPO_RELEASE)
    dnaData.removeMarkedClassificationSummary()
    lockedPhenotypeOntologyRelease = ""
    data.remove(Sample.LOCKED_CLIENT_VERSION)
    lockedClientVersion = ""
    data.remove(Sample.LOCKED_SERVER_VERSION)
    lockedServerVersion = ""
  }

  /*expected format
  <ul>
  <li>hg19-refgene
  <ul>
   <li id="wrap"><b>modified refgene</b>
     <br><i>Version:</i> Unspecified
     <br><i>Description:</i> detailed
tes
t
info
   </li>
  </ul>
  </li>
  </ul>
  */
  private def createRegionListTree(name: String, content: Map[String, Any]): String = {
    // A node that carries ATTRIBUTES is a leaf, shown with its name, version and description; an
    // empty version shows as Unspecified. Any other node becomes a nested list, and each child is
    // cast to a map and rendered recursively.
    if (content.contains(RegionList.ATTRIBUTES)) {
      val attrs = content.get(RegionList.ATTRIBUTES) match {
        case Some(c) => c.asInstanceOf[Map[String, String]]
        case None    => Map[String, String]()
      }
      val version = attrs.getOrElse(RegionList.VERSION, "")
      val desc = attrs.getOrElse(RegionList.DESCRIPTION, "")
      s"""<li id="wrap"><b>${name}</b><br> <i>Version:</i> ${if (version.isEmpty()) Sample.UNSPECIFIED else version}${if (desc.isEmpty()) " <i>Description:</i> Unspecified" else s"<br><i>Description:</i><br>${desc}"}</li>"""
    } else {
      s"""<li>${name}<ul>${content.map(x => createRegionListTree(x._1, x._2.asInstanceOf[Map[String, Any]])).mkString}</ul></li>"""
    }
  }

  /**
   * Returns an empty string when no region state is loaded or it is not a map. The state is loaded
   * only when locked and cleared on unlock.
   */
  def regionListStateHtmlView(): String = {
    if (regionListState.isDefined()) {
      regionListState.natural match {
        case iData: Map[String, Any] =>
          iData.map(x => createRegionListTree(x._1, x._2.asInstanceOf[Map[String, Any]])).mkString
        case _ => ""
      }
    } else {
      ""
    }
  }

  def hasRegionListState = regionListState.isDefined()

  def hasArrayData() = dnaData.hasArrayData

  def hasSeqVarData() = dnaData.seqvarData.exists

  def hasSvData() = dnaData.svData.exists

}
