/*
 * Drives a sample's DNA data through creation, file storage, processing requests, BAM data, HRD
 * scores, and aneusomy and circos calls against the shared test server. The companion object
 * builds logged-in projects with loaded samples, along with temporary files and genome data, and
 * these are used here and in CallsTest. Writes happen inside edit transactions, and each check
 * reloads the sample with dna so it reads stored values.
 */
package bd.domainentities.core

import java.io.File
import java.nio.file.Files

import bd.collections.genome.{ GenomeData, GenomeDataBuilder }
import bd.collections.tbl.{ Header, Tuple }
import bd.common.io.Outputable
import bd.dbentities.core.{ IData, LPath, Task, TaskQueue }
import bd.domainentities.TestServer
import bd.domainentities.TestServer.edit
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

object DnaDataTest {
  /** Logs alice in; a fresh project whose samples `names` hold loaded (Unprocessed) DNA data. */
  def project(names: String*): Project = {
    // Each call gets a unique project name, so tests sharing the one server do not see each
    // other's samples.
    val p = TestServer.login().project(TestServer.unique("dna"))
    p.create()
    for (n <- names) {
      p.sample(n).create("Blood")
      val d = p.existingSample(n).get.dnaData
      d.create("CN", "Affy", "CytoScan", "Human", "hg19", "alice")
      // Completing creation moves the data from loading to Unprocessed, which the processing tests
      // rely on.
      d.markCreationCompleted()
    }
    p
  }

  /**
   * Reloads the sample, so the result reflects only committed changes.
   */
  def dna(p: Project, name: String = "S"): DNASampleData = p.existingSample(name).get.dnaData

  def file(name: String, text: String): File = {
    val f = new File(Files.createTempDirectory("f").toFile, name)
    Files.write(f.toPath, text.getBytes("UTF-8"))
    f
  }

  /** Genome data under `header` from rows (chrom, start, end, value...). */
  def gd(header: Header, rows: (String, Seq[Any])*): GenomeData = {
    val b = new GenomeDataBuilder(header)
    for ((c, r) <- rows) b.add(c, Tuple(r: _*))
    b.extract()
  }

  /**
   * Reads a stored stream fully as UTF-8 text.
   */
  def text(o: Outputable): String = scala.io.Source.fromInputStream(o.toStreamable.inputStream(), "UTF-8").mkString
}

class DnaDataTest {
  import DNASampleData._
  import DnaDataTest._

  @Test def dnaDataCreateFilesAndProcess(): Unit = {
    val p = TestServer.login().project(TestServer.unique("dna"))
    p.create()
    p.sample("S").create("Blood")
    val d = p.existingSample("S").get.dnaData
    d.create("CN", "Affy", "CytoScan", "Human", "hg19", "alice")
    assertTrue(d.isLoading)
    // The second create is wrapped in Try because its outcome is not checked; the assertions that
    // follow require only that the first values remain.
    scala.util.Try(d.create("WGS", "X", "Y", "Mouse", "mm10", "bob")) // a second create keeps the first
    assertEquals(("CN", "alice", "Human"), (d.getAttributeVal(DATATYPE), d.createdBy, d.getOrganism))
    // The platform path nests organism and build, then manufacturer and platform.
    assertEquals("Organisms/Human/hg19/Manufacturers/Affy/CytoScan", d.getPathToPlatform())
    d.markCreationCompleted()
    assertTrue(d.isUnProcessed && d.exists() && d.hasArrayData && !d.shouldProcess)
    // The end timestamp is no earlier than the start time.
    assertTrue(d.creationEndTimestamp >= d.getCreationStartTime && d.creationEndTime.nonEmpty)
    // Outside a staged edit, setting the workflow stage is refused.
    val ex = assertThrows(classOf[IllegalStateException], () => d.setWorkflowStage("Reviewed"))
    assertTrue(ex.getMessage.endsWith("not staged"))

    edit(p, "S") { s =>
      val d = s.dnaData
      d.storeFile(file("a.txt", "probes"))
      d.storeSettings(file("s.xml", "settings"))
      d.storeNCNSetting(file("n.xml", "ncn"))
      d.storeLockedExport(file("l.zip", "export"))
      d.setWorkflowStage("Reviewed")
      d.setDiploidRegions("chr1:1-100")
      d.setArrayDecisionTreeName("tree")
      d.setManuallyAltered(true)
      d.setProcessedBy("bob")
      d.setProcStartTime("today")
      // The string and timestamp setters are separate: after both calls the text reads today and
      // the timestamp reads 5.
      d.setProcStartTime(5L)
      d.setProcEndTime("tomorrow")
      d.setProcEndTimestamp(9L)
    }
    val s = p.existingSample("S").get
    val d2 = s.dnaData
    // Only the probe file is listed; settings, NCN settings and the locked export are read through
    // their own streams.
    assertArrayEquals(Array[Object]("a.txt"), d2.listFilenames().asInstanceOf[Array[Object]])
    assertEquals("probes", text(d2.streamFile("a.txt")))
    assertEquals(("settings", "ncn", "export"), (text(d2.streamSettings().get), text(d2.streamNCNSettings().get), text(d2.streamLockedExport().get)))
    // Setting the stage inside edit leaves the sample under review after reload.
    assertTrue(d2.hasNCNSettings && d2.hasLockedExport && s.isUnderReview && d2.getManuallyAltered())
    assertEquals(Seq("Reviewed", "chr1:1-100", "tree", "bob", "today", "tomorrow"),
      Seq(d2.getWorkflowStage, d2.getDiploidRegions, d2.getArrayDecisionTreeName(), d2.getProcessedBy, d2.getProcStartTime, d2.getProcEndTime))
    assertEquals((5L, 9L), (d2.getProcStartTimestamp, d2.getProcEndTimestamp))
    d2.removeFile("a.txt")
    assertEquals(0, dna(p).listFilenames().length)
    // Streaming a removed file throws.
    assertThrows(classOf[RuntimeException], () => dna(p).streamFile("a.txt"))
  }

  // process marks staged samples Pending and queues one task each; a sample being edited is reported
  @Test def processQueuesTasksAndReportsEditedSamples(): Unit = {
    val p0 = project("A", "B", "C")
    val pname = p0.name
    TestServer.login("carol", "pw-carol")
    // Carol opens alice's project through alice's part of the data store.
    val asCarol = new Project(NexusUser.user.dataStore.subDataStore(LPath("users", "alice")), pname)
    // Carol staging B makes B busy, so alice's processing request must skip it.
    asCarol.stageSample(asCarol.existingSample("B").get, "carol", "carol-host")
    val p = TestServer.login().project(pname)
    val problems = DNASampleData.process(p, "alice", java.util.Arrays.asList(p.existingSample("A").get, p.existingSample("B").get, p.existingSample("C").get))
    // process returns one problem line per skipped sample, naming the user and host that hold it.
    assertEquals(java.util.Arrays.asList("B failed: Sample B is being edited by carol at carol-host"), problems)
    // Only the samples that were not busy become Pending, and processedBy is set to the requesting
    // user.
    assertTrue(dna(p, "A").isPending && dna(p, "C").isPending && !dna(p, "B").isPending)
    assertEquals("alice", dna(p, "A").getProcessedBy)
    // Reads the server's whole task tree and keeps only this project's tasks, since other tests
    // add tasks of their own.
    val tasks = IData.normalize(TestServer.server.tree(LPath(TaskQueue.TASK))).asInstanceOf[Map[String, Map[String, Any]]]
      .values.filter(_("project") == pname).toSeq
    // There is one task per processed sample, each naming just its own sample.
    assertEquals(Set(Seq("A"), Seq("C")), tasks.map(_("params").asInstanceOf[Map[String, Any]]("samples")).toSet)
    assertTrue(tasks.forall(t => t("action") == Task.PROCESS_CN_SAMPLES && t("projectOwner") == "alice" && t("user") == "alice"))
    // After queuing, A is no longer staged.
    assertFalse(p.isSampleStaged(p.existingSample("A").get)._1)
  }

  @Test def bamDataSavedReloadedAndTrimmedByReset(): Unit = {
    val p = project("S")
    val ex = assertThrows(classOf[legacy.bd.util.CompletionException], () => dna(p).bamData.saveBamFileURI())
    // Saving with no BAM path fails with a user-facing message.
    assertEquals("BAM file path can not be empty", ex.getMessage)
    edit(p, "S") { s =>
      val b = s.dnaData.bamData
      b.fileDbURI = Some(new DbURI(new java.net.URI("file:/data/x.bam")))
      b.saveBamFileURI()
      b.processingStats = Map(BAMData.TOTAL_READS -> "100")
      b.saveProcessingStats()
      b.saveAlternateProcessing(true)
      b.storeDepthFile(file("d.ivg", "depth"), _ => ())
    }
    val b = dna(p).bamData
    assertEquals(("file:/data/x.bam", Map(BAMData.TOTAL_READS -> "100"), true),
      (b.fileDbURI.get.uri.toString, b.processingStats, b.alternateProcessing))
    edit(p, "S")(_.resetSample(false, true, false, false)) // analysis only: stats and alternate kept
    assertEquals((Map(BAMData.TOTAL_READS -> "100"), true), (dna(p).bamData.processingStats, dna(p).bamData.alternateProcessing))
    edit(p, "S")(_.resetCnAndSv()) // probes too: file URI and read depth kept, the rest dropped
    val r = dna(p).bamData
    assertTrue(r.fileDbURI.isDefined && r.hasBAMReadDepth && r.processingStats.isEmpty && !r.alternateProcessing)
  }

  @Test def hrdScoresSavedAndReloaded(): Unit = {
    val p = project("S")
    val calls = gd(intHeader, "chr1" -> Seq(0, 100, 1), "chr2" -> Seq(5, 50, -1))
    val bps = gd(GenomeDataBuilder.singlePositionHeader, "chr1" -> Seq(100))
    edit(p, "S") { s =>
      val h = s.dnaData.hrdData
      h.savePercentGLOH(12.5)
      h.lstData.saveScore(3.0); h.lstData.saveParams(1e6, 3e6); h.lstData.storeMergedCalls(calls); h.lstData.storeBreakpoints(bps)
      h.lohData.saveScore(4.0); h.lohData.saveParams(2e6, 4e6); h.lohData.storeMergedCalls(calls)
      h.taiData.saveScore(5.0); h.taiData.saveParams(5e6, 6e6); h.taiData.storeMergedCalls(calls)
      // Saved values are not cached on these objects, so they read as NaN until the data is
      // reloaded.
      assertTrue(h.lstData.score.isNaN && h.percentGLOH.isNaN) // saved, not cached
    }
    val h = dna(p).hrdData
    assertEquals(Seq(12.5, 3.0, 1e6, 3e6, 4.0, 2e6, 4e6, 5.0, 5e6, 6e6), Seq(h.percentGLOH, h.lstData.score, h.lstData.minSegmentSize,
      h.lstData.maxGapSize, h.lohData.score, h.lohData.minEventSize, h.lohData.maxGapSize, h.taiData.score, h.taiData.minEventSize, h.taiData.maxGapSize))
    // LST stores a minimum segment size rather than an event size, so minEventSize stays NaN.
    assertTrue(h.lstData.minEventSize.isNaN)
    assertEquals(Seq(calls, calls, calls, bps), Seq(h.lstData.mergedCalls, h.lohData.mergedCalls, h.taiData.mergedCalls, h.lstData.breakpoints))
    // A sample with stored HRD data is listed by samplesWithHrd.
    assertEquals(Seq("S"), p.samplesWithHrd())
  }

  @Test def aneusomyAndCircosThroughTheSample(): Unit = {
    val p = project("S")
    assertTrue(dna(p).aneusomyCalls().isEmpty && dna(p).circosAnnotationsData.isEmpty)
    def calls(a: Int) = AneusomyGenomeCalls(Map("chr1" -> new AneusomyCall(a, 0.5, 3.0, 0.9)))
    def flat(c: AneusomyGenomeCalls) = c.chrMap.mapValues(x => (x.aneusomy, x.medianProbeVal, x.estimateCopyNum, x.confidence)).toMap
    val circos = CircosAnnotationsDbData(Seq(CircosAnnotEntry("chr1:1-100", "gain"), CircosAnnotEntry("chr2:5-9", "loss")))
    // Only whole-chromosome calls are stored here, so the p and q arms stay absent until the
    // three-part form below.
    edit(p, "S") { s => s.dnaData.storeAneusomyCalls(AneusomyCalls(calls(1))); s.dnaData.storeCircosAnnotations(circos) }
    val whole = dna(p).aneusomyCalls().get
    assertEquals((Map("chr1" -> (1, 0.5, 3.0, 0.9)), None, None, "1.0"), (flat(whole.wholeChr), whole.p, whole.q, whole.version))
    assertEquals(Some(circos), dna(p).circosAnnotationsData)
    edit(p, "S")(_.dnaData.storeAneusomyCalls(AneusomyCalls(calls(1), calls(2), calls(-1))))
    val arms = dna(p).aneusomyCalls().get
    // The p and q arms read back with the values 2 and -1 they were built from.
    assertEquals((2, -1), (flat(arms.p.get)("chr1")._1, flat(arms.q.get)("chr1")._1))
    edit(p, "S") { s => s.dnaData.deleteAneusomyCalls(); s.dnaData.deleteCircosAnnotationData() }
    // Deleting removes both kinds of data.
    assertTrue(!dna(p).hasAneusomyCalls() && dna(p).circosAnnotationsData.isEmpty)
  }
}
