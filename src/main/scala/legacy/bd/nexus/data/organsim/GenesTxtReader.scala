package legacy.bd.nexus.data.organsim

import java.io.{BufferedReader, Reader}

import legacy.bd.cgh.model.{OrganismInfo, ValuedRegionLists}
import legacy.bd.cgh.{ChromosomeRegion, ValuedRegions}
import legacy.bd.util.TabbedReader

import scala.collection.mutable.ArrayBuffer

/**
 * Reads refseq_genes.txt, a RefSeq gene table in the UCSC refGene layout: one transcript per line,
 * tab-separated columns
 * {{{
 * [bin] name chrom strand txStart txEnd cdsStart cdsEnd exonCount exonStarts exonEnds score name2 ...
 * }}}
 * where name is the transcript accession (e.g. "NM_000546.6"), chrom is named as in cytoband.txt,
 * exonStarts and exonEnds are comma-separated lists (a trailing comma allowed) and name2 is the
 * gene symbol. The leading bin column is optional (it is present when the fourth column is the
 * strand). Coordinates are 0-based half-open as in UCSC tables and are converted to 1-based
 * inclusive (start + 1, end). Blank lines and lines starting with '#' are skipped, as are rows on
 * chromosomes missing from `nameToInd` (alt or unplaced contigs).
 *
 * @param organism the organism whose chromosome indices the regions use
 * @param nameToInd chromosome name to its 0-based index in `organism`
 */
class GenesTxtReader(organism: OrganismInfo, nameToInd: java.util.Map[_, Integer]) {

  private val records = ArrayBuffer[GeneTranscriptRecord]()

  /** Parses every line of `reader` and closes it. */
  def read(reader: Reader): Unit = {
    val in = new BufferedReader(reader)
    val rows = try TabbedReader.getAll(in) finally in.close()
    rows.filter(!_(0).startsWith("#")).foreach(parse)
  }

  /** The transcripts read so far that lie on one of `chromNames`; may be called any number of times. */
  def getResultWithChroms(chromNames: Array[String]): GeneTranscriptData = {
    val keep = chromNames.toSet
    new GeneTranscriptData(organism, records.filter(r => keep.contains(r.region.chromName())).toIndexedSeq)
  }

  private def parse(cols: Array[String]): Unit = {
    val c = if (cols.length > 3 && isStrand(cols(3)) && !isStrand(cols(2))) cols.tail else cols
    val (name, chrom, strand) = (c(0).trim, c(1).trim, c(2).trim)
    val chr = nameToInd.get(chrom)
    if (chr != null) {
      val exonStarts = positions(c(8))
      val exonEnds = positions(c(9))
      val symbol = c(11).trim
      val exons = ValuedRegionLists.create[String](organism)
      val n = exonStarts.length
      for (i <- 0 until n) {
        val number = if (strand == "-") n - i else i + 1
        exons.add(ValuedRegions.create(organism, chr.intValue, exonStarts(i) + 1, exonEnds(i), number.toString))
      }
      val region = new ChromosomeRegion(organism, chr, c(3).trim.toLong + 1, c(4).trim.toLong)
      records += new GeneTranscriptRecord(name, symbol, region, strand.head, exons.extract())
    }
  }

  private def isStrand(s: String): Boolean = s == "+" || s == "-"

  private def positions(list: String): Array[Long] = list.split(",").map(_.trim).filter(_.nonEmpty).map(_.toLong)
}
