package bd.common.io

import java.io.{BufferedReader, ByteArrayInputStream, File, FileInputStream, InputStream, InputStreamReader}
import java.nio.charset.StandardCharsets

/** Content that can be read, for example a file to upload or a downloaded blob. */
trait Outputable {
  def toStreamable: Streamable
}

/** Readable content. Each inputStream() or reader() call opens a fresh stream from the start. */
trait Streamable {
  def inputStream(): InputStream

  /** The content as UTF-8 text. */
  def reader(): BufferedReader = new BufferedReader(new InputStreamReader(inputStream(), StandardCharsets.UTF_8))

  /** The content's length in bytes. */
  def dataLength: Long
}

object Outputable {
  implicit def toOutputable(file: File): Outputable = new Outputable {
    def toStreamable: Streamable = new Streamable {
      def inputStream(): InputStream = new FileInputStream(file)
      def dataLength: Long = file.length
    }
  }

  def fromBytes(b: Array[Byte]): Outputable = new Outputable {
    def toStreamable: Streamable = new Streamable {
      def inputStream(): InputStream = new ByteArrayInputStream(b)
      def dataLength: Long = b.length
    }
  }
}
