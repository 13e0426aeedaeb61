package legacy.bd.util

import java.io.BufferedReader
import scala.collection.mutable.ArrayBuffer

object TabbedReader {
  /** All lines of `r` split on tabs (empty cells kept), blank lines skipped. `r` is left open. */
  def getAll(r: BufferedReader): Array[Array[String]] = {
    val lines = ArrayBuffer[Array[String]]()
    var line = r.readLine()
    while (line != null) {
      if (!line.trim.isEmpty) lines += line.split("\t", -1)
      line = r.readLine()
    }
    lines.toArray
  }
}
