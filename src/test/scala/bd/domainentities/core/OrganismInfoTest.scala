/*
 * Tests organism reference data built from a tiny genome written as text resources. Tiny.write
 * lays down per-build cytoband, gene, base, PAR, transcript, annotation and chromosome-structure
 * files, plus an organism-wide mito gene list. Tiny.load writes them, logs in and loads the
 * wrapper from the logged-in user's resource store, so writing has to come before loading. The
 * tests check caching and streaming flags, genome coordinate arithmetic, gene and transcript
 * lookups, gene-base merging, PAR data, centromere and telomere overlaps, and the chromosome-name
 * and build-version helpers.
 */
package bd.domainentities.core

import bd.common.io.Outputable
import bd.domainentities.TestServer
import legacy.bd.util.CompletionException
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.collection.JavaConverters._

/** A tiny organism "Tiny": chr1 200, chr2 150, chrX 120, chrY 80, chrM 16 bases. */
object Tiny {
  val BIN = "0\t"
  def write(build: String): Unit = {
    def f(name: String, text: String) = TestServer.resource(s"Organisms/Tiny/$build/$name", text)
    f("cytoband.txt", "chr1\t0\t100\tp1\tgneg\nchr1\t100\t200\tq1\tgneg\nchr2\t0\t150\tp1\tgneg\n" +
      "chrX\t0\t120\tp1\tgneg\nchrY\t0\t80\tp1\tgneg\nchrM\t0\t16\tp1\tgneg\n")
    // Each gene line holds a transcript, chromosome, strand, start and end pairs, an exon count,
    // comma-terminated exon starts and ends, a zero and the gene name. GENEA appears on both chr1
    // and chrM, which the gene-region checks rely on.
    f("refseq_genes.txt", Seq("NM_1\tchr1\t+\t10\t60\t10\t60\t2\t10,40,\t20,60,\t0\tGENEA",
      "NM_2\tchr1\t+\t30\t80\t30\t80\t1\t30,\t80,\t0\tGENEA", "NM_3\tchr2\t-\t0\t50\t0\t50\t2\t0,30,\t10,50,\t0\tGENEB",
      "NM_4\tchrM\t+\t0\t10\t0\t10\t1\t0,\t10,\t0\tMTG", "NM_5\tchrM\t+\t11\t16\t11\t16\t1\t11,\t16,\t0\tGENEA")
      .map(BIN + _).mkString("\n"))
    f("genebases.txt", "GENEA=base1\n")
    f("genebases_defaults.txt", "default= dflt \nGENEA=other\nGENEB=b2\n")
    f("regionbases.txt", "r1=rb\n")
    f("PAR_Regions.txt", "# PARs\nchrX:11-30\nchrX:101-110\nchrY:1-20\nchrY:61-70\n")
    f("canonical_transcripts.txt", "GENEA\tNM_1, NM_2\n")
    f("ensrefseq_transcript_map.txt", "ENST1\tNM_1\n")
    f("annotations.txt", "GENEA\tkinase\n")
    f("centromeres.txt", "chr1\t90\t110\nchr2\t70\t80\n")
    f("telomeres.txt", "chr1\t1\t10\nchr1\t191\t200\nchr2\t1\t5\n")
    // The mito gene list sits at organism level rather than under a build, so every build of Tiny
    // shares it.
    TestServer.resource("Organisms/Tiny/chrM_genes.txt", "MTG\n")
  }
  def load(build: String, chrM: Boolean = true): OrganismInfoWrapper = {
    write(build)
    TestServer.login()
    SimpleOrganismInfo.getOrganismInfo("Tiny", build, NexusUser.user.resourceStore, chrM).asInstanceOf[OrganismInfoWrapper]
  }
}

class OrganismInfoTest {
  import SimpleOrganismInfo._

  @Test def organismLoadedFromResources(): Unit = {
    Tiny.write("t37")
    TestServer.login()
    val rs = NexusUser.user.resourceStore
    // Before any load the organism is expected to stream from the server, and after the chrM load
    // it no longer does. The three-argument form stays true until the load at 56 passes the extra
    // flag.
    assertTrue(willStreamFromServer("Tiny", "t37"))
    val m = getOrganismInfo("Tiny", "t37", rs, true).asInstanceOf[OrganismInfoWrapper]
    assertFalse(willStreamFromServer("Tiny", "t37"))
    assertTrue(willStreamFromServer("Tiny", "t37", true))
    val n = getOrganismInfo("Tiny", "t37", false).asInstanceOf[OrganismInfoWrapper]
    assertEquals(m, getOrganismInfo("Tiny", "t37"))
    assertNotEquals(m, n)
    // The no-chrM wrapper, a fresh lookup of it and its base organism collapse into one set
    // element, so they must be equal with matching hash codes.
    assertEquals(1, scala.collection.immutable.HashSet[Any](n, getOrganismInfo("Tiny", "t37", false), n.getBaseOrganism).size)
    val a = getOrganismInfo("Tiny", "t37", rs, false, true).asInstanceOf[OrganismInfoWrapper]
    assertFalse(willStreamFromServer("Tiny", "t37", true))
    assertEquals("kinase", a.getExternalAnnotationMap.get("GENEA"))

    assertEquals(Seq("chr1", "chr2", "chrX", "chrY", "chrM"), m.chromosomeNames.toSeq)
    assertEquals(Seq(200L, 150L, 120L, 80L, 16L), m.chromosomes.map(_.size).toSeq)
    assertEquals(Seq("chr1", "chr2", "chrX", "chrY"), n.chromosomeNames.toSeq)
    // The 566 comes from 200+150+120+80+16. Dropping chrM's 16 gives 550, and the autosomes chr1
    // and chr2 give 350.
    assertEquals(566.0, m.genomeSize, 0); assertEquals(550.0, n.genomeSize, 0)
    assertEquals(350L, n.autosomeSize)
    assertEquals(200.0, m.offset("chr2"), 0)
    // Index 1 is chr2, whose offset is chr1's 200 bases, so base 20 lands at 220. The next lines
    // map 220 back to chr2 at 20.
    assertEquals(220.0, m.genomePosition(1, 20), 0)
    val r = m.pointToRegion(null, 220)
    assertEquals(("chr2", 20.0), (r.chromName, r.start))
    // Position 200 is chr1's last base and 201 is chr2's first. Position 560 falls in chrM
    // (551-566), and without chrM, past the 550-base end, the last index 3 is expected.
    assertEquals(0, m.getChromosomeIndexAtPosition(200)); assertEquals(1, m.getChromosomeIndexAtPosition(201))
    assertEquals(4, m.getChromosomeIndexAtPosition(560)); assertEquals(3, n.getChromosomeIndexAtPosition(560))
    assertNull(m.getChromosome("chrZ"))
    assertThrows(classOf[IllegalArgumentException], () => n.pointToRegion("chrM", 5))

    // genes: chrM genes only with chrM, GENEA on chr1 and chrM
    assertEquals(Set("GENEA", "GENEB", "MTG"), m.getGeneNames.asScala.toSet)
    assertEquals(Set("GENEA", "GENEB"), n.getGeneNames.asScala.toSet)
    assertEquals(Set("chr1:11-80", "chrM:12-16"), m.geneRegionMap.get("GENEA").asScala.map(_.serialize).toSet)
    assertEquals(Set("chr1:11-80"), n.geneRegionMap.get("GENEA").asScala.map(_.serialize).toSet)
    assertEquals(2, m.genes.get("chrM").size); assertEquals(1, m.genes.get("chr2").size)
    assertNotNull(m.getTranscriptRecordOrNull("MTG", "NM_4")); assertNull(n.getTranscriptRecordOrNull("MTG", "NM_4"))
    assertEquals(Seq("NM_1", "NM_2"), m.getGeneTranscriptNames("GENEA", m.pointToRegion("chr1", 50)).toSeq)
    assertEquals(Seq("NM_5"), m.getGeneTranscriptNames("GENEA", m.pointToRegion("chrM", 14)).toSeq)
    // NM_3 is on the minus strand, so its exons 0-10 and 30-50 come back in position order but
    // numbered 2 then 1.
    assertEquals(Seq("chr2:1-10=2", "chr2:31-50=1"),
      m.getTranscriptExons("GENEB", "NM_3", m.pointToRegion("chr2", 5)).asScala.map(_.toString).toSeq)
    assertEquals(Seq("NM_1", "NM_2"), m.getGeneCanonicalTranscript.lookupScala("GENEA"))
    assertEquals(Seq("NM_1"), m.ensemblRefseqTranscriptMapping("ENST1").asScala.toSeq)
    assertEquals(Seq("MTG"), m.mitoGenes.asScala)

    // bases: the specific file wins, defaults fill the rest
    assertEquals(Seq("GENEA" -> "base1", "default" -> "dflt ", "GENEB" -> "b2"), m.getGeneBasesAsMap.asScala.toSeq)
    assertEquals("dflt", m.getDefaultGeneBase); assertEquals("", m.getDefaultOncoGeneBase)
    assertEquals("rb", m.getRegionBasesAsMap.get("r1"))
    assertEquals(Seq("chrX:11-30", "chrX:101-110"), m.getPARRegionData.getParRegions("chrX").map(_.serialize).toSeq)

    // centromeres and telomeres
    assertTrue(m.hasExtraChromStructureData)
    // chr1's centromere spans 90-110, its left telomere 1-10 and its right telomere 191-200. So
    // points 100 and 5 overlap, while 50 and 195 do not.
    assertTrue(m.overlapsAvailableCentromeres(m.pointToRegion("chr1", 100)))
    assertFalse(m.overlapsAvailableCentromeres(m.pointToRegion("chr1", 50)))
    assertTrue(m.overlapsAvailableLeftTelomeres(m.pointToRegion("chr1", 5)))
    assertFalse(m.overlapsAvailableLeftTelomeres(m.pointToRegion("chr1", 195)))
    assertTrue(m.overlapsAvailableRightTelomeres(n.pointToRegion("chr1", 195)))

    // No files exist for build none37, so loading is expected to fail with a message naming the
    // cytoband file.
    val e = assertThrows(classOf[RuntimeException], () => getOrganismInfo("Tiny", "none37", rs, true))
    assertTrue(e.getMessage.contains("cytoband.txt"))
  }

  // plain rules
  @Test def namesVersionsAndChromStructure(): Unit = {
    // Bare numbers and X gain the chr prefix, MT and chrMT become chrM, and lowercase x is left
    // unchanged.
    assertEquals(Seq("chr1", "chrX", "x", "chrM", "chrM", "chr22"), Seq("1", "X", "x", "MT", "chrMT", "chr22").map(getCanonicalChromName))
    val m = Tiny.load("u37")
    assertEquals("hg19", ucscVersion(m))
    assertEquals(Seq("hg18", "hg38"), Seq("NCBI36.1", "GRCh38").map(b => ucscVersion(new SimpleOrganismInfo("Tiny", b, Array()))))
    assertEquals(Seq("chr1", "chr2", "chrX", "chrY"), excludeChromosomes(Array("chrM", "chrm"), m.chromosomes).map(_.name).toSeq)

    def bytes(s: String) = Outputable.fromBytes(s.getBytes)
    val s = ExtraChromStructure.load(m, bytes("chr1\t90\t110\n"), bytes("chr1\t1\t10\nchr1\t191\t200\n"))
    assertEquals((1, 1, 1), (s.centromeres.get("chr1").size, s.leftTelomeres.get("chr1").size, s.rightTelomeres.get("chr1").size))
    assertThrows(classOf[CompletionException], () => ExtraChromStructure.load(m, bytes("chr1\t90\t110\n"), bytes("chr2\t1\t5\n")))
    TestServer.resource("Organisms/Tiny/half37/centromeres.txt", "chr1\t90\t110\n")
    val half = new SimpleOrganismInfo("Tiny", "half37", m.chromosomes)
    assertEquals(None, ExtraChromStructure.load(half, NexusUser.user.resourceStore))
    assertNull(attachAnnotations(half).get("GENEA")) // no annotations file: empty map
  }
}
