/*
 * Answers queries over a table of PAR regions keyed by chromosome, turning table rows into
 * ChromosomeRegion objects for one organism, with each row's first two values read as start and
 * end. The splitting methods cut a single range, or every entry of a valued region list, at PAR
 * boundaries, while chromosomes absent from the table pass through unsplit. The other queries test
 * whether a span lies inside one PAR row, list a chromosome's rows, or pair chrX rows with chrY
 * rows by position.
 */
package bd.domainentities.core

import legacy.bd.cgh.model.{OrganismInfo, ValuedRegionList, ValuedRegionLists, PARRegionData}
import bd.collections.genome.GenomeData
import bd.collections.tbl.Tbl
import legacy.bd.cgh.ValuedRegions
import legacy.bd.cgh.ChromosomeRegion

import collection.JavaConversions._

class PARRegionDataImpl(gdPARRegions : GenomeData, org : OrganismInfo) extends PARRegionData {

  def createChrRegion(chr : String, start : Double, end : Double) : ChromosomeRegion =
    ChromosomeRegion.create(org, chr, start, end)

  override def hasPARRegions() : Boolean = gdPARRegions.size > 0

  // splits [low, high] at the PAR region boundaries of the chromosome
  override def splitRangeIntoPARAndNonPARRegions(chr : String, low : Double, high : Double) : Array[ChromosomeRegion] = {

    // A chromosome with no PAR rows comes back as one region covering the whole range.
    if (!isPARChromosome(chr)) return Array(ChromosomeRegion.create(org, chr, low, high))

    val result = collection.mutable.ArrayBuffer[ChromosomeRegion]()

    val parRegions = gdPARRegions.chroms(chr).iterator.iter
    var currentLow = low
    var done = false

    // Walks the chromosome's PAR rows in table order, with currentLow marking the start of the
    // part not yet emitted, and skips rows that do not overlap [currentLow, high]. For example,
    // the range 1..100 with one PAR row 10..20 gives 1..9 and 10..20 here, then 21..100 after the
    // loop.
    while(!done && parRegions.hasNext){
      val parRegion = parRegions.next()
      val parStart = parRegion.i(0)
      val parEnd = parRegion.i(1)

      if (high >= parStart && currentLow <= parEnd) {
        // overlap
        if (currentLow < parStart) {
          // The gap before the PAR region ends at parStart - 1, so adjacent pieces never share a
          // coordinate.
          result += createChrRegion(chr, currentLow, parStart - 1)
          currentLow = parStart
        }

        if (high <= parEnd) {
          result += createChrRegion(chr, currentLow, high)
          done = true
        } else {
          result += createChrRegion(chr, currentLow, parEnd)
          currentLow =  parEnd + 1
        }
      }
    }

    // Whatever lies past the last overlapping PAR region becomes a final piece; done means the
    // range already ended inside a PAR region.
    if (!done && currentLow <= high){
      result += createChrRegion(chr, currentLow, high)
    }

    result.toArray

  }

  override def isPARRegion(chromName: String, start: Double, end: Double): Boolean =
    // True only when a single PAR row on the chromosome contains the whole span, so a span that
    // crosses a boundary gives false.
    gdPARRegions.find(chromName, tuple => start >= tuple.i(0) && end <= tuple.i(1)).isDefined

  override def isPARChromosome(chr: String): Boolean = gdPARRegions.chroms.keySet.contains(chr)

  override def splitIntoPARAndNonPARRegions[T](toSplit: ValuedRegionList[T]) : ValuedRegionList[T] = {

    val builder = ValuedRegionLists.create[T]()

    for (vr  <- toSplit) {
      val region = vr.getRegion
      if (!isPARChromosome(vr.getRegion.chromName())) {
        builder.add(vr)
      } else {
        val splitResult = splitRangeIntoPARAndNonPARRegions(region.chromName(), region.start(), region.end())
        for (chrRegion <- splitResult)
          // Each piece keeps the value of the entry it was cut from.
          builder.add(ValuedRegions.create[T](org, chrRegion.chromosome(), chrRegion.start(), chrRegion.end(), vr.getValue))
      }
    }

    builder.extract()
  }

  override def getXYPARRegions(start: Double): Array[ChromosomeRegion] = {
    val result = collection.mutable.ArrayBuffer[ChromosomeRegion]()

    val parXRegions = gdPARRegions.chroms("chrX").iterator.iter
    val parYRegions = gdPARRegions.chroms("chrY").iterator.iter

    while(parXRegions.hasNext){
      val parXRegion = parXRegions.next()
      val parYRegion = parYRegions.next()

      val parXStart = parXRegion.i(0)
      val parXEnd = parXRegion.i(1)

      // Rows are matched by position, so the nth chrX row pairs with the nth chrY row. start
      // counts as inside when parXStart <= start < parXEnd, and each match adds the X region
      // followed by its Y partner.
      if (start >= parXStart && start < parXEnd) {
        result += createChrRegion("chrX", parXStart, parXEnd)
        result += createChrRegion("chrY", parYRegion.i(0), parYRegion.i(1))
      }

    }
    result.toArray
  }

  override def getParRegions(chr: String): Array[ChromosomeRegion] = {
    gdPARRegions.chroms.get(chr) match {
      case Some(tbl) => getParRegions(chr, tbl)
      // A chromosome with no PAR rows gives an empty array.
      case None => Array()
    }

  }

  private def getParRegions(chr: String, tbl : Tbl) : Array[ChromosomeRegion] = {
    val result = collection.mutable.ListBuffer[ChromosomeRegion]()
    val iter = tbl.iterator.iter

    while(iter.hasNext){
      val parRegion = iter.next
      val parStart = parRegion.i(0)
      val parEnd = parRegion.i(1)
      result += ChromosomeRegion.create(org, chr, parStart, parEnd)
    }

    result.toArray
  }
}
