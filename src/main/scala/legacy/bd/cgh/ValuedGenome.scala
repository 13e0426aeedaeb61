package legacy.bd.cgh

import java.util

import legacy.bd.cgh.model.{OrganismInfo, ValuedRegionList, ValuedRegionLists}
import legacy.bd.cgh.model.ValuedRegionLists.SeqValuedRegionList

import scala.collection.JavaConverters._

/**
 * Valued regions of a genome, one list per chromosome (keyed by the 0-based chromosome index of
 * `org`), each sorted by start. A null list in `byChrom` counts as absent.
 */
class ValuedGenome[T](org: OrganismInfo, byChrom: util.Map[Integer, ValuedRegionList[T]]) {

  private val lists: util.SortedMap[Integer, ValuedRegionList[T]] = {
    val m = new util.TreeMap[Integer, ValuedRegionList[T]]()
    for (e <- byChrom.entrySet().asScala if e.getValue != null) m.put(e.getKey, e.getValue)
    m
  }

  /** Splits `list`, which may span several chromosomes, into one list per chromosome. */
  def this(list: ValuedRegionList[T]) =
    this(ValuedGenome.organismOf(list), ValuedGenome.splitByChromosome(list))

  private[cgh] def organism: OrganismInfo = org

  /** The regions of chromosome `chromosome` (0-based), empty when it has none. */
  def get(chromosome: Int): ValuedRegionList[T] = {
    val l = lists.get(chromosome)
    if (l != null) l else new SeqValuedRegionList[T](org, IndexedSeq.empty)
  }

  /**
   * The regions of the chromosome named `chromName`, empty when it has none; a name the organism
   * does not know throws IllegalArgumentException.
   */
  def get(chromName: String): ValuedRegionList[T] =
    if (org == null) new SeqValuedRegionList[T](org, IndexedSeq.empty)
    else get(org.getChromosomeIndex(chromName))

  /** Indices of the chromosomes that have a list. */
  def availableChromosomes(): util.Set[Integer] = util.Collections.unmodifiableSet(new util.TreeSet(lists.keySet()))

  /**
   * The number of regions on `region`'s chromosome (matched by name) that overlap it, ends
   * inclusive.
   */
  def countOverlapping(region: ChromosomeRegion): Int = {
    val name = region.chromName()
    if (org == null || !org.isValidChromosomeName(name)) 0
    else get(org.getChromosomeIndex(name)).asScala.count(vr => vr.start() <= region.end() && vr.end() >= region.start())
  }

  override def toString: String = lists.toString
}

object ValuedGenome {

  /**
   * The union of `a` and `b` by chromosome; a chromosome present in both gets their regions merged
   * by start.
   */
  def combineComposite[T](a: ValuedGenome[T], b: ValuedGenome[T]): ValuedGenome[T] = {
    val org = if (a.organism != null) a.organism else b.organism
    val m = new util.HashMap[Integer, ValuedRegionList[T]]()
    for (g <- Seq(a, b); chr <- g.availableChromosomes().asScala) {
      val existing = m.get(chr)
      val add = g.get(chr.intValue)
      m.put(chr, if (existing == null) add else ValuedRegionLists.sorted(org, existing.asScala.toSeq ++ add.asScala))
    }
    new ValuedGenome[T](org, m)
  }

  private def organismOf[T](list: ValuedRegionList[T]): OrganismInfo = list match {
    case l: SeqValuedRegionList[T] if l.organism != null => l.organism
    case _ => if (list.isEmpty()) null else list.get(0).getRegion().organism
  }

  private def splitByChromosome[T](list: ValuedRegionList[T]): util.Map[Integer, ValuedRegionList[T]] = {
    val m = new util.HashMap[Integer, ValuedRegionList[T]]()
    val org = organismOf(list)
    for ((chr, regions) <- list.asScala.toSeq.groupBy(_.getRegion().chromosome()))
      m.put(chr, ValuedRegionLists.sorted(org, regions))
    m
  }
}
