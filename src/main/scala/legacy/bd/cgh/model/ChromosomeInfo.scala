package legacy.bd.cgh.model

import java.io.{BufferedReader, Reader}

import scala.collection.mutable

import legacy.bd.util.TabbedReader

/** A chromosome's name (e.g. "chr1", "chrX", "chrM") and size in bases. */
class ChromosomeInfo(val name: String, val size: Long) {
  override def toString: String = name + " (" + size + ")"
}

object ChromosomeInfo {
  /**
   * Reads a cytoband file in the UCSC cytoBand layout: one band per line, tab-separated columns
   * chrom, chromStart, chromEnd, band name, gieStain (only the first three are used), e.g.
   * {{{
   * chr1	0	2300000	p36.33	gneg
   * }}}
   * Blank lines and lines starting with '#' are skipped. One ChromosomeInfo per distinct chrom, in
   * the order chroms first appear (this order defines the chromosome indices), with size = the
   * largest chromEnd of its bands. Names are kept as written. The reader is closed.
   */
  def loadChromosomeInfo(reader: Reader): Array[ChromosomeInfo] = {
    val sizes = mutable.LinkedHashMap[String, Long]()
    val in = new BufferedReader(reader)
    val rows = try TabbedReader.getAll(in) finally in.close()
    for (cols <- rows if !cols(0).startsWith("#"))
      sizes(cols(0)) = math.max(sizes.getOrElse(cols(0), 0L), cols(2).trim.toLong)
    sizes.map { case (n, s) => new ChromosomeInfo(n, s) }.toArray
  }
}
