/*
 * Loads a tab-separated table that maps each gene symbol to a comma-separated list of transcripts,
 * and answers lookups for both Java and Scala callers. The companion's apply parses the optional
 * source once. A missing source gives an empty table.
 */
package bd.domainentities.core

import java.io.InputStream

import bd.common.io.Outputable
import legacy.bd.cgh.model.CanonicalGeneTranscriptData

import scala.collection.JavaConversions._
import scala.io.Source

class CanonicalGeneTranscriptDataImpl(private val data: Map[String, Seq[String]]) extends CanonicalGeneTranscriptData {

  override def lookup(geneSymbol: String): java.util.List[String] = {
    seqAsJavaList(lookupScala(geneSymbol))
  }

  override def lookupScala(geneSymbol: String): Seq[String] = {
    // An unknown gene symbol returns an empty list rather than failing.
    data.getOrElse(geneSymbol, Seq.empty)
  }
}

object CanonicalGeneTranscriptDataImpl {
  private val GENE_SYMBOL_COL = 0
  private val TRANSCRIPT_COL = 1

  def apply(o: Option[Outputable]): CanonicalGeneTranscriptDataImpl = {
    o match {
      case Some(x) => new CanonicalGeneTranscriptDataImpl(fromStream(x.toStreamable.inputStream))
      case None => new CanonicalGeneTranscriptDataImpl(Map.empty)
    }
  }

  private def fromStream(is: InputStream): Map[String, Seq[String]] = {
    val source = Source.fromInputStream(is)
    // toMap forces the lazy line iterator before the finally closes the source. If a gene symbol
    // repeats, its last line wins.
    try source.getLines().map(fromSingleLine).toMap finally source.close()
  }

  private def fromSingleLine(s: String): (String, Seq[String]) = {

    val lineSplit = s.split("\t")

    val geneSymbol = lineSplit(GENE_SYMBOL_COL).trim
    // For example, "TP53\t A , B " becomes ("TP53", List("A","B")). A line with no tab throws an
    // out-of-bounds error.
    val transcriptList: Seq[String] = lineSplit(TRANSCRIPT_COL).trim.split(",").map(_.trim).toList

    (geneSymbol, transcriptList)
  }

}
