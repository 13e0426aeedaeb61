/*
 * Keeps one table of matched regions per event type and turns its rows into region records. Column
 * 0 holds the start, column 1 the end and column 2 the count; seqvar tables add the alternative
 * allele in column 3. The iterator getters throw on an event type with no table, while find
 * returns None.
 */
package bd.domainentities.query

import bd.collections.tbl.{Tuple, Tbl}

object NumberOfMatchedSamples {
  def empty = new NumberOfMatchedSamples(Map.empty)
}

class NumberOfMatchedSamples(matches: Map[String, Tbl]) {
  
  override def toString() = {
    val strRepresentation = matches.map { entry =>
      entry._1.toString + ": " + entry._2.toString
    }
    strRepresentation.mkString("\n")
  }
  
  def getEventTypes(): Set[String] = {
    matches.keySet
  }
  
  class DataIterator(iter: Iterator[Tuple]) extends Iterator[RegionWithMatches] {
    override def hasNext(): Boolean = iter.hasNext
    
    override def next(): RegionWithMatches = {
      val tuple = iter.next()
      // A row (10, 20, 3) yields RegionWithMatches(10, 20, 3).
      RegionWithMatches(tuple.i(0), tuple.i(1), tuple.i(2))
    }
  }
  
  case class RegionWithMatches(start: Int, end: Int, count: Int)
  
  def getDataIterator(event: String): Option[DataIterator] = {
    // Map.apply throws NoSuchElementException for an event type with no entry; an existing but
    // empty table gives None.
    val tbl = matches(event)
    if(tbl.rowCount > 0) {
      Some(new DataIterator(tbl.iterator.iter))
    } else {
      None
    }
  }


  class SeqvarDataIterator(iter: Iterator[Tuple]) extends Iterator[SeqvarRegionWithMatches] {
    override def hasNext(): Boolean = iter.hasNext

    // Seqvar rows hold start, end, count and the alternative allele in that column order
    override def next(): SeqvarRegionWithMatches = {
      val tuple = iter.next()
      SeqvarRegionWithMatches(tuple.i(0), tuple.i(1), tuple.s(3), tuple.i(2))
    }
  }

  case class SeqvarRegionWithMatches(start: Int, end: Int, alt: String, count: Int)

  def getSeqvarDataIterator(event: String): Option[SeqvarDataIterator] = {
    val tbl = matches(event)
    if(tbl.rowCount > 0) {
      // The width check runs only when rows exist, so an empty table of any width yields None.
      if(tbl.columnCount != 4) {
        throw new IllegalAccessException(s"Event type $event is not a seqvar type.")
      }
      Some(new SeqvarDataIterator(tbl.iterator.iter))
    } else {
      None
    }
  }
  
  def find(eventType: String, start: Int, end: Int): Option[Tuple] = {
    val optionVal = matches.get(eventType)
    if(optionVal.isDefined) {
      // Only start and end are compared, and the first matching row is returned.
      optionVal.get.find({ t: Tuple =>
        t.i(0) == start && t.i(1) == end
      })
    } else {
      None
    }
  }
}
