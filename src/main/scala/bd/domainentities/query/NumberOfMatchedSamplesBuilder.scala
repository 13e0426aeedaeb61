/*
 * Collects (start, end, count) rows into one integer-valued table per event type, then builds them
 * all into an immutable map on extract.
 */
package bd.domainentities.query

import bd.collections.genome.GenomeDataBuilder
import bd.collections.primitive.IntFormat
import bd.collections.tbl.TblBuilder
import bd.collections.tbl.Tuple

class NumberOfMatchedSamplesBuilder {
  val matches = scala.collection.mutable.Map.empty[String, TblBuilder]
  val intHeader = GenomeDataBuilder.header("value", new IntFormat())

  def add(eventType: String, start: Int, end: Int, count: Int): Unit = {
    // The first row for an event type creates its builder with the shared header, and later rows
    // for that type append to the same builder.
    val tblBuilder = matches.getOrElseUpdate(eventType, new TblBuilder(intHeader))
    tblBuilder.add(Tuple(start, end, count))
  }

  def extract = matches.map{ case (k, v) => (k, v.extract) }.toMap

  val tblBuilder = new TblBuilder(intHeader)
}
