/*
 * Drives the sequence-variant data of one DNA sample through three write rounds on the test server
 * and checks the result after each. Every write runs inside TestServer.edit, and every check goes
 * through reload, which fetches the sample anew, so the assertions see stored state rather than
 * the objects just edited. The first round creates the record with a source URI, a setting file
 * and a Nirvana header. The second stores the events file and notes classification, after which
 * the data counts as processed. The third sets a decision tree and an explicit summary, and
 * deletion ends the test.
 */
package bd.domainentities.core

import java.io.File
import java.net.URI
import java.nio.file.Files

import bd.collections.genome.GenomeDataBuilder
import bd.collections.tbl.Tuple
import bd.dbentities.io.iae.gson.{IAEDataSource, IAEExclusionStrategy}
import bd.domainentities.TestServer
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.collection.JavaConverters._
import scala.io.Source

class SeqVarTest {
  /**
   * Writes the text as UTF-8 into a temporary file that is removed at JVM exit, since storeSetting
   * and storeEvents take files.
   */
  private def file(text: String): File = {
    val f = File.createTempFile("seqvar", ".json")
    f.deleteOnExit()
    Files.write(f.toPath, text.getBytes("UTF-8"))
    f
  }

  /**
   * The vid joins 1, the position, ref and alt with dashes, so variant(200, "C", "G") yields
   * 1-200-C-G, the vid later read back from the second position.
   */
  private def variant(pos: Int, ref: String, alt: String) =
    s"""{"vid":"1-$pos-$ref-$alt","chromosome":"chr1","begin":$pos,"end":$pos,"refAllele":"$ref","altAllele":"$alt","variantType":"SNV"}"""

  /**
   * Holds three positions with one, two and no variants, which matches the expected counts 1, 2,
   * 0. The whole string is compared character for character with eventsStream, so any edit here
   * changes that expectation.
   */
  private val nirvana =
    s"""{"header":{"annotator":"Nirvana 3.2","dataSources":[{"name":"ClinVar","version":"1"}]},
       |"positions":[
       |{"chromosome":"chr1","position":100,"refAllele":"A","altAlleles":["G"],"filters":["PASS"],"variants":[${variant(100, "A", "G")}]},
       |{"chromosome":"chr1","position":200,"refAllele":"C","altAlleles":["T","G"],"variants":[${variant(200, "C", "T")},${variant(200, "C", "G")}]},
       |{"chromosome":"chr2","position":50,"refAllele":"T","altAlleles":["A"]}],
       |"genes":[{"name":"BRCA1"}]}""".stripMargin

  @Test def sequenceVariants(): Unit = {
    val user = TestServer.login()
    val project = user.project(TestServer.unique("seqvar"))
    project.create()
    val sample = project.sample("S1")
    sample.create("Blood")
    def reload = project.existingSample("S1").get
    def transact(f: DNASampleData => Unit): Unit = TestServer.edit(project, "S1")(s => f(s.dnaData))
    val header = NirvanaHeader("Nirvana 3.2", "91.26",
      Seq(IAEDataSource("ClinVar", "2020", "2020-03-02"), IAEDataSource("dbSNP", "151", "2018-04-01")))
    transact { d =>
      d.create("Array", "Acme", "P1", "Human", "hg19", "alice")
      d.setArrayDecisionTreeName("arrayTree")
      val sv = d.seqvarData
      sv.create(new DbURI(new URI("file:/data/s1.vcf")), "WGS", "std")
      sv.updateSeqVarProcVersion("2.1")
      sv.storeSetting(file("setting-text"))
      sv.saveNirvanaHeader(header)
    }
    // After the first round nothing is processed, and eventsStream fails with the
    // MISSING_EVENTS_FILE message until events are stored.
    var sv = reload.dnaData.seqvarData
    assertTrue(sv.exists)
    assertFalse(sv.hasEvents)
    assertFalse(sv.isSeqVarProcessed)
    assertEquals("file:/data/s1.vcf", sv.getSrcFileURI.uri.toString)
    assertEquals(("std", Some("std"), "WGS", Some("2.1")), (sv.getSettingName(), sv.settingName, sv.getDataTypeName, sv.procVersion))
    assertEquals("setting-text", Source.fromInputStream(sv.streamSetting().get.toStreamable.inputStream).mkString)
    val h = sv.getNirvanaHeader
    assertEquals((header.annotator, header.dataVersion, header.dataSources.toSet), (h.annotator, h.dataVersion, h.dataSources.toSet))
    assertEquals(SeqVarData.MISSING_EVENTS_FILE, assertThrows(classOf[RuntimeException], () => sv.eventsStream()).getMessage)

    val notes = new GenomeDataBuilder(SeqVarData.EXT_HEADER)
    Seq(("chr1", 100, "Pathogenic"), ("chr1", 200, "Pathogenic"), ("chr2", 50, "Benign")).foreach { case (c, p, cls) =>
      notes.add(c, Tuple(p, p, "note", cls, "NM_1", "", "", false, "", "")) }
    val notesData = notes.extract()
    // edit returns the block's result, so this checks that storeEvents makes the data processed
    // within the same edit.
    assertTrue(TestServer.edit(project, "S1") { s =>
      val sv = s.dnaData.seqvarData
      sv.storeEvents(file(nirvana))
      sv.storeNotesClassif(notesData)
      sv.updateDataTypeName("Panel")
      sv.isSeqVarProcessed
    })
    sv = reload.dnaData.seqvarData
    assertTrue(sv.isSeqVarProcessed)
    assertEquals(("file:/data/s1.vcf", "std", "Panel"), (sv.getSrcFileURI.uri.toString, sv.getSettingName(), sv.getDataTypeName))
    // no sequence-variant tree: the array tree name is answered
    assertEquals("arrayTree", sv.getSeqVarDecisionTreeName)
    assertEquals(nirvana, Source.fromInputStream(sv.eventsStream(), "UTF-8").mkString)
    // assertSame checks that each parsed variant points back to the very position object it sits
    // in.
    val positions = sv.retrieveEvents(new IAEExclusionStrategy())
    assertEquals(Seq("chr1:100", "chr1:200", "chr2:50"), positions.map(p => p.getChromosome + ":" + p.getPosition))
    assertEquals(Seq(1, 2, 0), positions.map(_.getVariants.size))
    for (p <- positions; v <- p.getVariants.asScala) assertSame(p, v.getParent)
    assertEquals("1-200-C-G", positions(1).getVariants.get(1).getVid)
    assertEquals(Seq("A", "C", "T"), positions.map(_.getRefAllele))
    // Excluding refAllele empties it on both positions and variants, while other fields such as
    // altAllele still load.
    val skipped = sv.retrieveEvents(new IAEExclusionStrategy("refAllele"))
    assertEquals(Seq(null, null, null), skipped.map(_.getRefAllele))
    assertNull(skipped.head.getVariants.get(0).getRefAllele)
    assertEquals("G", skipped.head.getVariants.get(0).getAltAllele)
    assertEquals(notesData, sv.notesClassif.get)
    // The summary counts classifications from the stored notes: two Pathogenic at the chr1
    // positions and one Benign at chr2.
    assertEquals(Map("Pathogenic" -> 2, "Benign" -> 1), sv.classificationSummary().asScala.toMap)

    transact { d =>
      val sv = d.seqvarData
      sv.updateSeqVarDecisionTreeName("tree")
      // A stored summary map replaces the counted one, so after reload only Benign -> 5 is
      // reported.
      sv.storeClassificationsSummaryMap(Map("Benign" -> 5))
    }
    sv = reload.dnaData.seqvarData
    // Once a sequence-variant tree is set, it wins over the array tree.
    assertEquals((Some("tree"), "tree"), (sv.dTName, sv.getSeqVarDecisionTreeName))
    assertEquals(Map("Benign" -> 5), sv.classificationSummary().asScala.toMap)

    transact(_.deleteSeqVarData())
    assertFalse(reload.hasSeqVarData())
    assertThrows(classOf[RuntimeException], () => reload.dnaData.seqvarData.eventsStream())
  }
}
