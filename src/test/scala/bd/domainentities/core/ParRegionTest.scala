/*
 * Checks splitting and lookup of pseudoautosomal regions on the Tiny organism, first for plain
 * coordinate ranges and then for a list of valued regions.
 */
package bd.domainentities.core

import legacy.bd.cgh.ValuedRegions
import legacy.bd.cgh.model.ValuedRegionLists
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.collection.JavaConverters._

class ParRegionTest {
  // PARs chrX 11-30, 101-110; chrY 1-20, 61-70
  @Test def splitsRangesAtPARs(): Unit = {
    val m = Tiny.load("u37")
    val par = m.getPARRegionData
    def split(chr: String, lo: Double, hi: Double) = par.splitRangeIntoPARAndNonPARRegions(chr, lo, hi).map(_.serialize).toSeq
    assertTrue(par.hasPARRegions)
    // A range over all of chrX is cut at each PAR boundary into five pieces that alternate between
    // non-PAR and PAR. A range inside one PAR stays whole, and one that crosses a PAR end is split
    // at 30/31.
    assertEquals(Seq("chrX:1-10", "chrX:11-30", "chrX:31-100", "chrX:101-110", "chrX:111-120"), split("chrX", 1, 120))
    assertEquals(Seq("chrX:15-25"), split("chrX", 15, 25))
    assertEquals(Seq("chrX:25-30", "chrX:31-40"), split("chrX", 25, 40))
    assertEquals(Seq("chr1:1-120"), split("chr1", 1, 120))
    assertTrue(par.isPARRegion("chrX", 11, 30)); assertFalse(par.isPARRegion("chrX", 25, 35))
    assertFalse(par.isPARRegion("chr1", 1, 5))
    assertTrue(par.isPARChromosome("chrY")); assertFalse(par.isPARChromosome("chr1"))
    assertEquals(Seq("chrX:101-110", "chrY:61-70"), par.getXYPARRegions(101).map(_.serialize).toSeq)
    assertEquals(Seq(), par.getXYPARRegions(110).toSeq)
    assertEquals(Seq("chrY:1-20", "chrY:61-70"), par.getParRegions("chrY").map(_.serialize).toSeq)
    assertEquals(Seq(), par.getParRegions("chr1").toSeq)

    val b = ValuedRegionLists.create[String](m)
    b.add(ValuedRegions.create(m, m.getChromosomeIndex("chr1"), 5, 50, "a"))
    b.add(ValuedRegions.create(m, m.getChromosomeIndex("chrY"), 15, 65, "y"))
    // The chrY region 15-65 splits at both PAR edges into 15-20, 21-60 and 61-65, each keeping the
    // value y. The chr1 region passes through untouched.
    assertEquals(Seq("chr1:5-50=a", "chrY:15-20=y", "chrY:21-60=y", "chrY:61-65=y"),
      par.splitIntoPARAndNonPARRegions(b.extract()).asScala.map(_.toString).toSeq)
  }
}
