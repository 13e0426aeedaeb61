/*
 * Checks table-shaped domain data: classification summaries over genome data, guideline variant
 * rows, matched-sample counts, similar-case results, and how Tbl, GenomeData and plain values keep
 * their column types through IData's JSON text. Tables are built with TblBuilder or the shared
 * genome helper. Where storage matters they are sent through toString and parse, then read back
 * through the domain accessors.
 */
package bd.domainentities

import java.util.Date

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import bd.collections.genome.{GenomeData, GenomeDataBuilder}
import bd.collections.primitive._
import bd.collections.tbl.{Header, Tbl, TblBuilder, Tuple}
import bd.dbentities.core.{IData, LPath}
import bd.dbentities.query.QueryClient.SimilarCaseData
import bd.domainentities.core._
import bd.domainentities.query.{NumberOfMatchedSamples, NumberOfMatchedSamplesBuilder, SamplesWithSimilarCaseData}

class TablesTest {
  import TestServer.genome

  @Test def classificationSummaries(): Unit = {
    val arr = genome(GenomeDataBuilder.header("cls", new StringFormat),
      "chr1" -> Tuple(1, 2, "Pathogenic"), "chr1" -> Tuple(3, 4, ""), "chr2" -> Tuple(5, 6, "Pathogenic"))
    // The summary counts each classification across all chromosomes, and an empty classification
    // is counted under its own empty key.
    assertEquals(IData(Map("Pathogenic" -> 2, "" -> 1)), new ArrayEventClassificationSummary().calculateSummary(arr))
    // Empty genome data gives an empty map, not a missing result.
    assertEquals(Some(Map()), new ArrayEventClassificationSummary().calculateSummary(GenomeData.empty()).get())
    // Here the classification follows a notes column, and the counts show that only the cls value
    // is read: both rows count as Benign.
    val sv = genome(GenomeDataBuilder.standardPositionHeader ++ Header("notes" -> new StringFormat, "cls" -> new StringFormat),
      "chr1" -> Tuple(1, 2, "n", "Benign"), "chrX" -> Tuple(3, 4, "n", "Benign"))
    assertEquals(IData(Map("Benign" -> 2)), new SeqVarEventClassificationSummary().calculateSummary(sv))
    val ints = genome(GenomeDataBuilder.header("cls", new IntFormat), "chr1" -> Tuple(1, 2, 7))
    // A classification column of ints is rejected with a runtime exception.
    assertThrows(classOf[RuntimeException], () => new ArrayEventClassificationSummary().calculateSummary(ints))
    val svs = new SvEventClassificationSummary()
    assertEquals(Map("A" -> 2, "B" -> 1), svs.calculateSummary(Vector("A", "B", "A")))
    // A non-string entry fails the match inside the summary and surfaces as MatchError.
    assertThrows(classOf[MatchError], () => svs.calculateSummary(Vector("A", 3)))
  }

  @Test def guidelineVariantsThroughTbl(): Unit = {
    val b = new TblBuilder(GuidelineVariantsDbData.tblHeader)
    for ((g, dt, nd) <- Seq(("g1", true, false), ("g2", false, true), ("g3", true, true), ("g4", false, false))) {
      val row = GuidelineVariantDbRow(g, dt, nd)
      // Only the guideline and the detection byte are stored; detected and notDetected are rebuilt
      // from that byte when read back.
      b.add(Tuple.fromProduct((row.guideline, GuidelineVariantDbRow.toByte(row.detection))))
    }
    val tbl = IData.parse(IData(Map("t" -> b.extract())).toString).get("t").get.asInstanceOf[Tbl]
    // One flag set gives Some(true) or Some(false) with the matching flag; both set, or neither
    // set, give None with both flags false.
    assertEquals(Seq(("g1", Some(true), true, false), ("g2", Some(false), false, true), ("g3", None, false, false),
      ("g4", None, false, false)),
      GuidelineVariantsDbData("acmg", tbl).table.map(r => (r.guideline, r.detection, r.detected, r.notDetected)))
  }

  @Test def matchedCounts(): Unit = {
    val b = new NumberOfMatchedSamplesBuilder
    b.add("Gain", 1, 10, 3); b.add("Gain", 20, 30, 5)
    val snv = new TblBuilder(b.intHeader :+ ("alt" -> new StringFormat))
    snv.add(Tuple("7", "8", 2, "T"))
    // An extra type whose table is empty is still listed among the event types.
    val m = new NumberOfMatchedSamples(b.extract ++ Map("SNV" -> snv.extract(), "Empty" -> new TblBuilder(b.intHeader).extract()))
    assertEquals(Set("Gain", "SNV", "Empty"), m.getEventTypes())
    assertEquals(List((1, 10, 3), (20, 30, 5)), m.getDataIterator("Gain").get.map(r => (r.start, r.end, r.count)).toList)
    // The SNV table's extra alt column is read by the sequence-variant iterator, and its string
    // positions 7 and 8 come back as ints.
    assertEquals(List((7, 8, "T", 2)), m.getSeqvarDataIterator("SNV").get.map(r => (r.start, r.end, r.alt, r.count)).toList)
    // Asking for sequence-variant rows from a table without the alt column throws
    // IllegalAccessException.
    assertThrows(classOf[IllegalAccessException], () => m.getSeqvarDataIterator("Gain"))
    // An empty table gives None from both iterators.
    assertEquals((None, None), (m.getDataIterator("Empty"), m.getSeqvarDataIterator("Empty")))
    assertEquals(Some(5), m.find("Gain", 20, 30).map(_.i(2)))
    // find needs an exact start and end, so an end off by one or an unknown type gives None,
    // whereas getDataIterator throws for an unknown type.
    assertEquals((None, None), (m.find("Gain", 20, 31), m.find("Loss", 1, 10)))
    assertThrows(classOf[NoSuchElementException], () => m.getDataIterator("Loss"))
  }

  @Test def similarCases(): Unit = {
    val t = new TblBuilder(GenomeDataBuilder.standardPositionHeader ++
      Header("cls" -> new StringFormat, "notes" -> new StringFormat, "call" -> new IntFormat))
    // Null classification and notes cells must read back as an empty string and no notes.
    t.add(Tuple(1, 2, null, null, -1))
    t.add(Tuple("3", "4", "Benign", IData(Seq(Note.toMap(Note("ann", new Date(7L), "x")))).toString, 2))
    def scd(rank: Int, f: Map[String, Any]) = SimilarCaseData(rank, "T" + rank, f, 1000L * rank, t.extract())
    val a = new SamplesWithSimilarCaseData(Map("zeta" -> scd(1, Map("Sex" -> "F", "Age" -> 40, "X" -> null)),
      "alpha" -> scd(2, Map())))
    // alpha appears in both sets, and the concatenated result keeps its rank-3 entry; samples are
    // ordered by rank, giving beta (0), zeta (1), alpha (3).
    val all = a.concatenate(new SamplesWithSimilarCaseData(Map("beta" -> scd(0, Map()), "alpha" -> scd(3, Map()))))
    assertEquals(Seq("beta", "zeta", "alpha"), all.getSamples)
    // Only string-valued factors survive: the int Age and the null X are dropped.
    assertEquals(("T3", Map("Sex" -> "F")), (all.getSampleType("alpha"), all.getFactors("zeta")))
    // The processed date is the stored millisecond count, here 1000 times the rank.
    assertEquals(new Date(1000L), all.getProcessedDate("zeta"))
    val rows = all.getDataIterator("zeta").get.toList
    // Positions given as strings come back as ints, and the notes cell's JSON is parsed into Note
    // values.
    assertEquals(List((1, 2, "", 0, -1), (3, 4, "Benign", 1, 2)),
      rows.map(r => (r.start, r.end, r.classification, r.notes.length, r.call)))
    assertEquals("x", rows(1).notes.head.text)
    assertThrows(classOf[NoSuchElementException], () => all.getSampleType("nobody"))
  }

  // a Tbl and a GenomeData through IData's JSON and back; IData kinds and paths
  @Test def tablesThroughIDataJson(): Unit = {
    val h = GenomeDataBuilder.header("v", new DoubleFormat) ++
      Header("s" -> new StringFormat, "f" -> new BooleanFormat, "b" -> new ByteFormat)
    // Cells are given in mixed forms (strings, a long, an int, the text true) that the header's
    // formats are expected to convert.
    val g = genome(h, "chr1" -> Tuple("10", 20L, 1, null, "true", 3), "chrX" -> Tuple(5, 6, 2.5, "x", false, -1.0))
    val back = GenomeData.fromAnyData(h, IData.parse(IData(g.chroms).toString).natural).get
    assertEquals(g, back)
    def kinds(t: Tuple) = t.toSeq.map(c => if (c == null) null else c.getClass.getSimpleName)
    // After the round trip each cell has its column's type: 10 and 20L become Integer, 1 becomes
    // Double, the text true becomes Boolean and 3 becomes Byte.
    assertEquals(Seq("Integer", "Integer", "Double", null, "Boolean", "Byte"), kinds(back.chroms("chr1").rows.head))
    assertEquals((2, Set("chr1")), (back.size, back.excludeChroms(Seq("chrX")).chroms.keySet))
    // find returns the first matching row on a chromosome, here with byte column -1; an absent
    // chromosome gives None.
    assertEquals((Some(-1), None), (back.find("chrX", _.s(3) == "x").map(_.i(5)), back.find("chr9", _ => true)))
    // Input that is not a chromosome map gives None instead of an exception.
    assertEquals(None, GenomeData.fromAnyData(h, "nope"))
    val tbl = g.chroms("chrX")
    assertEquals(Some(tbl), IData.parse(IData(Map("t" -> tbl)).toString).get("t"))

    val d = IData.parse((IData.empty + ("i" -> 1) + ("l" -> 5000000000L) + ("s" -> 5L) + ("d" -> 2.0) + ("t" -> true)
      + ("n" -> Double.NaN) + (LPath("a", "b") -> "deep")).toString)
    // Whole numbers keep their kind through JSON: 1 stays Integer, while 5000000000 and the Long 5
    // stay Long.
    assertEquals(Seq("Integer", "Long", "Long", "Double", "Boolean"), Seq("i", "l", "s", "d", "t").map(d.get(_).get.getClass.getSimpleName))
    assertTrue(d.getDouble("n").get.isNaN)
    // A two-step LPath stores a nested value, and the empty path addresses the whole data.
    assertEquals((Some("deep"), d), (d.getString(LPath("a", "b")), d("")))
    // Adding at the empty path replaces the whole data with that value.
    assertEquals(IData(3), d + (("": LPath) -> 3))
  }
}
