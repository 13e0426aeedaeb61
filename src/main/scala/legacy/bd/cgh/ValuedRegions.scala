package legacy.bd.cgh

import legacy.bd.cgh.model.OrganismInfo

object ValuedRegions {
  /** A region on the chromosome with 0-based index `chromosome` of `org`, valued with `value`. */
  def create[T](org: OrganismInfo, chromosome: Int, start: Double, end: Double, value: T): ValuedRegion[T] =
    new ValuedRegion[T](new ChromosomeRegion(org, chromosome, start, end), value)

  /**
   * A region on the chromosome named `chromName`, valued with `value`; an unknown name throws
   * IllegalArgumentException. Not generic: with two generic overloads an argument such as
   * `Array.empty` could no longer take its type from the explicit type argument.
   */
  def create(org: OrganismInfo, chromName: String, start: Double, end: Double, value: Integer): ValuedRegion[Integer] =
    new ValuedRegion[Integer](ChromosomeRegion.create(org, chromName, start, end), value)
}
