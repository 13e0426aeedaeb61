package bd.dbentities.core

/**
 * The node a store leaves where a file was uploaded: the store's own reference entries
 * (format first, then the store's blob key). `getSeq` on such a node gives `entries`, and
 * `FileReference(entries)` rebuilds the same reference, so writing it back keeps the file
 * reachable through `stream`.
 */
final class FileReference(val entries: IndexedSeq[String]) {
  override def equals(o: Any): Boolean = o match {
    case f: FileReference => f.entries == entries
    case _ => false
  }

  override def hashCode: Int = entries.hashCode

  override def toString: String = "FileReference(" + entries.mkString(",") + ")"
}

object FileReference {
  val RAW = "raw"
  val JSON = "json"

  def apply(s: Seq[String]): FileReference = new FileReference(s.toVector)
}
