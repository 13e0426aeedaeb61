package bd.common.util

import java.io.InputStream
import java.util.{LinkedHashMap, Properties}

object FileUtil {
  /**
   * Reads `.properties` text (java.util.Properties syntax) and closes the stream. The keys keep
   * their order in the text; a repeated key keeps its first place and its last value.
   */
  def getOrderedProperties(in: InputStream): LinkedHashMap[String, String] = {
    val result = new LinkedHashMap[String, String]()
    val props = new Properties() {
      override def put(key: AnyRef, value: AnyRef): AnyRef = {
        result.put(key.toString, value.toString)
        super.put(key, value)
      }
    }
    try props.load(in) finally in.close()
    result
  }
}
