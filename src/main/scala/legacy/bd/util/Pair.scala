/*
 * Holds two values of any types; equality compares both values with ==, the hash code comes from a
 * tuple of the two, and the companion factory builds one.
 */
package legacy.bd.util

/** Two values. */
class Pair[A, B](val first: A, val second: B) {
  override def equals(other: Any): Boolean = other match {
    case p: Pair[_, _] => p.first == first && p.second == second
    case _ => false
  }
  override def hashCode: Int = (first, second).hashCode
  override def toString: String = "(" + first + ", " + second + ")"
}

object Pair {
  def create[A, B](first: A, second: B): Pair[A, B] = new Pair(first, second)
}
