package legacy.bd.cgh.model

import legacy.bd.cgh.ValuedRegion

import scala.collection.mutable.ArrayBuffer

/** Collects valued regions; `extract()` gives them as a list sorted stably by (chromosome, start). */
trait ValuedRegionListBuilder[T] {
  def add(vr: ValuedRegion[T]): Unit

  /** The regions added so far; the builder can go on collecting. */
  def extract(): ValuedRegionList[T]
}

object ValuedRegionLists {
  def create[T](): ValuedRegionListBuilder[T] = new SortingBuilder[T](null)

  def create[T](org: OrganismInfo): ValuedRegionListBuilder[T] = new SortingBuilder[T](org)

  private[cgh] class SortingBuilder[T](org: OrganismInfo) extends ValuedRegionListBuilder[T] {
    private val regions = ArrayBuffer[ValuedRegion[T]]()

    def add(vr: ValuedRegion[T]): Unit = regions += vr

    def extract(): ValuedRegionList[T] = sorted(org, regions)
  }

  /** `regions` sorted stably by (chromosome, start), as a list. */
  private[cgh] def sorted[T](org: OrganismInfo, regions: Seq[ValuedRegion[T]]): ValuedRegionList[T] =
    new SeqValuedRegionList[T](org, regions.sortBy(vr => (vr.getRegion().chromosome(), vr.start())).toIndexedSeq)

  /** A list over regions already in order. `org` may be null; it is then taken from the first region. */
  private[cgh] class SeqValuedRegionList[T](org: OrganismInfo, regions: IndexedSeq[ValuedRegion[T]])
      extends ValuedRegionList[T] {

    private[cgh] val organism: OrganismInfo =
      if (org != null || regions.isEmpty) org else regions.head.getRegion().organism

    def size(): Int = regions.size

    def get(i: Int): ValuedRegion[T] = regions(i)

    def isEmpty(): Boolean = regions.isEmpty

    def iterator(): java.util.Iterator[ValuedRegion[T]] = new java.util.Iterator[ValuedRegion[T]] {
      private val it = regions.iterator
      def hasNext: Boolean = it.hasNext
      def next(): ValuedRegion[T] = it.next()
    }

    override def toString: String = regions.mkString("[", ", ", "]")
  }
}
