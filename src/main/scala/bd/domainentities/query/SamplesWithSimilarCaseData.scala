package bd.domainentities.query

import bd.collections.tbl.Tuple
import bd.dbentities.query.QueryClient.SimilarCaseData
import java.util.Date

import bd.domainentities.core.Note

/**
 * Provides the event data, processed date, sample type and study factors
 * of samples.
 *
 * @param data Mapping of sample names
 *             to [[SimilarCaseData]] object.
 */
class SamplesWithSimilarCaseData(val data: Map[String, SimilarCaseData]) {

  def concatenate(other: SamplesWithSimilarCaseData): SamplesWithSimilarCaseData =
    // On a duplicate sample name the entry from other replaces the one in this.
    new SamplesWithSimilarCaseData(this.data ++ other.data)

  def getSamples: Seq[String] =
    // Samples come out in rankOrder, not by name. Here and below, data(sample) throws
    // NoSuchElementException for an unknown sample.
    data.keySet.toSeq sortBy (data(_).rankOrder)

  def getSampleType(sample: String): String = data(sample).sampleType

  def getFactors(sample: String): Map[String, String] =
    // Only pairs whose key and value are both Strings are kept, so null or non-String factor
    // values are dropped.
    data(sample).factors collect {
      case (x: String, y: String) => (x, y)
    }

  def getProcessedDate(sample: String): Date = {
    // Date reads this as milliseconds since the epoch.
    val timestamp = data(sample).processedTimestamp
    new Date(timestamp)
  }

  def getTbl(sample: String) = Some(data(sample).eventData)

  def getDataIterator(sample: String): Option[DataIterator] = {
    val tbl = getTbl(sample)
    if (tbl.isEmpty)
      None

    else
      Some(new DataIterator(tbl.get.iterator.iter))
  }

  // The columns of the Tbl must be in the order start, end,
  //  classification, notes and call.
  class DataIterator(iter: Iterator[Tuple]) extends scala.collection.Iterator[RegClsNotesData] {

    override def hasNext(): Boolean = iter.hasNext

    override def next(): RegClsNotesData = {
      val tuple = iter.next()

      RegClsNotesData(tuple.i(0), tuple.i(1),
        getStringVal(tuple, 2), Note.parseNotes(getStringVal(tuple, 3)),
        tuple.i(4))
    }

    // Replace null values by empty strings.
    private def getStringVal(t: Tuple, ind: Int): String =
      if (t(ind) == null) "" else t.s(ind)

  }

  case class RegClsNotesData(start: Int, end: Int, classification: String, notes: Array[Note], call: Int)

}
