/*
 * Tests the system-wide settings kept in the system DataStore of a logged-in user: sample types
 * and their validation, copy-number event classifications, custom file types, CN reference sets,
 * profiles, workflow stages, link labels, stored queries, profile track settings, region
 * selections and usage warnings. Names from unique keep entities apart on the shared server, so
 * each test works on its own keys. Several objects are persisted twice in a row, and the test
 * passes only if the repeat save does not throw.
 */
package bd.domainentities.core

import java.awt.Color
import java.io.File
import java.nio.file.Files
import java.util.UUID

import scala.collection.JavaConverters._
import scala.collection.immutable.TreeMap
import scala.collection.mutable

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import bd.collections.genome.GenomeDataBuilder
import bd.collections.primitive.StringFormat
import bd.collections.tbl.Tuple
import bd.dbentities.core.{ DataStore, IData, LPath }
import bd.domainentities.CustomFileType
import bd.domainentities.TestServer.{ login, message, resource, unique }
import DnaDataTest.text

class SystemSettingsTest {
  /**
   * Logs in again and returns the system store, so each test starts from a fresh default session.
   */
  private def sys(): DataStore = login().systemStore().systemData
  private def file(text: String): File = {
    val f = File.createTempFile("settings-", ".bin"); Files.write(f.toPath, text.getBytes("UTF-8")); f
  }

  @Test def sampleTypes(): Unit = {
    val sd = sys()
    val name = unique("st")
    // An unknown name yields a new type with Gender and DisplayName as its default factors.
    val st = SampleType.getByName(name)
    assertEquals(Seq(Sample.GENDER, Sample.DISPLAY_NAME), st.getFactors.map(_._1).toSeq)
    assertTrue(st.getClassifyOnEdit)
    assertEquals((None, "", false, 0), (st.getTaskQueue, st.getTestType, st.isExternal, st.getEventClassifications.length))
    // Validation reports the first gap in a fixed order: build, then data type, then array type.
    // message reads the failure text, and the pattern allows one or more spaces after the name.
    assertTrue(message(st.persist()).matches(s"Sample Type $name +has undefined Build"))
    st.setOrganism("Human"); st.setBuild("hg19")
    assertTrue(message(st.persist()).matches(s"Sample Type $name +does not contain any data type"))
    st.setDataType("CN")
    assertTrue(message(st.persist()).matches(s"Sample Type $name +does not have Array Type"))
    st.setManufacturer("Agilent"); st.setPlatform("8x60K")

    st.setDescription("d"); st.setProcessingSettings("ps"); st.setTaskQueue("q"); st.setIncludeChrM(true)
    st.setDefaultReportOptions(Map("o" -> "1")); st.setPredefinedComments(Array("c1"))
    st.setWorkflowStages(Array("w1")); st.setEventClassifications(Array(("Benign", Color.BLUE.getRGB.toString, "Benign")))
    st.setFactors(Array(("Tissue", "text", Array("a", "b"), false)))
    st.setPanels(Map("P2" -> GenePanelDbData("P2", Seq("TP53"))).asJava)
    st.setGuidelineVariants("acmg", Seq("v1"))
    st.persist()
    st.persist()
    assertTrue(SampleType.listNames(sd).contains(name))
    assertTrue(SampleType.listNamesForBuild(sd, "hg19").contains(name))
    assertFalse(SampleType.listNamesForBuild(sd, "hg38").contains(name))

    val back = SampleType.getByName(name)
    // hasArray is true here because manufacturer and platform were set before persisting.
    assertEquals(("d", "ps", Some("q"), true, true), (back.getDescription, back.getProcessingSettings, back.getTaskQueue, back.getIncludeChrM, back.hasArray))
    assertEquals(Map("o" -> "1"), back.getDefaultReportOptions)
    assertEquals(Seq("c1", "w1"), back.getPredefinedComments.toSeq ++ back.getWorkflowStages)
    // The color, stored as its RGB string, reads back as Color.BLUE in the model.
    assertEquals(CNEventClassificationModel("Benign", Color.BLUE, "Benign"), back.getEventClassificationModels.head)
    val factors = back.getFactors
    // The factors read back are the given Tissue followed by Gender; DisplayName is not among
    // them.
    assertEquals(Seq("Tissue", Sample.GENDER), factors.map(_._1).toSeq)
    // factorsEqual compares the value arrays by content, so a single differing value makes the
    // tuples unequal.
    assertTrue(SampleType.factorsEqual(("Tissue", "text", Array("a", "b"), false), factors(0)))
    assertFalse(SampleType.factorsEqual(("Tissue", "text", Array("a", "c"), false), factors(0)))
    val access = new FactorDescriptionReadAccess(factors)
    assertEquals((true, Some("text"), Seq("a", "b")), (access.hasFactor("Tissue"), access.getFactorType("Tissue"), access.getFactorValues("Tissue").toSeq))
    assertEquals("TP53", back.getPanels.get("P2").getRow(0).symbol)
    assertEquals(Some("acmg" -> Seq("v1")), back.getGuidelineVariants)
    // Clearing both makes the reads return None; a null task queue counts as clearing it.
    back.deleteGuidelineVariants(); back.setTaskQueue(null)
    assertEquals((None, None), (back.getGuidelineVariants, back.getTaskQueue))

    // an external type keeps its factors as given and needs no data type
    val ext = SampleType.getByName(unique("ext"))
    ext.setExternal(true); ext.setOrganism("Human"); ext.setBuild("hg19")
    ext.setFactors(Array(("Tissue", "", Array(), true)))
    assertEquals(1, ext.getFactors.length)
    ext.persist()

    // panels stored under the old (v1) key are read, and dropped by the next setPanels
    sd.update(LPath(SampleType.ENTITY_TYPE, name, "values", SampleType.PANELS_V1), IData(Map("P1" -> Vector("BRCA1"))))
    val v1 = SampleType.getByName(name)
    assertEquals(Set("P1", "P2"), v1.getPanels.keySet.asScala)
    v1.setPanels(v1.getPanels)
    v1.persist()
    assertEquals(Set("P1", "P2"), SampleType.getByName(name).getPanels.keySet.asScala)
    assertFalse(sd.get(LPath(SampleType.ENTITY_TYPE, name, "values", SampleType.PANELS_V1)).isDefined)

    // report templates
    val id = UUID.randomUUID
    // Storing twice under one id keeps the first file's content, while the reference takes the
    // newer name and tags, as the next assertions show.
    back.storeReportTemplates(Seq(new ReportTemplate(id, "T1", file("docx"), Seq("tag"))))
    back.storeReportTemplates(Seq(new ReportTemplate(id, "T2", file("other"), Seq("tag"))))
    val ref = SampleType.getByName(name).getCachedReportTemplateReferences.head
    assertEquals((id, "T2", Seq("tag")), (ref.id, ref.displayName, ref.tags))
    assertEquals("docx", text(back.streamReportTemplate(id.toString)))
    // The template content is copied into the external type and streams from there.
    ext.copyReportTemplates(back)
    assertEquals("docx", text(SampleType.getByName(ext.name).streamReportTemplate(id.toString)))
    // Saving an empty reference list also makes streaming the id fail with MissingReportException.
    back.saveCachedReportTemplates(Seq.empty)
    assertTrue(back.getCachedReportTemplateReferences.isEmpty)
    assertThrows(classOf[MissingReportException], () => back.streamReportTemplate(id.toString))
  }

  @Test def cnEventClassifications(): Unit = {
    val sd = sys()
    val (n, renamed) = (unique("cls"), unique("cls"))
    new CNEventClassification(sd, n, Color.RED).create()
    // Defined with def, so each use rereads all classifications from the store.
    def all = CNEventClassification.allClassifications(sd).map(m => m.name -> m).toMap
    assertEquals(CNEventClassificationModel(n, Color.RED, ""), all(n))
    // Fresh instances with the same name reach the stored classification. After the rename the old
    // name is gone and the new one is green.
    new CNEventClassification(sd, n, Color.RED).updateColor(Color.GREEN)
    new CNEventClassification(sd, n, Color.GREEN).rename(renamed)
    assertEquals((None, Some(Color.GREEN)), (all.get(n), all.get(renamed).map(_.color)))

    val b = new GenomeDataBuilder(GenomeDataBuilder.header("class", new StringFormat))
    Seq("1" -> "Benign", "1" -> "Pathogenic", "2" -> "Benign").foreach { case (c, v) => b.add(c, Tuple(1, 2, v)) }
    // The summary counts class values across all chromosomes: Benign on 1 and on 2 gives 2, and
    // Pathogenic gives 1.
    val summary = CNEventClassification.calculateSummary(b.extract())
    assertEquals(Map("Benign" -> 2, "Pathogenic" -> 1), CNEventClassification.toClassificationSummary(summary).asScala)
    // Empty data gives an empty summary, while a plain string value is rejected.
    assertTrue(CNEventClassification.toClassificationSummary(IData.empty).isEmpty)
    assertThrows(classOf[RuntimeException], () => CNEventClassification.toClassificationSummary(IData("x")))
  }

  @Test def customFileTypes(): Unit = {
    sys()
    // createFromArray reads this row in column order, and allTypesMatrix later returns the same
    // seven values.
    val row = Array("MyType", "chr", "start", "end", "log2", "", CustomFileType.PROBE)
    assertEquals(None, CustomFileType.createFromArray(row).validate)
    // validate returns None when the type is complete and otherwise one message; a null start
    // column is reported as not defined.
    assertEquals(Some("Start is not defined"), CustomFileType("n", "chr", null, "e", "l", null, "Probe").validate)
    assertEquals(Some("Data Type is not defined"), CustomFileType.createEmpty.validate)
    assertEquals(Some("Structure should be Probe or Segment"), CustomFileType("n", "c", "s", "e", "l", "", "x").validate)
    // A Segment type with a non-empty sixth column is refused as an SNP segment.
    assertEquals(Some("SNP segments not supported"), CustomFileType("n", "c", "s", "e", "l", "b", "Segment").validate)
    val seg = CustomFileType("Seg", "c", "s", "e", "l", "", CustomFileType.SEGMENT)
    // Names clash regardless of case, and the message gives the lowercased name.
    assertEquals("mytype already exists.", message(
      CustomFileType.updateCache(Array(CustomFileType.createFromArray(row), CustomFileType("MYTYPE", "a", "b", "c", "d", "", "Probe")))))

    CustomFileType.updateCache(Array(CustomFileType.createFromArray(row), seg))
    CustomFileType.persist()
    CustomFileType.persist()
    CustomFileType.dataStore.refresh()
    assertEquals(Set("MyType", "Seg"), CustomFileType.typeNames.toSet)
    assertEquals(row.toSeq, CustomFileType.allTypesMatrix().find(_(0) == "MyType").get.toSeq)
    assertEquals("s", CustomFileType.allTypes.find(_.name == "Seg").get.startColumn)
    assertEquals("log2", CustomFileType.getByName("MyType").log2RatioColum)
    // An unknown name throws IllegalArgumentException rather than returning a default.
    assertThrows(classOf[IllegalArgumentException], () => CustomFileType.getByName("missing"))
  }

  @Test def referenceSets(): Unit = {
    val sd = sys()
    val build = unique("build")
    val ref = new BamReference(sd, BamReference.ENTITY_TYPE, build, "ref1")
    import BamReference._, CnRefBase._
    // Attributes left out of the map read back as defaults: whole-genome bin region, Human
    // species, and not inactive.
    ref.create(TreeMap(NAME -> "ref1", BAM_USED -> Vector("a.bam"), MIN_BIN_WIDTH -> 100, AVERAGE_READ_LEN -> 1.5, BIN_GROUP_OVERLAP -> true))
    assertEquals(("ref1", Seq("a.bam"), 100, 1.5, true), (ref.getName, ref.getBamUsed.asScala, ref.getMinBinWidth, ref.getAverageReadLen, ref.getBinGroupOverlap))
    assertEquals(("Entire genome (no masking)", "Human", false), (ref.getBinRegionFile, ref.getSpecies, ref.getInactive))
    var progress = 0
    // The last value the progress callback receives is 100 once the file is stored.
    ref.storeRefFile(file("reference"), p => progress = p)
    assertEquals("reference", text(ref.streamRefFile().get))
    assertEquals(100, progress)

    val loader = new BamReferenceLoader(ENTITY_TYPE)
    assertEquals(Some(100), loader.loadAllRefsHeaders(sd).find(r => r.getName == "ref1").map(_.getMinBinWidth))
    assertEquals(1.5, loader.loadRef(sd, build, "ref1").getAverageReadLen)
    assertFalse(CnRefBase.isRefInactive(sd, ENTITY_TYPE, build, "ref1"))
    ref.updateInactive(true)
    assertTrue(ref.getInactive && CnRefBase.isRefInactive(sd, ENTITY_TYPE, build, "ref1"))
    assertEquals(Seq("ref1"), CnRefBase.getRefKeysForBuild(sd, ENTITY_TYPE, build).toSeq)
    assertTrue(CnRefBase.getAllBuilds(sd, ENTITY_TYPE).contains(build))
    // a reference without attributes stops the header load
    val bare = new BamReference(sd, ENTITY_TYPE, build, "bare")
    bare.storeRefFile(file("x"), _ => ())
    assertThrows(classOf[IllegalStateException], () => loader.loadAllRefsHeaders(sd))
    // Removing the attribute-less reference keeps later header loads, which span all builds, from
    // failing.
    bare.delete()

    new MethCnReference(sd, build, "m1").create(TreeMap(NAME -> "m1", MethCnReference.HEADER_DATA -> Map("k" -> "v")))
    assertTrue(MethCnReference.loadAllRefsHeaders(sd).exists(_.getName == "m1"))
    // The header map given at creation comes back as JSON that parses to the same IData.
    assertEquals(IData(Map("k" -> "v")), IData.parse(MethCnReference.loadRef(sd, build, "m1").getHeaderJson))
  }

  @Test def profiles(): Unit = {
    val sd = sys()
    val build = unique("build")
    val p = new Profile(sd, build, "p1")
    assertFalse(p.has(Modality.CNV, CallType.highGain))
    p.store(Modality.CNV, CallType.highGain, file("ivg"))
    assertTrue(p.has(Modality.CNV, CallType.highGain))
    assertEquals(Seq("p1"), Profile.listProfiles(sd, build).toSeq)
    assertTrue(Profile.listAllBuilds(sd).contains(build))
    val copy = new Profile(sd, build, "p2")
    // Stored data is tracked per modality and call type, and copyStoredDataFrom carries over only
    // what was stored, so AOH stays absent in the copy.
    copy.copyStoredDataFrom(p)
    assertTrue(copy.has(Modality.CNV, CallType.highGain))
    assertFalse(copy.has(Modality.AOH, CallType.aoh))
  }

  @Test def systemSettings(): Unit = {
    val sd = sys()
    val stage = unique("stage")
    WorkflowStage(stage).create()
    // A second create of the same stage fails, with the name in quotes.
    assertEquals("Stage \"" + stage + "\" already exists.", message(WorkflowStage(stage).create()))
    // With false the list starts with NOT_REVIEWED; with true it leaves that stage out.
    assertEquals(WorkflowStage.NOT_REVIEWED, WorkflowStage.listWorkflowStages(false).head)
    assertTrue(WorkflowStage.listWorkflowStages(false).contains(stage))
    assertFalse(WorkflowStage.listWorkflowStages(true).contains(WorkflowStage.NOT_REVIEWED))

    val labels = new LinkLabels(sd)
    labels.setLabelMeanings(mutable.Map("L1" -> "m1"))
    labels.persist()
    labels.persist()
    // A second instance reads the persisted meanings back after refresh.
    val labels2 = new LinkLabels(sd)
    labels2.refresh()
    assertEquals(Some("m1"), labels2.getLabelMeanings.get("L1"))

    val qn = unique("query")
    val q = new SampleAggregateQuery(sd, qn)
    q.setQueryString("x > 1"); q.setDescription("d"); q.setSampleTypeMap(mutable.Map("t" -> "hg19"))
    q.setAttributeQuery(Map("a" -> Seq("1", "2").asJava).asJava); q.setWhoCancerTypes(mutable.Seq("w"))
    q.persist()
    // The second persist overwrites the description, so d2 is read back.
    q.setDescription("d2")
    q.persist()
    assertTrue(SampleAggregateQuery.list(sd).contains(qn))
    val back = SampleAggregateQuery.listStoredSearches(sd).find(_.name == qn).get
    assertEquals(("x > 1", "d2", Map("t" -> "hg19")), (back.getQueryString, back.getDescription, back.getSampleTypeMap))
    assertEquals(Seq("1", "2"), back.getAttributeQuery.get("a").asScala)
    // Only WHO cancer types were set, so the OncoTree types read as None.
    assertEquals((Some(Seq("w")), None), (back.getWhoCancerTypes.map(_.toSeq), back.getOncoTreeCancerTypes))

    val tracks = new SampleAggregateProfileTracksSetting(sd, "scope", unique("tracks"))
    assertTrue(tracks.getAllTracks.isEmpty && !tracks.getEnableAutoScale)
    // A track made with three arguments has an empty approval string.
    tracks.storeTracks(Seq(new SampleAggregateProfileTrack("t1", "CN", "gain"), new SampleAggregateProfileTrack("t2", "SV", "del", "approved")))
    tracks.storeGlobalSimilaritySelections(Seq("g"))
    tracks.storeEnableAutoScale(true)
    assertEquals(Seq(("t1", "CN", "gain", ""), ("t2", "SV", "del", "approved")),
      tracks.getAllTracks.map(t => (t.id, t.eventType, t.trackType, t.kbApproval)))
    assertEquals((Seq("g"), true), (tracks.getGlobalSimilaritySelections, tracks.getEnableAutoScale))

    val build = unique("build")
    val sel = new VariantDetailRegionSelectionConfig(sd, "Human", build)
    sel.storeRegionSelection(Map("pathogenic" -> Seq("a", "b")))
    assertEquals(Map("pathogenic" -> Seq("a", "b")), sel.retrieveRegionSelection())
    // The default selection file is tab-separated. Lines are grouped by their second column,
    // keeping the third column in file order, so g1 and g3 end up under pathogenic.
    resource(VariantDetailRegionSelectionConfig.defaultSelectionPath(build), "r1\tpathogenic\tg1\nr2\tbenign\tg2\nr3\tpathogenic\tg3\n")
    val rs = NexusUser.user.resourceStore
    assertEquals(Map("pathogenic" -> Seq("g1", "g3"), "benign" -> Seq("g2")), VariantDetailRegionSelectionConfig.streamDefaultSelections(build, rs))
    // A build without a default file gives an empty map.
    assertTrue(VariantDetailRegionSelectionConfig.streamDefaultSelections(unique("none"), rs).isEmpty)

    import LicenseWarningUsageApi._
    val usage = new ProcessingUsageConfig(NexusUser.user.systemStore())
    usage.setUsageWarningAndThresholdSetting(COUNT_BASED, 50)
    assertEquals((COUNT_BASED, 50), (usage.getWarningOptionMode, usage.getUsageThreshold))
    // Dropping the threshold falls back to the count-based default. Choosing NO_WARNING ignores
    // the given 5 and reports the percentage default.
    usage.setUsageWarningNoThreshold(COUNT_BASED)
    assertEquals(DEFAULT_COUNT_BASED_THRESHOLD, usage.getUsageThreshold)
    usage.setUsageWarningAndThresholdSetting(NO_WARNING, 5)
    assertEquals(DEFAULT_PERCENTAGE_THRESHOLD, usage.getUsageThreshold)
    usage.setUsageWarningAndThresholdSetting(PERCENTAGE, 70)
    assertEquals(70, usage.getUsageThreshold)
  }
}
