package bd.collections.tbl

/**
 * An immutable table: a header and its rows, in insertion order. The rows' cells are already of
 * the header's formats (TblBuilder converts them).
 */
class Tbl(val header: Header, val rows: IndexedSeq[Tuple]) {
  def rowCount: Int = rows.size
  def columnCount: Int = header.size

  def iterator: TblIterator = new TblIterator(rows.iterator)

  /** The first row satisfying `p`. */
  def find(p: Tuple => Boolean): Option[Tuple] = rows.find(p)

  /** The cells of column `i`, top to bottom. */
  def col(i: Int): IndexedSeq[Any] = rows.map(_(i))
  def columns(i: Int): IndexedSeq[Any] = col(i)

  override def equals(other: Any): Boolean = other match {
    case t: Tbl => t.header == header && t.rows.map(_.toSeq) == rows.map(_.toSeq)
    case _ => false
  }
  override def hashCode: Int = (header, rows.map(_.toSeq)).hashCode

  /** The header, then one line per row with tab-separated cells. */
  override def toString: String =
    (header.toString +: rows.map(_.toSeq.mkString("\t"))).mkString("\n")
}

/** The rows of a Tbl, in order. */
class TblIterator(val iter: Iterator[Tuple])

/** Collects rows for a Tbl, converting each cell to its column's format. */
class TblBuilder(header: Header) {
  private val rows = scala.collection.mutable.ArrayBuffer[Tuple]()
  private val formats = header.formats

  /** Appends a row made of `t(0 until header.size)`. */
  def add(t: Tuple): Unit =
    rows += Tuple(formats.indices.map(k => formats(k).convert(t(k))): _*)

  /** The table of the rows added so far; the builder keeps them and may go on. */
  def extract(): Tbl = new Tbl(header, rows.toVector)
}
