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
  override def toString: String = chroms.map { case (c, t) => c + ":\n" + t }.mkString("\n")
}

object GenomeData {
  def empty(): GenomeData = new GenomeData(new Header(IndexedSeq.empty), Map.empty)

  /**
   * Rebuilds genome data from a stored value: a map from chromosome name to a table, given either
   * as a Tbl or as a sequence of rows (each a Tuple, a sequence or an array of cells). Each table is
   * rebuilt under `header`, its cells converted to the header's formats. None when `data` is not
   * such a map.
   */
  def fromAnyData(header: Header, data: Any): Option[GenomeData] = data match {
    case m: collection.Map[_, _] =>
      val tables = m.toSeq.map { case (chrom, value) => (chrom.toString, toTbl(header, value)) }
      if (tables.forall(_._2.isDefined)) Some(new GenomeData(header, ListMap(tables.map { case (c, t) => c -> t.get }: _*)))
      else None
    case _ => None
  }

  private def toTbl(header: Header, value: Any): Option[Tbl] = {
    val rows: Option[Iterable[Any]] = value match {
      case t: Tbl => Some(t.rows)
      case s: Iterable[_] => Some(s)
      case a: Array[_] => Some(a.toSeq)
      case _ => None
    }
    rows.flatMap { rs =>
      val builder = new TblBuilder(header)
      val tuples = rs.map {
        case t: Tuple => Some(t)
        case r: Iterable[_] => Some(Tuple(r.toSeq: _*))
        case a: Array[_] => Some(Tuple(a.toSeq: _*))
        case _ => None
      }
      if (tuples.forall(_.isDefined)) {
        tuples.foreach(t => builder.add(t.get))
        Some(builder.extract())
      } else None
    }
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
