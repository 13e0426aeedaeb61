package bd.dbentities.core

/**
 * A path in a data tree, held as its segment names. Paths are relative to the store or IData they
 * are applied to; the empty path is that root. Segments are never split on separators.
 */
final class LPath(val entries: IndexedSeq[String]) {
  def ++(other: LPath): LPath = new LPath(entries ++ other.entries)

  def :+(entry: String): LPath = new LPath(entries :+ entry)

  override def equals(o: Any): Boolean = o match {
    case p: LPath => p.entries == entries
    case _ => false
  }

  override def hashCode: Int = entries.hashCode

  override def toString: String = entries.mkString("/")
}

object LPath {
  private[core] val root: LPath = new LPath(Vector.empty)

  def apply(entries: String*): LPath = new LPath(entries.toVector)

  /** One segment; "" is the root (empty) path. */
  implicit def toLPath(s: String): LPath = if (s.isEmpty) root else new LPath(Vector(s))

  implicit def toPath(p: LPath): Path = p.entries

  implicit def seqToLPath(s: Seq[String]): LPath = new LPath(s.toVector)
}
