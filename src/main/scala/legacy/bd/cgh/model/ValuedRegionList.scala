package legacy.bd.cgh.model

import legacy.bd.cgh.ValuedRegion

/** Valued regions with random access, sorted by (chromosome, start). */
trait ValuedRegionList[T] extends java.lang.Iterable[ValuedRegion[T]] {
  def size(): Int

  /** The region at 0-based position `i`. */
  def get(i: Int): ValuedRegion[T]

  def isEmpty(): Boolean
}
