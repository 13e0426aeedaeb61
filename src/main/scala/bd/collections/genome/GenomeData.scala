package bd.collections.genome

import scala.collection.immutable.ListMap
import scala.collection.mutable

import bd.collections.primitive.{Format, IntFormat}
import bd.collections.tbl.{Header, Tbl, TblBuilder, Tuple}

/**
 * Tables per chromosome, keyed by chromosome name ("chr1", "chrX", ...), all with the same
 * header. `chroms(name)` throws for a chromosome without a table.
 */
class GenomeData(val header: Header, val chroms: Map[String, Tbl]) {
  /** The number of rows over all chromosomes. */
  def size: Int = chroms.values.map(_.rowCount).sum

  /** The first row of `chrom` satisfying `p`; None also when `chrom` has no table. */
  def find(chrom: String, p: Tuple => Boolean): Option[Tuple] = chroms.get(chrom).flatMap(_.find(p))

  /** A copy without the tables of `names`. */
  def excludeChroms(names: Seq[String]): GenomeData = new GenomeData(header, chroms -- names)

  override def equals(other: Any): Boolean = other match {
    case g: GenomeData => g.header == header && g.chroms == chroms
    case _ => false
  }
  override def hashCode: Int = (header, chroms).hashCode
}

object GenomeData {
  def empty(): GenomeData = new GenomeData(new Header(IndexedSeq.empty), Map.empty)

  /**
   * Rebuilds genome data from a stored value: a map from chromosome name to a Tbl. Each table is
   * rebuilt under `header`, its cells converted to the header's formats. None when `data` is not
   * a map.
   */
  def fromAnyData(header: Header, data: Any): Option[GenomeData] = data match {
    case m: Map[String, Tbl] @unchecked =>
      Some(new GenomeData(header, ListMap(m.toSeq.map { case (chrom, t) => chrom -> toTbl(header, t) }: _*)))
    case _ => None
  }

  private def toTbl(header: Header, t: Tbl): Tbl = {
    val builder = new TblBuilder(header)
    t.rows.foreach(builder.add)
    builder.extract()
  }
}

/** Collects rows per chromosome; only chromosomes that received rows get a table. */
class GenomeDataBuilder(header: Header) {
  private val tables = mutable.LinkedHashMap[String, TblBuilder]()

  def add(chrom: String, t: Tuple): Unit = tables.getOrElseUpdate(chrom, new TblBuilder(header)).add(t)

  def extract(): GenomeData =
    new GenomeData(header, ListMap(tables.toSeq.map { case (c, b) => c -> b.extract() }: _*))
}

object GenomeDataBuilder {
  /** start and end positions, both Int. */
  def standardPositionHeader: Header = Header("start" -> new IntFormat, "end" -> new IntFormat)

  /** One Int position. */
  def singlePositionHeader: Header = Header("pos" -> new IntFormat)

  /** start, end and a value column. */
  def header(valueName: String, valueFormat: Format[_]): Header = standardPositionHeader :+ (valueName -> valueFormat)
}
