/*
 * Loads a tab-separated table from an optional Outputable that maps Ensembl transcript ids to
 * RefSeq ids, and answers lookups by Ensembl id as a Java list. Without a source, every lookup
 * returns an empty list.
 */
package bd.domainentities.core

import java.io.InputStream

import bd.common.io.Outputable

import scala.collection.JavaConversions._
import scala.io.Source

class EnsRefseqTranscriptMap private (private val data: Map[String, Seq[String]]) {
  def getMapping(enst: String): java.util.List[String] = data.getOrElse[Seq[String]](enst, Seq.empty[String])
}

object EnsRefseqTranscriptMap {
  private val ENS_COL = 0

  def apply(o: Option[Outputable]): EnsRefseqTranscriptMap = o match {
    case Some(x) => new EnsRefseqTranscriptMap(fromStream(x.toStreamable.inputStream()))
    case None    => new EnsRefseqTranscriptMap(Map.empty)
  }

  def empty(): EnsRefseqTranscriptMap = new EnsRefseqTranscriptMap(Map.empty)

  private def fromStream(is: InputStream): Map[String, Seq[String]] = {
    val source = Source.fromInputStream(is)
    // Lines are read into a list before the source is closed, and lines with no RefSeq columns are
    // dropped.
    val l = try source.getLines().map(fromSingleLine).filter(_._2.nonEmpty).toList finally source.close()
    // A repeated Ensembl id gets the RefSeq ids from all its lines joined in file order.
    l.groupBy(_._1).map({ case (k, v) => (k, v.flatMap(_._2)) })
  }

  // Tab-separated line: Ensembl transcript id first, RefSeq ids in the remaining columns
  private def fromSingleLine(l: String): (String, Seq[String]) = {
    val sp = l.trim.split("\t")
    val ens = sp(ENS_COL)
    val refseq = sp.drop(1).filter(_.trim.nonEmpty)
    (ens, refseq)
  }
}
