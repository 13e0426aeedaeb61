/*
 * Follows the structural-variant data of a DNA sample from creation from an uploaded file through
 * processing, reset and deletion, to re-creation from the sample's stored file. Each change runs
 * in TestServer.edit and is read back from a freshly loaded sample through the DnaDataTest
 * helpers.
 */
package bd.domainentities.core

import scala.collection.JavaConverters._

import bd.dbentities.core.LPath
import bd.domainentities.TestServer.edit
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class SvDataTest {
  import DnaDataTest._

  /**
   * Only id, classification and mark vary between tuples; the notes are derived from the id, so u1
   * gives n-u1.
   */
  def tuple(id: String, cls: String, mark: Boolean) = new SvData.SvTuple(id, "n-" + id, cls, "a", "pre", mark, "vi")

  @Test def svDataEventsExtensionAndDelete(): Unit = {
    val p = project("S")
    assertFalse(dna(p).hasSvData)
    edit(p, "S") { s =>
      s.dnaData.setArrayDecisionTreeName("array-tree")
      s.dnaData.svData.create(file("x.vcf", "sv calls"), "VCF")
    }
    val sv = dna(p).svData
    // Right after creation the data is unprocessed and needs processing, and its decision-tree
    // state is not valid; the tree name falls back to the array tree.
    assertTrue(sv.exists && !sv.isSvProcessed && dna(p).shouldProcessSvData() && !dna(p).isSvDTValidState)
    assertEquals(("VCF", "x.vcf", "sv calls"), (sv.dataType, sv.fileName, text(sv.streamSvFile().get)))
    assertEquals("array-tree", sv.getSvDecisionTreeName)
    assertEquals(SvData.MISSING_EVENTS_FILE, assertThrows(classOf[RuntimeException], () => sv.eventsStream).getMessage)

    assertTrue(edit(p, "S") { s =>
      val sv = s.dnaData.svData
      sv.storeEvents(file("e.json", "[1,2]"))
      // Two Benign tuples and one Pathogenic tuple give the summary Benign -> 2, Pathogenic -> 1.
      sv.storeSvExtension(Iterator(tuple("u1", "Benign", true), tuple("u2", "Pathogenic", false), tuple("u3", "Benign", false)))
      sv.updateSvDecisionTreeName("sv-tree")
      sv.isSvProcessed
    })
    val s2 = p.existingSample("S").get
    val sv2 = s2.dnaData.svData
    assertTrue(s2.isSvProcessed() && !s2.dnaData.shouldProcessSvData() && s2.dnaData.isSvDTValidState)
    assertEquals("[1,2]", scala.io.Source.fromInputStream(sv2.eventsStream).mkString)
    assertEquals(Map("Benign" -> 2, "Pathogenic" -> 1), sv2.classificationSummary().asScala)
    assertEquals(("sv-tree", Some("sv-tree")), (sv2.getSvDecisionTreeName, sv2.dTName))
    assertEquals(Seq(("u1", "n-u1", "Benign", "a", "pre", true, "vi"), ("u2", "n-u2", "Pathogenic", "a", "pre", false, "vi")),
      sv2.retrieveSvExtension().toSeq.take(2).map(t => (t.uuidStr, t.notes, t.classification, t.audits, t.preClassificationNote, t.mark, t.variantInterpretation)))

    edit(p, "S")(_.resetCnAndSv()) // the SV file and data type stay, the events go
    val r = dna(p).svData
    assertTrue(r.exists && !r.isSvProcessed && r.fileName == "x.vcf" && r.dataType == "VCF")

    edit(p, "S")(_.dnaData.deleteSvData())
    assertFalse(p.existingSample("S").get.hasSvData())

    // Creating from the DNAFileType.File path reuses the file just stored on the DNA data, so the
    // name and content come from y.vcf.
    edit(p, "S") { s => s.dnaData.storeFile(file("y.vcf", "copied")); s.dnaData.svData.create(LPath(DNAFileType.File.toString), "BND") }
    val c = dna(p).svData
    assertEquals(("BND", "y.vcf", "copied"), (c.dataType, c.fileName, text(c.streamSvFile().get)))
  }
}
