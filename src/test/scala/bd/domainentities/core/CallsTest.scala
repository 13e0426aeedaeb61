/*
 * Stores CN and SNP calls, classifications and many analysis tracks on one sample's DNA data, then
 * reloads the sample to check counts, percentages, summaries, state flags and what each reset
 * keeps. Writes go through edit, which runs them in a committed transaction. Checks read a fresh
 * copy through dna, so each assertion after an edit sees stored data rather than values cached on
 * the edited object. The fixtures are shared by both tests and built with the helpers in
 * DnaDataTest.
 */
package bd.domainentities.core

import java.util.Date

import scala.collection.JavaConverters._

import bd.collections.genome.GenomeData
import bd.dbentities.core.IData
import bd.domainentities.TestServer.edit
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class CallsTest {
  import DNASampleData._
  import DnaDataTest._

  // CN: Gain, Loss, Amplification on chr1, Loss on chr2, Homozygous Loss on chrX (left out of percent CNV)
  val cn = gd(intHeader, "chr1" -> Seq(0, 1000, 1), "chr1" -> Seq(2000, 2500, -1), "chr1" -> Seq(3000, 3100, 2),
    "chr2" -> Seq(0, 400, -1), "chrX" -> Seq(0, 5000, -2))
  // SNP: two AOH (one on chrX) and one allelic imbalance; 300 bases of the chr1 AOH lie under the chr1 loss
  val snp = gd(intHeader, "chr1" -> Seq(500, 2300, 1), "chr1" -> Seq(4000, 4100, 2), "chrX" -> Seq(0, 100, 1))
  /**
   * Classifications cover three of the five CN calls, two of them Pathogenic.
   */
  val cls = gd(stringHeader, "chr1" -> Seq(0, 1000, "Pathogenic"), "chr1" -> Seq(2000, 2500, "Benign"), "chr2" -> Seq(0, 400, "Pathogenic"))
  /**
   * Event counts as a Scala map from type name to count text.
   */
  def counts(d: DNASampleData) = d.cnEventCountMap().asScala.toMap

  @Test def callsCountsSummariesAndState(): Unit = {
    val p = project("S")
    val d0 = dna(p)
    // Freshly loaded data wants array analysis and probe processing, and has no results yet.
    assertTrue(d0.shouldAnalyzeArrayData && d0.shouldProcessArrayProbes && !d0.isArrayProcessed && !d0.isArrayDTValidState)
    assertTrue(!d0.shouldProcessSeqVarData() && !d0.shouldProcessSvData() && !d0.isUpdDone)
    // Storing calls outside a transaction fails.
    assertThrows(classOf[IllegalStateException], () => d0.storeCalls(cn, 10000))
    val first = gd(intHeader, "chr3" -> Seq(0, 10, 1))
    edit(p, "S") { s =>
      val d = s.dnaData
      // The first calls stored become the original calls; later stores replace only the current
      // ones, as the originalCNCalls check below shows.
      d.storeCalls(first, 10000)
      d.storeSNPCalls(first, first, 10000)
      // storeCalls hands back the same data it was given.
      assertSame(cn, d.storeCalls(cn, 10000))
      d.storeSNPCalls(snp, cn, 10000)
      d.storeCNClassifications(cls)
      d.storeSNPClassifications(gd(stringHeader, "chr1" -> Seq(500, 2300, "VUS")))
      // The summary is already up to date inside the same transaction.
      assertEquals(Map("Pathogenic" -> 2, "Benign" -> 1), d.cnClassificationSummary().asScala)
    }
    val d = dna(p)
    // chrX's homozygous loss is counted here, even though it is left out of the percentage.
    assertEquals(Map("Gain" -> "1", "Loss" -> "2", "Amplification" -> "1", "Homozygous Loss" -> "1"), counts(d))
    // PERCENT_CNV: 1000 + 500 + 100 + 400 bases on chr1 and chr2 over a genome of 10000 is 20.0.
    // PERCENT_AOH: the 1800-base chr1 AOH minus its 300 bases under the loss is 1500, or 15.0; the
    // chrX AOH and the allelic imbalance are not counted.
    assertEquals(("20.0", "15.0"), (d.getAttributeVal(PERCENT_CNV), d.getAttributeVal(PERCENT_AOH)))
    // The AOH count includes the chrX event.
    assertEquals(("2", "1"), (d.getAttributeVal("AOH"), d.getAttributeVal("Allelic Imbalance")))
    assertEquals((Some(cn), Some(snp), Some(first), Some(first)), (d.calls, d.snpCall, d.originalCNCalls(), d.originalSNPCalls()))
    assertEquals(Some(cls), d.cnClassifications)
    assertEquals((Map("Pathogenic" -> 2, "Benign" -> 1), Map("VUS" -> 1)), (d.cnClassificationSummary().asScala, d.snpClassificationSummary().asScala))
    assertTrue(d.hasArrayEvents && !d.shouldAnalyzeArrayData && d.isArrayProcessed && d.isArrayDTValidState)
    edit(p, "S") { s =>
      s.dnaData.setAttribute(STATUS, ERROR); s.dnaData.setAttribute(UPD_MOTHER, "M")
      s.dnaData.updateAttributes(Map(FP_PRCNT_DISCARDED -> "10", ANALYSIS_PROCESS_PRCT_DISCARDED -> "20"))
    }
    val e = dna(p)
    // An ERROR status means the data must be processed again and is not processed; setting
    // UPD_MOTHER marks UPD as done.
    assertTrue(e.containsError && e.shouldProcess && !e.isProcessed && e.isUpdDone)
    // 28 matches discarding 10 percent and then 20 percent of the remaining 90, that is 10 + 18.
    assertEquals(28f, e.percentDiscarded(), 1e-4f)
    // With no discard attributes set, the result is 0.
    assertEquals(0f, d0.percentDiscarded())
  }

  // every stored track comes back; reset clears the analysis and keeps what its comments say
  @Test def tracksNotesLogsAndReset(): Unit = {
    val p = project("S")
    val ints = gd(intHeader, "chr1" -> Seq(1, 2, 1))
    val dbls = gd(doubleHeader, "chr2" -> Seq(1, 2, 0.25))
    val strs = gd(stringHeader, "chr3" -> Seq(1, 2, "text"))
    // Each entry pairs a store method with a reader for the same track and the value to store; the
    // header kind differs per track.
    def tracks(d: DNASampleData): Seq[(GenomeData => Unit, () => Option[GenomeData], GenomeData)] = Seq(
      (d.storeSegments, () => d.segments, dbls), (d.storeSNPSegments, () => d.snpSegments, dbls),
      (d.storeConfStarts, () => d.retrieveGenomeData(intHeader, CONFIDENCE_INTERVAL_STARTS), ints),
      (d.storeConfEnds, () => d.retrieveGenomeData(intHeader, CONFIDENCE_INTERVAL_ENDS), ints),
      (d.storeFilterTags, () => d.cnVcfFilterTags, ints), (d.storeAberrantCnFractions, () => d.aberrantCnFractions, dbls),
      (d.storeAberrantSnpFractions, () => d.aberrantSnpFractions, dbls), (d.storeCnMosaics, () => d.mosaicCalls, ints),
      (d.storeSnpMosaics, () => d.snpMosaicCalls, ints), (d.storeCnConfidenceScores, () => d.confidenceScores, dbls),
      (d.storeCNPreclassifications, () => d.cnPreclassifications, strs), (d.storeSNPPreclassifications, () => d.snpPreclassifications, strs),
      (d.storeCNNotes, () => d.cnNotes, strs), (d.storeCnVariantInterpretation, () => d.cnVariantInterpretation, strs),
      (d.storeCnRelevantGenes, () => d.cnRelevantGenes(), strs), (d.storeCnAcmgInterpretation, () => d.cnAcmgInterpretation, strs),
      (d.storeCNAuditLogs, () => d.cnAuditLogs, strs), (d.storeSNPNotes, () => d.snpNotes, strs),
      (d.storeSnpVariantInterpretation, () => d.snpVariantInterpretation, strs), (d.storeSnpRelevantGenes, () => d.snpRelevantGenes(), strs),
      (d.storeSNPAuditLogs, () => d.snpAuditLogs, strs), (d.storeCnMarkedEvents, () => d.cnMarkedEvents, ints),
      (d.storeSnpMarkedEvents, () => d.snpMarkedEvents, ints), (d.storeDeletedCNCalls, () => d.deletedCNCalls(), ints),
      (d.storeDeletedSNPCalls, () => d.deletedSNPCalls(), ints), (d.storeDeletedCNNotes, () => d.deletedCNNotes(), strs),
      (d.storeDeletedSNPNotes, () => d.deletedSNPNotes(), strs), (d.storeDeletedCNVariantInterp, () => d.deletedCNVariantInterp(), strs),
      (d.storeDeletedSNPVariantInterp, () => d.deletedSNPVariantInterp(), strs), (d.storeDeletedCNAuditLogs, () => d.deletedCNAuditLogs(), strs),
      (d.storeDeletedSNPAuditLogs, () => d.deletedSNPAuditLogs(), strs))
    val note = Note("proc", new Date(1000), "done")
    // Reading processing log entries before any log is stored throws.
    assertThrows(classOf[IllegalStateException], () => dna(p).getProcessingLogEntries)
    edit(p, "S") { s =>
      val d = s.dnaData
      tracks(d).foreach(t => t._1(t._3))
      d.storeCalls(cn, 10000)
      d.storeProbes(PROBES, file("p.ivg", "probes"))
      d.storeMarkedClassificationSummary(Map("Benign" -> Integer.valueOf(3)).asJava)
      d.storeReviewPreferences(Map("zoom" -> "2"))
      d.storeIData(LOG, IData(Seq(Note.toMap(note))))
      d.storeCircosAnnotations(CircosAnnotationsDbData(Seq(CircosAnnotEntry("chr1", "x"))))
      d.updateAttributes(Map(QUALITY -> "9", FP_PRCNT_DISCARDED -> "5"))
      d.setWorkflowStage("Reviewed")
    }
    val d = dna(p)
    tracks(d).foreach(t => assertEquals(Some(t._3), t._2()))
    // The marked summary is stored as a Java map of Integer values and read back the same way.
    assertEquals((Map("Benign" -> 3), Map("zoom" -> "2")), (d.getMarkedClassificationSummary.asScala, d.retrieveReviewPreferences()))
    assertEquals(IndexedSeq(note), d.getProcessingLogEntries)
    // The log's notes come back in the current note version.
    assertEquals(Note.CURRENT_VERSION, d.getLogEntries.head.version)

    // With these arguments only the analysis is reset: calls, originals, notes and counts are
    // cleared, quality goes to 0 and PERCENT_CNV to empty, while the FP discard percent and the
    // probes stay.
    edit(p, "S")(_.resetSample(false, true, false, false))
    val r = dna(p)
    assertTrue(r.isUnProcessed && r.wfNotReviewed && r.calls.isEmpty && r.originalCNCalls().isEmpty && r.cnNotes.isEmpty)
    assertEquals(Map("Gain" -> "0", "Loss" -> "0", "Amplification" -> "0", "Homozygous Loss" -> "0"), counts(r))
    assertEquals(("0", "5", "", true), (r.getAttributeVal(QUALITY), r.getAttributeVal(FP_PRCNT_DISCARDED), r.getAttributeVal(PERCENT_CNV), r.hasProbes))
    // resetCnAndSv also drops the FP discard percent and the probes but keeps the circos
    // annotations, which only resetAll removes.
    edit(p, "S")(_.resetCnAndSv())
    assertEquals(("0", false, true), (dna(p).getAttributeVal(FP_PRCNT_DISCARDED), dna(p).hasProbes, dna(p).circosAnnotationsData.isDefined))
    edit(p, "S")(_.resetAll())
    assertTrue(dna(p).circosAnnotationsData.isEmpty)
  }
}
