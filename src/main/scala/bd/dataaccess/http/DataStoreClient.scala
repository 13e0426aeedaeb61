package bd.dataaccess.http

import com.google.gson.{ JsonArray, JsonObject, JsonParser }

import bd.common.io.Outputable
import bd.dbentities.core.{ DataStore, IData, LPath }

/**
 * The root data store of a session, over HTTP. Every call is one request to a `data/...` endpoint:
 * paths travel as JSON arrays of their entries (`"path"`, or `"from"` and `"to"`), values as the JSON text of
 * `IData.toString` in the string field `"value"`, and IData answers come back as that same text (empty text
 * for no value), read with `IData.parse`. Uploads and streams carry the path array in the `path` query parameter.
 */
class DataStoreClient(client: HttpClient) extends DataStore {
  import DataStoreClient._

  def read(path: LPath): IData = toIData(client.post("data/read", envelope(path).toString))

  def write(path: LPath, value: IData): Unit = {
    val body = envelope(path)
    body.addProperty("value", value.toString)
    client.post("data/write", body.toString)
  }

  def writeIfAbsent(path: LPath, value: IData): Boolean = {
    val body = envelope(path)
    body.addProperty("value", value.toString)
    client.post("data/writeIfAbsent", body.toString).trim.toBoolean
  }

  def remove(path: LPath): Unit = client.post("data/remove", envelope(path).toString)

  def keys(path: LPath): IndexedSeq[String] = {
    val answer = JsonParser.parseString(client.post("data/keys", envelope(path).toString)).getAsJsonArray
    (0 until answer.size).map(answer.get(_).getAsString)
  }

  def copy(from: LPath, to: LPath): Unit = client.post("data/copy", fromTo(from, to).toString)

  def move(from: LPath, to: LPath): Unit = client.post("data/move", fromTo(from, to).toString)

  def copyIfAbsent(from: LPath, to: LPath): IData = toIData(client.post("data/copyIfAbsent", fromTo(from, to).toString))

  def upload(path: LPath, content: Outputable, format: String): Unit =
    client.postBytes("data/upload", Map("path" -> array(path).toString, "format" -> format), content)

  def stream(path: LPath, params: Map[String, String]): Option[Outputable] =
    client.getBytes("data/stream", params + ("path" -> array(path).toString)).map(Outputable.fromBytes)

  def streamLength(path: LPath): Long = client.post("data/streamLength", envelope(path).toString).trim.toLong
}

object DataStoreClient {
  private def array(path: LPath): JsonArray = {
    val a = new JsonArray
    path.entries.foreach(a.add(_))
    a
  }

  private def envelope(path: LPath): JsonObject = {
    val o = new JsonObject
    o.add("path", array(path))
    o
  }

  private def fromTo(from: LPath, to: LPath): JsonObject = {
    val o = new JsonObject
    o.add("from", array(from))
    o.add("to", array(to))
    o
  }

  private def toIData(text: String): IData = if (text.isEmpty) IData.empty else IData.parse(text)
}
