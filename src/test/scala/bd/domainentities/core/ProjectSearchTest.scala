/*
 * Exercises a project's sample search methods and SampleQuery against a few hand-built samples.
 * add creates a sample and, when a build is given, its DNA data. It then sets factors and runs
 * extra setup inside one sample transaction, so each search sees the stored state.
 */
package bd.domainentities.core

import scala.collection.mutable

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import bd.dbentities.DomainConstants.SAMPLE_DUPLICATE_OF
import bd.domainentities.TestServer
import DNASampleData._

class ProjectSearchTest {
  private def add(p: Project, n: String, tpe: String, factors: Map[String, String], build: Option[String])(f: Sample => Unit): Unit = {
    val s = p.sample(n); s.create(tpe)
    build.foreach(b => s.dnaData.create("Array", "maker", "chip", "Human", b, "alice"))
    p.transactSampleWithThrowRuntime[Unit](s, () => { s.updateFactors(factors); f(s) })
  }
  private def names(samples: Array[Sample]) = samples.map(_.getDisplayName).toSeq.sorted

  @Test def searchSamplesOfAProject(): Unit = {
    val p = TestServer.login().project(TestServer.unique("search")); p.create()
    // A is a processed hg19 male tumor with a display-name factor, cnRef ref1 and a GLOH value. B
    // is a Signed hg38 female normal, and C is a tumor without DNA data, marked as a duplicate of
    // A.
    add(p, "A", "tumor", Map("Gender" -> "Male", Sample.DISPLAY_NAME -> "A"), Some("hg19")) { s =>
      s.markAlreadyProcessed(); s.dnaData.setAttribute("cnRef", "ref1"); s.dnaData.hrdData.savePercentGLOH(12.5)
    }
    add(p, "B", "normal", Map("Gender" -> "Female"), Some("hg38"))(_.dnaData.setWorkflowStage("Signed"))
    add(p, "C", "tumor", Map(), None)(_.updateAttributes(Map(SAMPLE_DUPLICATE_OF -> "A")))

    assertEquals(Seq("A"), p.sampleNamesWithFactorValue("Gender", "Male").toSeq)
    // Only A stores a display-name factor, so B and C are missing from the map.
    assertEquals(Map("A" -> "A"), p.sampleNamesWithDisplayName(Seq("A", "B", "C")))
    assertEquals(Seq("A", "B"), p.sampleNamesWithDNAAttributeValue(ORG, "Human").toSeq.sorted)
    assertEquals(Seq("B"), p.sampleNamesWithDNAAttributeValues(mutable.Map(ORG -> "Human", BUILD -> "hg38")))
    // The only hg38 sample, B, is normal, so asking for tumor finds none.
    assertEquals(Seq(), p.sampleNamesWithDNAAttributeValues(mutable.Map(BUILD -> "hg38"), Some("tumor")))
    assertEquals((Seq("A", "C"), Seq("A", "B", "C")), (p.samplesWithSampleType("tumor").sorted, p.samplesWithSampleType(Seq("tumor", "normal")).sorted))
    assertEquals((Seq("C"), Seq("A"), Seq("A")), (p.duplicateSamples(), p.samplesWithRef("ref1", "cnRef"), p.samplesWithHrd()))
    assertEquals(Seq("B"), p.sampleNamesWithPathValues(Map(Seq(Sample.FACTORS, "Gender") -> "Female")))
    assertEquals(Seq("A"), p.sampleNamesWithValues(mutable.Map("Gender" -> "Male"), mutable.Map(BUILD -> "hg19"), Some("tumor")))
    assertEquals(Seq(), p.sampleNamesWithValues(mutable.Map("Gender" -> "Male"), mutable.Map(BUILD -> "hg38")))
    assertEquals(Seq("A", "B"), p.sampleNamesHavingFactor("Gender").sorted)

    assertEquals(Seq("A", "B"), names(p.orgBuildStageMatchedSamples("Human", "*", Array("*"))))
    assertEquals(Seq("A"), names(p.orgBuildStageMatchedSamples("Human", "hg19", Array(WorkflowStage.NOT_REVIEWED, "Signed"))))
    assertEquals(Seq("B"), names(p.orgBuildStageMatchedSamples("Human", "*", Array("Signed"))))
    // Here an empty stage list matches nothing, and so does a null organism. By contrast, empty
    // arrays in sampleTypeStageMatchedSamples apply no filter.
    assertEquals((Seq(), Seq()), (names(p.orgBuildStageMatchedSamples("Human", "*", Array())), names(p.orgBuildStageMatchedSamples(null, "*", Array("*")))))
    // C never appears in these stage matches; it is the one sample without DNA data.
    assertEquals(Seq("A", "B"), names(p.sampleTypeStageMatchedSamples(Array(), Array())))
    assertEquals(Seq("B"), names(p.sampleTypeStageMatchedSamples(Array("normal"), Array("Signed"))))
    assertEquals(Seq("A"), names(p.sampleTypeStageMatchedProcessedSamples(Array(), Array())))
    assertEquals(Seq(), names(p.sampleTypeStageMatchedProcessedSamples(Array("normal"), Array())))
  }

  @Test def sampleQueryOverTheSystemProject(): Unit = {
    val sys = TestServer.login().systemProject()
    // The system project is shared, so unique type and sample names keep other tests' samples out
    // of these queries.
    val (tpe, x, y) = (TestServer.unique("type"), TestServer.unique("X"), TestServer.unique("Y"))
    add(sys, x, tpe, Map(), Some("hg19"))(_.dnaData.seqvarData.updateSettingName("germline"))
    add(sys, y, tpe, Map(), Some("hg38"))(_.updateAttributes(Map(SAMPLE_DUPLICATE_OF -> x)))
    // Each query is limited to this test's sample type before the extra criteria are added.
    def query(f: SampleQuery => Unit) = { val q = new SampleQuery; q.setSampleType(tpe); f(q); q.invoke.sorted }
    assertEquals(Seq(x, y).sorted, query(_ => ()))
    assertEquals(Seq(x), query(_.addDNAAttributes(Map(BUILD -> "hg19", ORG -> "Human"))))
    assertEquals(Seq(y), query(_.addSampleAttributes(Map(SAMPLE_DUPLICATE_OF -> x))))
    assertEquals(Seq(x), query(_.addSeqVar(Map(SeqVarData.SETTING_NAME_KEY -> "germline"))))
    // Criteria combine: germline picks X and hg38 picks Y, so together they match nothing.
    assertEquals(Seq(), query { q => q.addSeqVar(Map(SeqVarData.SETTING_NAME_KEY -> "germline")); q.addDNAAttributes(Map(BUILD -> "hg38")) })
  }
}
