package legacy.bd.cgh.model

import legacy.bd.cgh.ChromosomeRegion

/** Pseudo-autosomal regions (PARs) of an organism's sex chromosomes. */
trait PARRegionData {
  def hasPARRegions(): Boolean

  /** [low, high] on `chr` cut at PAR boundaries, in order; the pieces together cover the range. */
  def splitRangeIntoPARAndNonPARRegions(chr: String, low: Double, high: Double): Array[ChromosomeRegion]

  /** Whether [start, end] lies wholly inside one PAR of `chromName`. */
  def isPARRegion(chromName: String, start: Double, end: Double): Boolean

  def isPARChromosome(chr: String): Boolean

  /** `toSplit` with each region on a PAR chromosome cut at PAR boundaries, keeping its value. */
  def splitIntoPARAndNonPARRegions[T](toSplit: ValuedRegionList[T]): ValuedRegionList[T]

  /** The chrX PAR containing `start` and its chrY counterpart. */
  def getXYPARRegions(start: Double): Array[ChromosomeRegion]

  def getParRegions(chr: String): Array[ChromosomeRegion]
}
