/*
 * Tests sample factors, factor import from a tab-separated file, and which stored sample records
 * the reset and delete methods clear or keep. Each change runs through edit, a sample transaction,
 * and each check reloads the sample with existingSample so it reads stored data.
 */
package bd.domainentities.core

import java.io.File
import java.nio.file.Files
import java.util.Date

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import bd.dbentities.DomainConstants
import bd.domainentities.TestServer
import legacy.bd.cgh.model.Gender

class SampleTest {
  private def edit[R](p: Project, s: Sample)(f: => R): R = p.transactSampleWithThrowRuntime[R](s, () => f, "alice", "h")
  /**
   * Writes a temporary UTF-8 text file that is handed to Factors.updateFromFile.
   */
  private def file(text: String): File = { val f = File.createTempFile("factors", ".txt"); Files.write(f.toPath, text.getBytes("UTF-8")); f }

  @Test def factorsOfASample(): Unit = {
    val p = TestServer.login().project(TestServer.unique("factors")); p.create()
    val s = p.sample("S1"); s.create("tumor")
    edit(p, s)(s.updateFactors(Map(Sample.GENDER -> "Male", Sample.CONTROL_GENDER -> "Female", Sample.NOTES -> "n", Sample.ISCN -> "i", "Age" -> "40")))
    val r = p.existingSample("S1").get
    assertEquals(Set(Sample.GENDER, Sample.CONTROL_GENDER, Sample.NOTES, Sample.ISCN, "Age"), r.factorNames.toArray.toSet)
    // An absent factor reads as an empty string, not null.
    assertEquals("40", r.factorValue("Age")); assertEquals("", r.factorValue("none"))
    assertEquals((Some(Gender.Male), Some(Gender.Female), true, false), (r.gender, r.controlGender, r.isMale, r.isFemale))
    assertEquals("S1", r.getDisplayName)
    // an empty value drops the factor, resetFactors drops only ISCN, Notes and Sample Interpretation
    edit(p, r) { r.updateFactors(Map("Age" -> "", Sample.DISPLAY_NAME -> "Shown", Sample.GENDER -> "Unspecified")); r.resetFactors(); r.updateSampleType("normal") }
    val r2 = p.existingSample("S1").get
    assertEquals(Set(Sample.GENDER, Sample.CONTROL_GENDER, Sample.DISPLAY_NAME), r2.factorNames.toArray.toSet)
    // A gender of Unspecified yields no gender. The display name now comes from the factor instead
    // of the sample name.
    assertEquals(("Shown", None, false, "normal"), (r2.getDisplayName, r2.gender, r2.isMale, r2.sampleType))

    val factors = new Factors(p)
    assertEquals(Some("The file is empty."), factors.updateFromFile(file("")))
    // A header of Name instead of Sample Name is rejected as the wrong format.
    assertEquals(Some("Wrong file format."), factors.updateFromFile(file("Name\tGender\nS1\tMale\n")))
    // The valid file sets S1 to Female and clears Age with an empty cell. The row for Nobody, an
    // unknown sample, creates nothing.
    assertEquals(None, factors.updateFromFile(file("Sample Name\tGender\t\tAge\nS1\tFemale\tx\t\nNobody\tMale\n")))
    val r3 = p.existingSample("S1").get
    assertEquals((Some(Gender.Female), "", "Shown"), (r3.gender, r3.factorValue("Age"), r3.getDisplayName))
    assertFalse(p.existingSample("Nobody").isDefined)
  }

  @Test def sampleRecords(): Unit = {
    val p = TestServer.login().project(TestServer.unique("records")); p.create()
    val s = p.sample("S"); s.create("tumor")
    s.dnaData.create("Array", "maker", "chip", "Human", "hg19", "alice")
    val notes = Array(Note("alice", new Date(5000), "checked"))
    edit(p, s) {
      s.storePhenotypeExpressivity(Map[String, Integer]("HP:1" -> 3))
      s.storeGuidelineVariants("old", Seq(GuidelineVariantDbRow("x", true, false)))
      // This second store replaces the guideline set stored just before it.
      s.storeGuidelineVariants("acmg", Seq(GuidelineVariantDbRow("g1", true, false), GuidelineVariantDbRow("g2", false, true), GuidelineVariantDbRow("g3", true, true)))
      s.storeGuidelineAuditLog(notes)
      s.storeGenePanel("panel", GenePanelDbData("p", Seq("BRCA1", "TP53")))
      s.updateFactors(Map(Sample.NOTES -> "n", Sample.GENDER -> "Female"))
      s.dnaData.storeCircosAnnotations(CircosAnnotationsDbData(Seq(CircosAnnotEntry("chr1:1-5", "a"))))
      s.markAlreadyProcessed()
    }
    val r = p.existingSample("S").get
    // An expressivity that was never stored reads as 0.
    assertEquals((3, 1), (r.getPhenotypeExpressivity("HP:1"), r.getPhenotypeExpressivity("HP:2")))
    val g = r.getGuidelineVariants.get
    // Detection comes from the two flags: true,false gives Some(true), false,true gives
    // Some(false), and true,true gives None.
    assertEquals(("acmg", Seq(Some(true), Some(false), None)), (g.guidelineName, g.table.map(_.detection)))
    assertEquals(notes.toSeq, r.retrieveGuidelineAuditLog().toSeq)
    val panel = r.loadGenePanel("panel")
    assertEquals(Seq("BRCA1", "TP53"), (0 until panel.getTableSize).map(panel.getRow(_).symbol))
    // After markAlreadyProcessed, ONCE_PROCESSED reads Y, and the version is expected to be 2.
    assertEquals((true, "Y", false, 2), (r.dnaData.isProcessed, r.dnaData.getAttributeVal(DNASampleData.ONCE_PROCESSED), r.isUnderReview, r.getVersion()))

    // Signed Out puts the sample under review. resetSample with all four flags false keeps the
    // guideline variants.
    edit(p, r) { r.dnaData.setWorkflowStage("Signed Out"); r.deleteGenePanel("panel"); r.resetSample(false, false, false, false) }
    val r2 = p.existingSample("S").get
    assertEquals((true, 0, true), (r2.isUnderReview, r2.loadGenePanel("panel").getTableSize, r2.getGuidelineVariants.isDefined))
    edit(p, r2)(r2.resetCnAndSv())
    val r3 = p.existingSample("S").get
    // resetCnAndSv clears the guideline variants, the audit log and the Notes factor and marks the
    // sample unprocessed. It keeps Gender and the circos annotations.
    assertEquals((None, 0, "", "Female"), (r3.getGuidelineVariants, r3.retrieveGuidelineAuditLog().length, r3.factorValue(Sample.NOTES), r3.factorValue(Sample.GENDER)))
    assertEquals((DNASampleData.UNPROCESSED, false, true), (r3.dnaData.getAttributeVal(DNASampleData.STATUS), r3.isUnderReview, r3.dnaData.circosAnnotationsData.isDefined))
    edit(p, r3) { r3.storeGuidelineAuditLog(notes); r3.deleteSampleAudit(); r3.resetAll() }
    val r4 = p.existingSample("S").get
    // deleteSampleAudit removes the log stored just before, and resetAll drops the circos
    // annotations.
    assertEquals((0, None), (r4.retrieveGuidelineAuditLog().length, r4.dnaData.circosAnnotationsData))

    val d = p.sample("D"); d.create("tumor")
    edit(p, d)(d.updateAttributes(Map(DomainConstants.SAMPLE_DUPLICATE_OF -> "S")))
    // D points to S through the duplicate attribute, so only D counts as a duplicate.
    assertEquals((true, false), (p.existingSample("D").get.isDuplicate(), r4.isDuplicate()))
    // delete refuses a sample someone edits, then removes it
    p.stageSample(p.existingSample("D").get, "bob", "hb")
    val e = assertThrows(classOf[legacy.bd.util.CompletionException], () => p.existingSample("D").get.delete())
    assertEquals("Sample D is being edited by bob at hb", e.getMessage)
    r4.delete()
    assertEquals(None, p.existingSample("S"))
  }
}
