package bd.collections.primitive

/**
 * The type of a table column. `name` is the short name stored with a table ("int", "double",
 * "string", "byte", "boolean"); `convert` turns a cell value into the column's type. A number of
 * any kind and its text are accepted; null gives the type's default value (0, 0.0, false, or null
 * for strings).
 */
abstract class Format[T] {
  def name: String
  def convert(v: Any): T

  override def equals(other: Any): Boolean = other match {
    case f: Format[_] => f.getClass == getClass
    case _ => false
  }
  override def hashCode: Int = name.hashCode
  override def toString: String = name
}

object Format {
  /** The format stored under `n` (one of the names above). */
  def byName(n: String): Format[_] = n match {
    case "int" => new IntFormat
    case "double" => new DoubleFormat
    case "string" => new StringFormat
    case "byte" => new ByteFormat
    case "boolean" => new BooleanFormat
    case _ => throw new IllegalArgumentException("Unknown format: " + n)
  }

  /** A Number as it is, or the number a text holds (whole numbers as Long, others as Double). */
  private[primitive] def number(v: Any, format: String): Number = v match {
    case n: Number => n
    case s: String =>
      val t = s.trim
      try java.lang.Long.valueOf(t)
      catch { case _: NumberFormatException => java.lang.Double.valueOf(t) }
    case _ => throw new IllegalArgumentException("Cannot convert " + v + " to " + format)
  }
}

class IntFormat extends Format[Int] {
  def name: String = "int"
  def convert(v: Any): Int = if (v == null) 0 else Format.number(v, name).intValue
}

class DoubleFormat extends Format[Double] {
  def name: String = "double"
  def convert(v: Any): Double = if (v == null) 0.0 else Format.number(v, name).doubleValue
}

class ByteFormat extends Format[Byte] {
  def name: String = "byte"
  def convert(v: Any): Byte = if (v == null) 0 else Format.number(v, name).byteValue
}

class StringFormat extends Format[String] {
  def name: String = "string"
  def convert(v: Any): String = if (v == null) null else v.toString
}

class BooleanFormat extends Format[Boolean] {
  def name: String = "boolean"
  def convert(v: Any): Boolean = v match {
    case null => false
    case b: java.lang.Boolean => b
    case s: String => s.trim.toBoolean
    case n: Number => n.doubleValue != 0
    case _ => throw new IllegalArgumentException("Cannot convert " + v + " to " + name)
  }
}
