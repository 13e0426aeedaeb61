package bd.dbentities.io.iae.gson

import java.io.{Closeable, InputStream, InputStreamReader}
import java.nio.charset.StandardCharsets

import com.google.gson.{Gson, GsonBuilder}
import com.google.gson.stream.JsonReader

/**
 * Streams the positions of a Nirvana JSON file: one object holding `"header"`, then the
 * `"positions"` array (one [[IAEPosition]] per element), then `"genes"`. Positions are read one at a
 * time, so a large file is never held whole.
 *
 * Use: `beginPositions`, iterate, `endPositions`, and always `close` (it closes the stream).
 */
class IAEParser extends Closeable {
  private var reader: JsonReader = null
  private var gson: Gson = null
  private var hasPositions = false

  /**
   * Reads up to the start of the `"positions"` array (skipping what comes before it) and answers
   * an iterator that parses one position per `next()`. The strategy decides which fields are not
   * loaded. Without a `"positions"` member the iterator is empty.
   */
  def beginPositions(in: InputStream, strategy: IAEExclusionStrategy): java.util.Iterator[IAEPosition] = {
    reader = new JsonReader(new InputStreamReader(in, StandardCharsets.UTF_8))
    gson = new GsonBuilder().addDeserializationExclusionStrategy(strategy).create()
    reader.beginObject()
    while (!hasPositions && reader.hasNext) {
      if (reader.nextName() == IAEParser.POSITIONS) {
        reader.beginArray()
        hasPositions = true
      } else reader.skipValue()
    }
    new java.util.Iterator[IAEPosition] {
      def hasNext: Boolean = hasPositions && reader.hasNext
      def next(): IAEPosition = {
        if (!hasNext) throw new NoSuchElementException
        gson.fromJson[IAEPosition](reader, classOf[IAEPosition])
      }
    }
  }

  /** Closes the positions array and reads the rest of the file (e.g. `"genes"`) to its end. */
  def endPositions(): Unit = {
    if (hasPositions) reader.endArray()
    while (reader.hasNext) {
      reader.nextName()
      reader.skipValue()
    }
    reader.endObject()
  }

  /** Closes the reader and the stream given to `beginPositions`. */
  def close(): Unit = if (reader != null) reader.close()
}

object IAEParser {
  private val POSITIONS = "positions"
}
