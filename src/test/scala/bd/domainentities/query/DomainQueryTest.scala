/*
 * Exercises the domain query client against the test server. Each test builds a new Fixture, which
 * logs in, creates a project holding three samples of one sample type on one chromosome, and then
 * checks the sample sets, orderings, similar-case rankings, matched counts and duplicate names
 * that the client returns. Because the fixture is built inside each test, no test relies on
 * another's data. Where answers could include other samples, the test filters them down to a, b
 * and c.
 */
package bd.domainentities.query

import java.util.UUID

import scala.collection.JavaConverters._
import scala.collection.mutable

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import bd.collections.tbl.Tuple
import bd.dataaccess.http.HttpQueryClient
import bd.dbentities.io.UserInputException
import bd.dbentities.query.QueryClient._
import bd.dbentities.query.sv.GdSvDirection
import bd.domainentities.TestServer
import bd.domainentities.core._
import bd.domainentities.core.DNASampleData._

class DomainQueryTest {
  import TestServer.genome
  /** Project p with samples a (hg19, Review, PS1), b (hg38, Done, PS2, locked) and c (hg19, New, Error) of type t, on chromosome chr. */
  private class Fixture {
    TestServer.login()
    /**
     * The project must exist before make runs, because make creates each sample inside it.
     */
    val p = NexusUser.user.project(TestServer.unique("query")); p.create()
    val (t, chr) = (TestServer.unique("Type"), TestServer.unique("chrQ"))
    val Seq(a, b, c) = Seq("qA", "qB", "qC").map(TestServer.unique)
    val uuid = UUID.randomUUID.toString
    /**
     * Creates the sample of type t, then fills its DNA data with the given build and attributes in
     * one edit. f runs last in that same edit, so each sample's extra calls, factors or notes go
     * onto that sample.
     */
    def make(name: String, build: String, attrs: (String, String)*)(f: Sample => Unit): Unit = {
      p.sample(name).create(t)
      TestServer.edit(p, name) { s =>
        s.dnaData.create("dt", "man", "plat", "Human", build, "alice"); s.dnaData.markCreationCompleted()
        s.dnaData.updateAttributes(attrs.toMap); f(s)
      }
    }
    // Sample a holds the most data: a CN call coded 1 at 100–500 and one coded -1 at 1000–2000, a
    // classification and notes for the first, a seqvar row at 50, an SV row and guideline
    // variants.
    make(a, "hg19", WF_STAGE -> "Review", PROCESSING_SETTING -> "PS1", CREATION_END_TIMESTAMP -> "100",
      PROC_END_TIMESTAMP -> "12345", ARRAY_DECISION_TREE_NAME -> "DT1") { s =>
      // The factor name with embedded quotes checks that quoting in queries keeps it intact.
      s.updateFactors(Map("Gender" -> "Male", "Cancer" -> "Breast", "Say \"hi\"" -> "x"))
      s.dnaData.storeCalls(genome(intHeader, chr -> Tuple(100, 500, 1), chr -> Tuple(1000, 2000, -1)), 1000000L)
      s.dnaData.storeCNClassifications(genome(stringHeader, chr -> Tuple(100, 500, "Pathogenic")))
      s.dnaData.storeCNNotes(genome(stringHeader, chr -> Tuple(100, 500, "[]")))
      s.dnaData.seqvarData.storeNotesClassif(genome(SeqVarData.EXT_HEADER, chr -> Tuple(50, 50, "[]", "VUS", "", "", "", false, "", "")))
      // The SV row is keyed by uuid, so the matched SV counts below are read back under this id.
      s.dnaData.svData.storeSvExtension(Iterator(new SvData.SvTuple(uuid, "", "Benign", "", "", false, "")))
      s.storeGuidelineVariants("G1", Seq(GuidelineVariantDbRow("g", true, false)))
    }
    // Sample b has the same creation end time (100) as a, so ordering between them falls back to
    // name. Its decision tree name is set on the seqvar data, whereas a's is an attribute.
    make(b, "hg38", WF_STAGE -> "Done", PROCESSING_SETTING -> "PS2", CREATION_END_TIMESTAMP -> "100") { s =>
      s.dnaData.storeCalls(genome(intHeader, chr -> Tuple(300, 800, 1)), 1000000L)
      s.dnaData.storeSNPClassifications(genome(stringHeader, chr -> Tuple(300, 800, "Benign")))
      s.dnaData.seqvarData.updateSeqVarDecisionTreeName("DT1")
    }
    // Locking b after it is built makes it the only sample carrying Sample.LOCKED_BY.
    p.lockSample(p.existingSample(b).get, "alice")
    // Sample c has the earliest creation end time (50), has Error status and no processing
    // setting, and has only a Gender factor.
    make(c, "hg19", WF_STAGE -> "New", STATUS -> "Error", CREATION_END_TIMESTAMP -> "50") { s =>
      s.updateFactors(Map("Gender" -> "Female"))
    }
    val q = NexusUser.user.domainQueryClient
  }

  @Test def searchesFindTheSamplesHoldingWhatIsAsked(): Unit = {
    val f = new Fixture; import f._
    val ty = Some(t)
    // With no terms, the type alone selects all three samples.
    assertEquals(Set(a, b, c), q.retrieveSampleNames(Seq(), ty))
    // A quoted name matches only that sample, even without a type filter.
    assertEquals(Set(c), q.retrieveSampleNames(Seq("\"" + c + "\""), None))
    assertEquals(Set(a), q.retrieveSamplesMatchingAllDNAAttributeValues(mutable.Map(WF_STAGE -> "Review", PROCESSING_SETTING -> "PS1"), ty))
    assertEquals(Set(), q.retrieveSamplesMatchingAllDNAAttributeValues(mutable.Map(WF_STAGE -> "Review", PROCESSING_SETTING -> "PS2"), ty))
    assertEquals(Set(a), q.retrieveMatchedSampleNames(sampleFactors = mutable.Map("Gender" -> "Male", "Say \"hi\"" -> "x"), sampleTypeName = ty))
    assertEquals(Set(c), q.retrieveMatchedSampleNames(mutable.Map("Gender" -> "Female"), mutable.Map(BUILD -> "hg19"), sampleTypeName = ty))
    assertEquals(Set(b), q.retrieveMatchedSampleNames(sampleAttributes = mutable.Set(Sample.LOCKED_BY), sampleTypeName = ty))
    assertEquals(Set(a, c), q.retrieveSamplesHavingFactors(mutable.Set("Gender"), ty))
    assertEquals(Set(a), q.retrieveSamplesHavingFactors(mutable.Set("Gender", "Cancer"), ty))
    // An empty build means any build. Asking for hg19 excludes b, which is hg38.
    assertEquals(Set(b), q.queryLockedSamples(mutable.Map(t -> "")))
    assertEquals(Set(), q.queryLockedSamples(mutable.Map(t -> "hg19")))
    assertEquals(Set(a), q.retrieveSampleHavingClassification("Pathogenic", ty)) // CN summary
    assertEquals(Set(a), q.retrieveSampleHavingClassification("VUS", ty)) // seqvar summary
    assertEquals(Set(b), q.retrieveSampleHavingClassification("Benign", ty)) // SNP summary
    assertEquals(Set(a), q.retrieveSampleHavingGuidelineVars("G1", t))
    assertEquals(Set(), q.retrieveSampleHavingGuidelineVars("G2", t))
    assertEquals(Set(a, b), q.retrieveSamplesUsingDecisionTree("DT1", t)) // array and seqvar tree names
  }

  @Test def retrieveSamplesFiltersAndOrdersByCreationTimeThenName(): Unit = {
    val f = new Fixture; import f._
    val none = (Set.empty[String], Set.empty[String])
    // Wraps retrieveSamples with neutral defaults. Each pair is (included, excluded), and the
    // build applies to type t.
    def rs(query: String = "", stages: (Set[String], Set[String]) = none, procs: (Set[String], Set[String]) = none,
           withProc: Boolean = false, status: (Set[String], Set[String]) = none, build: String = "",
           attr: String = null, cancer: String = null, pheno: String = null): List[String] =
      q.retrieveSamples(query, stages, procs, withProc, status, mutable.Map(t -> build), attr, cancer, pheno, new SampleSortCriteria).toList
    // Ordered by creation end time, so c (50) comes first, then a and b (both 100) by name.
    assertEquals(List(c, a, b), rs()) // a and b tie at 100
    assertEquals(List(c, a), rs(build = "hg19"))
    assertEquals(List(a), rs(query = "\"" + a + "\""))
    assertEquals(List(c, a, b), rs(stages = (Set("Review"), Set()))) // nothing excluded: stages ignored
    assertEquals(List(a), rs(stages = (Set("Review"), Set("Done"))))
    assertEquals(List(a, b), rs(stages = (Set("Review", "Done"), Set("New"))))
    // Putting Sample.LOCKED among the included stages selects the locked sample b.
    assertEquals(List(b), rs(stages = (Set(Sample.LOCKED), Set("New"))))
    assertEquals(List(a), rs(procs = (Set("PS1"), Set("PS2"))))
    // Only a and b have a processing setting.
    assertEquals(List(a, b), rs(withProc = true))
    assertEquals(List(a, b), rs(status = (Set(), Set(ERROR))))
    // These arguments take raw query terms, and a leading "-" excludes a sample.
    assertEquals(List(c, a), rs(attr = "+factor:\"Gender\""))
    assertEquals(List(a, b), rs(cancer = "-factor:\"Gender\"=\"Female\""))
    assertEquals(List(b), rs(pheno = "-\"" + a + "\" -\"" + c + "\""))
  }

  @Test def similarCasesAndMatchedCountsComeFromTheStoredCalls(): Unit = {
    val f = new Fixture; import f._
    val sp = new SimilarityParams
    // A Gain at 200–400 shares 200 with a's 100–500 but only 100 with b's 300–800, so a ranks
    // first.
    val gain = q.retrieveSamplesWithSimilarCaseData("Gain", chr, 200, 400, sp, null, SortKey.SIMILARITY)
    assertEquals(Seq(a, b), gain.getSamples)
    assertEquals(t, gain.getSampleType(a))
    assertEquals(Map("Gender" -> "Male", "Cancer" -> "Breast", "Say \"hi\"" -> "x"), gain.getFactors(a))
    assertEquals(12345L, gain.getProcessedDate(a).getTime)
    val List(row) = gain.getDataIterator(a).get.toList
    // The notes stored as "[]" give an empty list, and 1 is the call code of a's Gain.
    assertEquals((100, 500, "Pathogenic", 0, 1), (row.start, row.end, row.classification, row.notes.length, row.call))
    // b has no CN classification, so its row's classification is blank.
    assertEquals(List(""), gain.getDataIterator(b).get.toList.map(_.classification))
    assertEquals(Seq(a), q.retrieveSamplesWithSimilarCaseData("Gain", chr, 200, 400, sp, 1, SortKey.SIMILARITY).getSamples)
    assertEquals(Seq(a), q.retrieveSamplesWithSimilarCaseData("Loss", chr, 0, 1500, sp, null, SortKey.NAME).getSamples)
    // No Gain call overlaps 900–990.
    assertEquals(Seq(), q.retrieveSamplesWithSimilarCaseData("Gain", chr, 900, 990, sp, null, SortKey.SIMILARITY).getSamples)

    val seqvar = q.retrieveSeqvarSamplesWithSimilarCaseData("SNV", chr, 10, 60, "A", "G", sp, null, SortKey.SIMILARITY)
    assertEquals(Seq(a), seqvar.getSamples)
    assertEquals(List("VUS"), seqvar.getDataIterator(a).get.toList.map(_.classification))

    // Keeps only the fixture's samples and orders them by the rank the server gave.
    def mine(m: Map[String, SimilarCaseData]) = m.filterKeys(Set(a, b, c)).toSeq.sortBy(_._2.rankOrder).map(_._1)
    val (base, region) = (new BaseSvParams, new SvRegionParams)
    def sv() = Seq(
      q.retrieveSvSamplesWithSimilarCaseDataDelDup("DEL", base, region, 100, new SvDelDupParams, null, SortKey.SIMILARITY),
      q.retrieveSvSamplesWithSimilarCaseDataInsIvd("INS", base, region, 100, new SvInsIvdParams, null, SortKey.SIMILARITY),
      q.retrieveSvSamplesWithSimilarCaseData("GD", base, region, GdSvDirection.Left, region, GdSvDirection.Right, new SvGdParams, null, SortKey.SIMILARITY))
    // At first only a holds SV data, so each SV query finds a alone.
    sv().foreach(m => assertEquals(Seq(a), mine(m)))
    assertEquals(t, sv().head(a).sampleType)
    def svCounts() = q.retrieveNumberOfMatchedSvSamples(a, chr, base, new SvDelDupParams, new SvInsIvdParams, new SvGdParams).asScala
    val before = svCounts()(UUID.fromString(uuid)).intValue
    assertEquals(Set(UUID.fromString(uuid)), svCounts().keySet)
    // Storing an SV summary on c gives it SV data, so it joins every SV result, and a's count for
    // the uuid rises by one.
    TestServer.edit(p, c)(_.dnaData.svData.storeClassificationsSummaryMap(Map("x" -> 1)))
    sv().foreach(m => assertEquals(Seq(a, c), mine(m)))
    assertEquals(before + 1, svCounts()(UUID.fromString(uuid)).intValue)

    // a's Gain at 100–500 is matched by b's Gain at 300–800 (count 1). No other sample matches its
    // Loss at 1000–2000 (count 0).
    val counts = q.retrieveNumberOfMatchedSamples(a, chr, sp)
    assertEquals(Set("Gain", "Loss"), counts.getEventTypes())
    assertEquals(List((100, 500, 1)), counts.getDataIterator("Gain").get.toList.map(r => (r.start, r.end, r.count)))
    assertEquals(Some(List(1000, 2000, 0)), counts.find("Loss", 1000, 2000).map(_.toSeq.toList))
    // b holds only a Gain call, so Gain is its only event type.
    assertEquals(Set("Gain"), q.retrieveNumberOfMatchedSamples(b, chr, sp).getEventTypes())
  }

  @Test def createDuplicateNumbersTheCopies(): Unit = {
    val f = new Fixture; import f._
    val qc = new HttpQueryClient(NexusUser.client)
    def dup(name: String) = p.existingSample(name).get.createDuplicate(t, Array("Gender"), "Human", "hg19", "dt", "plat", "man", "alice", qc)
    // Setting different values on a first shows that the copy takes the values passed to
    // createDuplicate rather than a's.
    TestServer.edit(p, a)(_.dnaData.updateAttributes(Map(DATATYPE -> "CN", MANUFACTURER -> "Acme")))
    // The first copy gets the suffix " Copy" and the second gets " Copy 2".
    assertEquals(a + " Copy", dup(a))
    val copy = p.existingSample(a + " Copy").get.dnaData
    assertEquals(Seq("dt", "plat", "man"), Seq(DATATYPE, PLATFORM, MANUFACTURER).map(copy.getAttributeVal))
    assertEquals(a + " Copy 2", dup(a))
    assertEquals(Set("Gender"), p.existingSample(a + " Copy 2").get.factorNames.asScala)
    p.sample(b + " Copy 2").create(t) // the counted name is taken
    // The duplicate is expected to fail, with a message naming the already existing b Copy 2.
    val e = assertThrows(classOf[UserInputException], () => dup(b))
    assertTrue(e.getMessage.contains(b + " Copy 2"))
  }
}
