package bd.dbentities.core

import java.io.{StringReader, StringWriter}

import scala.collection.immutable.TreeMap
import scala.collection.JavaConverters._

import bd.collections.primitive.Format
import bd.collections.tbl.{Header, Tbl, Tuple}
import com.google.gson.stream.{JsonReader, JsonToken, JsonWriter}

/**
 * An immutable JSON-like value, or nothing (empty). Held in natural form: objects are
 * `immutable.TreeMap[String, Any]`, arrays `Vector`, leaves String, Int, Long, Double (NaN kept),
 * Boolean, Byte, `Tbl` and `FileReference`. Equality is by content.
 *
 * JSON text (`toString`, `toExtendedJson`, read back by `IData.parse`): plain JSON, where an Int is
 * an integer literal and a finite Double always has a fraction or exponent (3.0). Values plain JSON
 * cannot keep are written as one-key objects:
 * `{"$long":5}`, `{"$byte":1}`, `{"$double":"NaN"}` (also "Infinity", "-Infinity"),
 * `{"$file":["raw","<key>"]}` (FileReference entries) and
 * `{"$tbl":{"columns":[["start","int"],...],"rows":[[1,2],...]}}` (column names with format names).
 * Empty is `null`.
 */
final class IData private (private val value: Option[Any]) extends DataReadable {

  /** None when empty, otherwise the natural value (nested maps are plain maps). */
  override def get(): Option[Any] = value

  def get(key: String): Option[Any] = value match {
    case Some(m: Map[_, _]) => m.asInstanceOf[Map[String, Any]].get(key).filter(_ != null)
    case _ => None
  }

  def apply(): IData = this

  /** The value at `path`, or empty. */
  def apply(path: LPath): IData = {
    var cur: Option[Any] = value
    for (e <- path.entries) cur = cur match {
      case Some(m: Map[_, _]) => m.asInstanceOf[Map[String, Any]].get(e).filter(_ != null)
      case _ => None
    }
    if (cur eq value) this else new IData(cur)
  }

  def isDefined(): Boolean = value.isDefined

  def isEmpty: Boolean = value.isEmpty

  /** The natural value; `IData.empty` when empty. */
  def natural: Any = value.getOrElse(IData.empty)

  /** Sets a key of this map (or of a new one when empty); an empty value removes the key. */
  def +(kv: (String, Any)): IData = new IData(Some(IData.setIn(value, Vector(kv._1), IData.toNatural(kv._2))))

  /** Deep set: sets the value at the path, creating intermediate maps. */
  def +(kv: (LPath, Any))(implicit d: DummyImplicit): IData = {
    val v = IData.toNatural(kv._2)
    if (kv._1.entries.isEmpty) new IData(v) else new IData(Some(IData.setIn(value, kv._1.entries, v)))
  }

  def -(key: String): IData = value match {
    case Some(m: TreeMap[_, _]) => new IData(Some(m.asInstanceOf[TreeMap[String, Any]] - key))
    case _ => this
  }

  def toExtendedJson: String = toString

  override def toString: String = IData.toJson(value)

  override def equals(o: Any): Boolean = o match {
    case d: IData => d.value == value
    case _ => false
  }

  override def hashCode: Int = value.hashCode
}

object IData {
  val empty: IData = new IData(None)

  /**
   * Wraps a value: Option is unwrapped (None gives empty), an IData passes through, nested IData,
   * Options and Scala/Java maps and collections are turned into natural form. Map entries without
   * value are left out.
   */
  def apply(v: Any): IData = v match {
    case d: IData => d
    case _ => new IData(toNatural(v))
  }

  implicit def toIData(v: Any): IData = apply(v)

  /** The natural (plain Scala) form of a value or IData; `IData.empty` for nothing. */
  def normalize(v: Any): Any = apply(v).natural

  def parse(json: String): IData = {
    val r = new JsonReader(new StringReader(json))
    new IData(Option(readValue(r)))
  }

  private[core] def ofNatural(v: Any): IData = new IData(Option(v))

  private def toNatural(v: Any): Option[Any] = Option(conv(v))

  /** Natural form; null for nothing. */
  private def conv(v: Any): Any = v match {
    case null | None | () => null
    case Some(x) => conv(x)
    case d: IData => d.value.orNull
    case s: String => s
    case _: java.lang.Integer | _: java.lang.Long | _: java.lang.Double | _: java.lang.Boolean | _: java.lang.Byte => v
    case f: java.lang.Float => f.doubleValue
    case s: java.lang.Short => s.intValue
    case _: Tbl | _: FileReference => v
    case m: collection.Map[_, _] => mapOf(m)
    case m: java.util.Map[_, _] => mapOf(m.asScala)
    case t: collection.Traversable[_] => t.toVector.map(conv)
    case a: Array[_] => a.toVector.map(conv)
    case i: java.lang.Iterable[_] => i.asScala.toVector.map(conv)
    case other => throw new IllegalArgumentException("IData cannot hold a " + other.getClass.getName)
  }

  private def mapOf(m: collection.Map[_, _]): TreeMap[String, Any] = {
    var r = TreeMap.empty[String, Any]
    for ((k, x) <- m) {
      val c = conv(x)
      if (c != null) r += (k.toString -> c)
    }
    r
  }

  private def setIn(cur: Option[Any], path: IndexedSeq[String], v: Option[Any]): Any = {
    val m: TreeMap[String, Any] = cur match {
      case None => TreeMap.empty
      case Some(t: TreeMap[_, _]) => t.asInstanceOf[TreeMap[String, Any]]
      case Some(other) => throw new IllegalStateException("Not a map: " + other)
    }
    val k = path.head
    if (path.length == 1) v match {
      case Some(x) => m + (k -> x)
      case None => m - k
    } else m + (k -> setIn(m.get(k), path.tail, v))
  }

  private[core] def asString(v: Any): Option[String] = v match {
    case s: String => Some(s)
    case _: Number | _: java.lang.Boolean => Some(v.toString)
    case _ => None
  }

  private[core] def asNumber(v: Any): Option[Number] = v match {
    case n: Number => Some(n)
    case s: String => try Some(new java.math.BigDecimal(s.trim)) catch { case _: NumberFormatException => None }
    case _ => None
  }

  private[core] def asBoolean(v: Any): Option[Boolean] = v match {
    case b: java.lang.Boolean => Some(b.booleanValue)
    case "true" => Some(true)
    case "false" => Some(false)
    case _ => None
  }

  // ---- JSON text ----

  private def toJson(v: Option[Any]): String = {
    val sw = new StringWriter
    val w = new JsonWriter(sw)
    writeValue(w, v.orNull)
    w.close()
    sw.toString
  }

  private def tagged(w: JsonWriter, tag: String)(body: => Unit): Unit = {
    w.beginObject().name(tag)
    body
    w.endObject()
  }

  private def writeValue(w: JsonWriter, v: Any): Unit = v match {
    case null => w.nullValue()
    case s: String => w.value(s)
    case i: java.lang.Integer => w.value(i.longValue)
    case b: java.lang.Boolean => w.value(b.booleanValue)
    case d: java.lang.Double =>
      if (d.isNaN || d.isInfinite) tagged(w, "$double")(w.value(d.toString)) else w.value(d.doubleValue)
    case l: java.lang.Long => tagged(w, "$long")(w.value(l.longValue))
    case b: java.lang.Byte => tagged(w, "$byte")(w.value(b.longValue))
    case f: FileReference => tagged(w, "$file") {
      w.beginArray(); f.entries.foreach(e => w.value(e)); w.endArray()
    }
    case t: Tbl => tagged(w, "$tbl") {
      w.beginObject().name("columns").beginArray()
      for ((n, f) <- t.header.columns) w.beginArray().value(n).value(f.name).endArray()
      w.endArray().name("rows").beginArray()
      val width = t.header.columns.length
      for (row <- t.rows) {
        w.beginArray()
        for (i <- 0 until width) writeValue(w, row(i))
        w.endArray()
      }
      w.endArray().endObject()
    }
    case m: Map[_, _] =>
      w.beginObject()
      for ((k, x) <- m) { w.name(k.toString); writeValue(w, x) }
      w.endObject()
    case s: Seq[_] =>
      w.beginArray(); s.foreach(writeValue(w, _)); w.endArray()
    case other => throw new IllegalStateException("IData cannot write a " + other.getClass.getName)
  }

  /** Reads one JSON value in natural form; null for JSON null. */
  private def readValue(r: JsonReader): Any = r.peek() match {
    case JsonToken.NULL => r.nextNull(); null
    case JsonToken.STRING => r.nextString()
    case JsonToken.BOOLEAN => r.nextBoolean()
    case JsonToken.NUMBER => number(r.nextString())
    case JsonToken.BEGIN_ARRAY =>
      r.beginArray()
      val b = Vector.newBuilder[Any]
      while (r.hasNext) b += readValue(r)
      r.endArray()
      b.result()
    case JsonToken.BEGIN_OBJECT =>
      r.beginObject()
      var m = TreeMap.empty[String, Any]
      var first = true
      var result: Any = null
      while (r.hasNext) {
        val k = r.nextName()
        if (first && k.startsWith("$") && tags.contains(k)) result = readTagged(k, r)
        else {
          val x = readValue(r)
          if (x != null) m += (k -> x)
        }
        first = false
      }
      r.endObject()
      if (result != null) result else m
    case t => throw new IllegalArgumentException("Unexpected JSON " + t)
  }

  private val tags = Set("$long", "$byte", "$double", "$file", "$tbl")

  private def readTagged(tag: String, r: JsonReader): Any = tag match {
    case "$long" => java.lang.Long.valueOf(r.nextString().trim.toLong)
    case "$byte" => java.lang.Byte.valueOf(r.nextString().trim.toByte)
    case "$double" => java.lang.Double.valueOf(r.nextString().trim.toDouble)
    case "$file" =>
      val b = Vector.newBuilder[String]
      r.beginArray()
      while (r.hasNext) b += r.nextString()
      r.endArray()
      new FileReference(b.result())
    case "$tbl" =>
      var columns = Vector.empty[(String, Format[_])]
      var rawRows = Vector.empty[Vector[Any]]
      r.beginObject()
      while (r.hasNext) r.nextName() match {
        case "columns" =>
          r.beginArray()
          while (r.hasNext) {
            r.beginArray()
            val n = r.nextString()
            val f = Format.byName(r.nextString())
            r.endArray()
            columns :+= (n -> f)
          }
          r.endArray()
        case "rows" =>
          rawRows = readValue(r).asInstanceOf[Vector[Vector[Any]]]
        case _ => r.skipValue()
      }
      r.endObject()
      val formats = columns.map(_._2)
      val rows = rawRows.map(cells => Tuple(cells.indices.map(i => formats(i).convert(cells(i))): _*))
      new Tbl(new Header(columns), rows)
  }

  private def number(text: String): Any =
    if (text.exists(c => c == '.' || c == 'e' || c == 'E')) java.lang.Double.valueOf(text.toDouble)
    else {
      val b = BigInt(text)
      if (b.isValidInt) Integer.valueOf(b.toInt)
      else if (b.isValidLong) java.lang.Long.valueOf(b.toLong)
      else java.lang.Double.valueOf(text.toDouble)
    }
}
