package legacy.bd.cgh

import legacy.bd.cgh.model.OrganismInfo

/**
 * A stretch of one chromosome of an organism. `chromosome` is a 0-based index into the organism's
 * chromosomes (cytoband order); `start` and `end` are 1-based and both inclusive, so a single base
 * has start == end.
 *
 * Equality is by chromosome name, positions and the organism's species and build; the hash leaves
 * the organism out.
 */
class ChromosomeRegion(org: OrganismInfo, chrom: Int, startPos: Double, endPos: Double) {

  private[cgh] def organism: OrganismInfo = org

  /** The 0-based chromosome index in the organism. */
  def chromosome(): Int = chrom

  def chromName(): String = org.getChromosomeByNumber(chrom)

  def start(): Double = startPos

  def end(): Double = endPos

  /** "chrName:start-end", e.g. "chr1:1001-2000"; whole positions are written without a fraction. */
  def serialize(): String = chromName() + ":" + ChromosomeRegion.position(startPos) + "-" + ChromosomeRegion.position(endPos)

  override def equals(other: Any): Boolean = other match {
    case r: ChromosomeRegion =>
      (r eq this) || (r.start() == startPos && r.end() == endPos && r.chromName() == chromName() &&
        r.organism.species == org.species && r.organism.build == org.build)
    case _ => false
  }

  override def hashCode(): Int = (chromName(), startPos, endPos).hashCode()

  override def toString: String = serialize()
}

object ChromosomeRegion {
  /** The region on the chromosome named `chromName`; an unknown name throws IllegalArgumentException. */
  def create(org: OrganismInfo, chromName: String, start: Double, end: Double): ChromosomeRegion =
    new ChromosomeRegion(org, org.getChromosomeIndex(chromName), start, end)

  private def position(p: Double): String =
    if (p == math.rint(p) && !p.isInfinite) p.toLong.toString else p.toString
}
