package bd.common.io

import java.io.File
import scala.io.{Codec, Source}

object IOUtil {
  /**
   * Opens `file` (UTF-8), gives `f` its lines split on tabs (empty cells kept), one line at a
   * time, then closes the file and returns `f`'s result.
   */
  def processTabbedLines[T](file: File, f: Iterator[Array[String]] => T): T = {
    val source = Source.fromFile(file)(Codec.UTF8)
    try f(source.getLines().map(_.split("\t", -1)))
    finally source.close()
  }
}
