package bd.dbentities.io.ivg

import java.io.{BufferedInputStream, DataInputStream, EOFException, InputStream}

import bd.collections.genome.{GenomeData, GenomeDataBuilder}
import bd.collections.primitive.{DoubleFormat, IntFormat}
import bd.collections.tbl.{Header, Tuple}

/**
 * A genome-wide value stream (probes, profiles, read depth), already positioned by the store.
 *
 * Layout: a sequence of 20-byte big-endian records, as `java.io.DataOutputStream` writes them with
 * `writeInt`, `writeInt`, `writeInt`, `writeDouble`:
 * {{{
 *   int    chromosome index (0-based, named by the caller's mapper)
 *   int    start
 *   int    end
 *   double value
 * }}}
 * Records are ordered by chromosome index, then by start. The stream ends at the end of the last
 * record.
 */
class IvgDataStream(in: InputStream) {

  /**
   * Reads the records of chromosomes `startChr` to `endChr`, stopping at the first record past
   * position `end` on `endChr` (or on a later chromosome, or at the end of the stream), then closes
   * the stream. Columns: start Int, end Int, value Double; one table per chromosome name.
   */
  def buildGenomeData(mapper: Int => String, startChr: Int, endChr: Int, end: Int): GenomeData = {
    val data = new DataInputStream(new BufferedInputStream(in))
    val builder = new GenomeDataBuilder(IvgDataStream.header)
    try {
      var reading = true
      while (reading) {
        val chr = try data.readInt() catch { case _: EOFException => -1 }
        if (chr < 0) reading = false
        else {
          val recordStart = data.readInt()
          val recordEnd = data.readInt()
          val value = data.readDouble()
          if (chr > endChr || (chr == endChr && recordStart > end)) reading = false
          else if (chr >= startChr) builder.add(mapper(chr), Tuple(recordStart, recordEnd, value))
        }
      }
    } finally {
      data.close()
    }
    builder.extract()
  }
}

object IvgDataStream {
  private val header = Header("start" -> new IntFormat, "end" -> new IntFormat, "value" -> new DoubleFormat)
}
