package bd.collections.tbl

import bd.collections.primitive.Format

/** The columns of a table, in order: each a name and the format of its cells. */
class Header(val columns: IndexedSeq[(String, Format[_])]) {
  def names: IndexedSeq[String] = columns.map(_._1)
  def formats: IndexedSeq[Format[_]] = columns.map(_._2)
  def size: Int = columns.size

  def ++(other: Header): Header = new Header(columns ++ other.columns)
  def :+(col: (String, Format[_])): Header = new Header(columns :+ col)

  override def equals(other: Any): Boolean = other match {
    case h: Header => h.columns == columns
    case _ => false
  }
  override def hashCode: Int = columns.hashCode
  override def toString: String = columns.map { case (n, f) => n + ":" + f.name }.mkString("(", ", ", ")")
}

object Header {
  def apply(cols: (String, Format[_])*): Header = new Header(cols.toIndexedSeq)
}
