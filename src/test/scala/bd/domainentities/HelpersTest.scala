/*
 * Checks small domain helpers one at a time: sample-class flags and names, gene panel rows,
 * transcript maps read from tab-separated streams, query-string building, aneusomy and circos
 * data, notes, Word report entries and privileges. Most tests build a value, send it through IData
 * and its JSON text with viaJson, rebuild it and compare. No server or login is used, so every
 * test works on values alone.
 */
package bd.domainentities

import java.util.Date

import scala.collection.JavaConverters._
import scala.collection.mutable

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import bd.common.io.Outputable
import bd.dbentities.core.IData
import bd.dbentities.io.NotFoundException
import bd.domainentities.core._
import bd.domainentities.query.DomainQueryClient
import legacy.bd.cgh.ChromosomeRegion

class HelpersTest {
  /**
   * Prints the data as JSON and parses it back, so a round trip also covers the text form and not
   * just the in-memory IData.
   */
  private def viaJson(d: IData): IData = IData.parse(d.toString)

  @Test def sampleClassesAndFileTypes(): Unit = {
    import SampleClass._
    // initCNV, selectableCNV, initSeqVar, selectableSeqVar, initSv, selectableSv
    val flags = Seq(ARRAY_ONLY -> "TFFFFF", NGS_ARRAY -> "TTTTFF", GXA_CYTO -> "TFTTFF", LOW_RES_WGS -> "TFFFFF",
      METH_CN -> "TTFTFF", OGM -> "TTFTTT", OGM_ONLY -> "TTFFTT", "other" -> "TFFFFF")
    // Each flag string reads T or F for the six predicates in the order of the comment above; for
    // example OGM expects TTFTTT, so initSeqVar is its only false flag, and the unknown name gets
    // the same flags as ARRAY_ONLY.
    for ((n, f) <- flags) assertEquals(f, Seq(initCNV(n), selectableCNV(n), initSeqVar(n), selectableSeqVar(n),
      initSv(n), selectableSv(n)).map(if (_) 'T' else 'F').mkString, n)
    // NAMES must list the seven known classes in exactly this order, without the unknown name at
    // the end.
    assertEquals(flags.map(_._1).init, NAMES.toSeq)
    // Every name but the first resolves by sampleClassByName; ARRAY_ONLY is the one name that does
    // not.
    NAMES.tail.foreach(n => assertEquals(n, sampleClassByName(n).get.name))
    assertEquals(None, sampleClassByName(ARRAY_ONLY))
    // Only the two OGM classes carry read-only attributes, 15 each, and an unknown name gets none.
    assertEquals(Seq(15, 15, 0, 0), Seq(OGM, OGM_ONLY, NGS_ARRAY, "other").map(readOnlyAttributeNames(_).length))
    assertEquals("Job ID", readOnlyAttributeNames(OGM).head)
    assertEquals((0, 0, ""), (attributeNames(OGM).length, extraDNAAttributes(OGM).length, getExtraDNAAttributesTitle(OGM)))
    assertEquals(Seq("file", "matched_file", "-file", "Tumor", "Normal", "Experiment", "Control"),
      DNAFileType.values.toSeq.map(_.toString))
    assertEquals(DNAFileType.Negative_File, DNAFileType.withName("-file"))
  }

  @Test def genePanels(): Unit = {
    val p = GenePanelDbData("panel", Seq("TP53", "BRCA1"))
    p.setPanelName("panel")
    // The region is an anonymous subclass whose chromosome name is fixed to chr1; its fractional
    // end 2000.5 is kept as written in the region string checked below.
    val region = new ChromosomeRegion(null, 0, 1001, 2000.5) { override def chromName(): String = "chr1" }
    p.addRow(GenePanelDbData.makeRowIData("Label", "EGFR", region, List("NM_1").asJava, List(region).asJava, 20.0))
    p.addRow(GenePanelDbData.makeRowIData("L2", "KRAS", null, null, List[ChromosomeRegion]().asJava, 0))
    val back = GenePanelDbData("panel", viaJson(p.toIData()))
    assertEquals("panel", back.getPanelName())
    val rows = (0 until back.getTableSize()).map(back.getRow)
    // The two genes passed at construction come back first, as rows whose label is the gene
    // symbol, followed by the added rows in order.
    assertEquals(Seq("TP53", "BRCA1", "Label", "L2"), rows.map(_.label))
    assertEquals(Seq("TP53", "BRCA1", "EGFR", "KRAS"), rows.map(_.symbol))
    val full = rows(2)
    assertEquals(("chr1:1001-2000.5", Seq("NM_1"), Seq("chr1:1001-2000.5"), 20.0),
      (full.regionString, full.transcript, full.exonStrings, full.coverageThresh))
    val bare = rows(3)
    // A row made with a null region and transcript and no exons reads back as an empty string,
    // empty lists and 0.0.
    assertEquals(("", Seq(), Seq(), 0.0), (bare.regionString, bare.transcript, bare.exonStrings, bare.coverageThresh))
    back.clearRows()
    // Clearing also removes the constructor's gene rows, so the rebuilt panel has no rows at all.
    assertEquals(0, GenePanelDbData("panel", back.toIData()).getTableSize())
    assertThrows(classOf[IndexOutOfBoundsException], () => back.getRow(0))
  }

  @Test def transcriptMapsFromStreams(): Unit = {
    def out(s: String) = Some(Outputable.fromBytes(s.getBytes("UTF-8")))
    // A key on several lines collects every value in line order, so ENST1 gives three ids; a blank
    // cell gives no mapping, and no stream at all gives an empty map.
    val ens = EnsRefseqTranscriptMap(out("ENST1\tNM_1\nENST2\t \nENST1\tNM_2\tNM_3\n"))
    assertEquals(Seq("NM_1", "NM_2", "NM_3"), ens.getMapping("ENST1").asScala)
    assertTrue(ens.getMapping("ENST2").isEmpty && EnsRefseqTranscriptMap(None).getMapping("ENST1").isEmpty)
    // The second column is split on commas with the spaces dropped, and later columns are ignored;
    // for a repeated gene the later line wins, so EGFR maps to NM_5 only.
    val can = CanonicalGeneTranscriptDataImpl(out("TP53\tNM_1, NM_2\textra\nEGFR\tNM_9\nEGFR\tNM_5\n"))
    assertEquals(Seq("NM_1", "NM_2"), can.lookup("TP53").asScala)
    assertEquals(Seq("NM_5"), can.lookupScala("EGFR"))
    assertTrue(can.lookup("KRAS").isEmpty && CanonicalGeneTranscriptDataImpl(None).lookupScala("TP53").isEmpty)
  }

  @Test def queryStrings(): Unit = {
    import DomainQueryClient._
    // Only the double quote gets a backslash; the backslash already in the input stays single, and
    // the result is wrapped in quotes.
    assertEquals("\"a\\\"b\\c\"", quotedWithEscapes("a\"b\\c"))
    assertEquals(Seq("+dna_attribute:\"a b\"=\"v\""), dnaAttributeQuerySeq(mutable.Map("a b" -> "v")))
    val no = Set.empty[String]
    // With the flag false, and each filter given only an include set with an empty exclude set,
    // the query comes back unchanged.
    assertEquals("q", getQueryString("q", (Set("A"), no), (Set("x"), no), false, (Set("s"), no)))
    // With the flag true, the processing-setting filter adds a sample term plus one optional term
    // per include and one negated term per exclude, and the status filter adds the same kinds of
    // terms.
    assertEquals("q+sample_term:\"DNAData:attributes:Processing Setting\" dna_attribute:\"Processing Setting\"=\"p1\"" +
      " -dna_attribute:\"Processing Setting\"=\"p2\" dna_attribute:\"Status\"=\"ok\" -dna_attribute:\"Status\"=\"bad\"",
      getQueryString("q", (no, no), (Set("p1"), Set("p2")), true, (Set("ok"), Set("bad"))))
    val locked = "+sample_attribute:" + Sample.LOCKED_BY
    // A single include paired with an exclude becomes one required term with an unquoted key and a
    // trailing space; the exclude S2 adds nothing.
    assertEquals("q +dna_attribute:stage=\"S1\" ", getQueryString("q", (Set("S1"), Set("S2")), (no, no), false, (no, no)))
    // With two real includes the terms become optional and quoted, the exclude is negated, and
    // LOCKED among the includes is replaced by a required locked-by term at the end.
    assertEquals("q dna_attribute:\"stage\"=\"S1\" dna_attribute:\"stage\"=\"S3\" -dna_attribute:\"stage\"=\"S2\" " + locked,
      getQueryString("q", (Set("S1", "S3", Sample.LOCKED), Set("S2")), (no, no), false, (no, no)))
    // When LOCKED is the only include, just the locked-by term is added and the exclude is
    // dropped.
    assertEquals("q " + locked, getQueryString("q", (Set(Sample.LOCKED), Set("S2")), (no, no), false, (no, no)))
  }

  @Test def aneusomyAndCircosThroughIData(): Unit = {
    // The chr1 call uses the three-argument constructor, while the chrX call also passes a
    // confidence of 0.9; flat compares confidence by its string form.
    def calls(c: Int) = AneusomyGenomeCalls(Map("chr1" -> new AneusomyCall(c, 0.5, 3.0),
      "chrX" -> new AneusomyCall(-c, -0.25, 1.0, 0.9)))
    def flat(g: AneusomyGenomeCalls) =
      g.chrMap.map { case (k, c) => (k, (c.aneusomy, c.medianProbeVal, c.estimateCopyNum, c.confidence.toString)) }
    val whole = AneusomyCalls(viaJson(AneusomyCalls.toIData(AneusomyCalls(calls(1)))))
    // Built from whole-chromosome calls alone, p and q come back as None and the version is 1.0.
    assertEquals((flat(calls(1)), None, None, "1.0"), (flat(whole.wholeChr), whole.p, whole.q, whole.version))
    val arms = AneusomyCalls(viaJson(AneusomyCalls.toIData(AneusomyCalls(calls(1), calls(2), calls(3)))))
    assertEquals(Seq(1, 2, 3).map(c => flat(calls(c))), Seq(arms.wholeChr, arms.p.get, arms.q.get).map(flat))
    val call = Map("aneusomy" -> 1, "medianProbeVal" -> 0.5, "estCopyNum" -> 3.0)
    // Each map lacks one required part (the version, the whole-chromosome calls, or a call's
    // confidence), and each must fail with the message paired with it.
    for ((data, msg) <- Seq(
      Map("wholeChromosome" -> Map()) -> "Aneusomy data missing version.",
      Map("version" -> "1.0") -> "Whole Chromosome aneusomy data missing.",
      Map("version" -> "1.0", "wholeChromosome" -> Map("chr1" -> call)) -> "Aneusomy data missing value confidence"))
      assertEquals(msg, assertThrows(classOf[IllegalStateException], () => AneusomyCalls(IData(data))).getMessage)

    val circos = CircosAnnotationsDbData(Seq(CircosAnnotEntry("chr1:1-20", "a"), CircosAnnotEntry("chr2:5-9", "b")))
    assertEquals(circos, CircosAnnotationsDbData(viaJson(CircosAnnotationsDbData.toIData(circos))))
    // Empty IData yields no annotations rather than an error.
    assertEquals(Seq(), CircosAnnotationsDbData(IData.empty).annotations)
    val e = assertThrows(classOf[IllegalStateException], () => CircosAnnotationsDbData(IData(Seq(Map("chromRegion" -> "x")))))
    assertEquals("Circos annotation data missing value text", e.getMessage)
  }

  @Test def notes(): Unit = {
    val n = Note("ann", new Date(1234567L), "<b>hi</b>")
    assertEquals(Note.SUPPORTED_HTML_VERSION, n.version)
    assertEquals(n, Note.fromMap(Note.toMap(n)))
    val old = Map("author" -> "bob", "time" -> "5", "text" -> "t")
    // A stored note without a version reads as UNSUPPORTED_HTML_VERSION, and its time string is
    // taken as milliseconds.
    assertEquals(Note("bob", new Date(5L), "t", Note.UNSUPPORTED_HTML_VERSION), Note.fromMap(old))
    assertEquals(0, Note.parseNotes("").length)
    // A JSON object rather than a list of notes yields no notes, as does empty text.
    assertEquals(0, Note.parseNotes("{\"a\":1}").length)
    val json = IData(Seq(Note.toMap(n), old + ("version" -> "1"))).toString
    // Entries come back in stored order, and the old map tagged with version 1 reads as
    // PLAINTEXT_VERSION.
    assertEquals(Seq(n, Note("bob", new Date(5L), "t", Note.PLAINTEXT_VERSION)), Note.parseNotes(json).toSeq)
  }

  @Test def wordReports(): Unit = {
    // The report's unapply form is stored under its name, as a map from report name to value.
    val data = viaJson(IData(Map("Rep" -> WordReport.unapply(new WordReport("Rep", "ENC==", Seq("a", "b"))))))
    val back = WordReport("Rep", data)
    assertEquals(("Rep", "ENC==", Seq("a", "b")), (back.name, back.encryptedTemplate, back.tags))
    // Looking up a name absent from the data throws instead of returning nothing.
    assertThrows(classOf[NoSuchElementException], () => WordReport("Other", data))
  }

  @Test def privileges(): Unit = {
    (Privilege.availablePrivileges :+ Privilege.EDIT_SETTINGS).foreach(p => assertSame(p, Privilege.stringToPrivllege(p.name)))
    val e = assertThrows(classOf[NotFoundException], () => Privilege.stringToPrivllege("editNotes"))
    assertEquals("Privilege editNotes not found.", e.getMessage)
    val u = new UserInfo("bob", "Bob", "b@x", Array(Privilege.EDIT_FACTORS), 1)
    // hasPrivilege takes a privilege name: EditNotes exists but is not granted to this user, while
    // an unknown name throws NotFoundException.
    assertEquals((true, false), (u.hasPrivilege("EditFactors"), u.hasPrivilege("EditNotes")))
    assertThrows(classOf[NotFoundException], () => u.hasPrivilege("Nope"))
  }
}
