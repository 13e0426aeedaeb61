package bd.collections.tbl

import bd.collections.primitive.{BooleanFormat, DoubleFormat, IntFormat, StringFormat}

/**
 * One table row. Subclasses give `apply` and `length`; the typed accessors convert the cell, so
 * `i` and `d` read any number or numeric text, and `s` gives null for a null cell.
 */
trait Tuple {
  def apply(ind: Int): Any
  def length: Int

  def i(ind: Int): Int = Tuple.intFormat.convert(apply(ind))
  def d(ind: Int): Double = Tuple.doubleFormat.convert(apply(ind))
  def s(ind: Int): String = Tuple.stringFormat.convert(apply(ind))
  def b(ind: Int): Boolean = Tuple.booleanFormat.convert(apply(ind))

  def toSeq: IndexedSeq[Any] = (0 until length).map(apply)
}

object Tuple {
  private val intFormat = new IntFormat
  private val doubleFormat = new DoubleFormat
  private val stringFormat = new StringFormat
  private val booleanFormat = new BooleanFormat

  def apply(values: Any*): Tuple = new Cells(values.toIndexedSeq)

  /** One cell per element of `p`, in order. */
  def fromProduct(p: Product): Tuple = new Cells(p.productIterator.toIndexedSeq)

  /** A standalone row holding its cells. */
  private final class Cells(cells: IndexedSeq[Any]) extends Tuple {
    def apply(ind: Int): Any = cells(ind)
    def length: Int = cells.length
  }
}
