package legacy.bd.nexcommon.annotations

import java.io.{BufferedReader, InputStream, InputStreamReader}
import java.nio.charset.StandardCharsets

import scala.collection.mutable

/** Annotations keyed by name (a gene symbol). */
class ExplicitAnnotationMap[T] private (entries: Map[String, T]) {

  /** The annotation of `key`, or null. */
  def get(key: String): T = entries.getOrElse(key, null.asInstanceOf[T])

  def size(): Int = entries.size
}

object ExplicitAnnotationMap {
  val empty: ExplicitAnnotationMap[String] = new ExplicitAnnotationMap[String](Map.empty)

  /**
   * Reads an annotations file (UTF-8): one annotation per line as `key<TAB>annotation`, e.g.
   * {{{
   * TP53	Tumour suppressor
   * }}}
   * The key is trimmed; a line without a tab gives its key an empty annotation. Several lines with
   * the same key have their annotations joined with "; " in file order. Blank lines and lines
   * starting with '#' are skipped. `length` is not used (-1 when unknown). The stream is closed.
   */
  def loadExternalAnnotations(in: InputStream, length: Long): ExplicitAnnotationMap[String] = {
    val entries = mutable.LinkedHashMap[String, String]()
    val reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))
    try {
      var line = reader.readLine()
      while (line != null) {
        if (line.trim.nonEmpty && !line.startsWith("#")) {
          val tab = line.indexOf('\t')
          val (key, text) = if (tab < 0) (line.trim, "") else (line.substring(0, tab).trim, line.substring(tab + 1).trim)
          entries(key) = entries.get(key) match {
            case Some(prev) if prev.nonEmpty && text.nonEmpty => prev + "; " + text
            case Some(prev) if text.isEmpty => prev
            case _ => text
          }
        }
        line = reader.readLine()
      }
    } finally reader.close()
    new ExplicitAnnotationMap[String](entries.toMap)
  }
}
