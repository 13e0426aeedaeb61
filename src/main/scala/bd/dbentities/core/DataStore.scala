package bd.dbentities.core

import java.io.{File, FilterInputStream, InputStream}

import bd.common.io.{Outputable, Streamable}
import bd.dbentities.io.PathExistsException

/**
 * A data tree with uploaded files. Paths are relative to the store's root.
 *
 * Implementations give the primitives (`read` ... `streamLength`); every other member is derived
 * from them here. `store(path, IData)`/`storeIData` write the value into the same tree that
 * `apply`/`retrieve` read; `store(path, file|Outputable, format)` uploads the bytes and leaves a
 * `FileReference` node at the path, which `stream` follows.
 */
abstract class DataStore extends DataReadable {

  // ---- primitives ----

  /** The subtree at path, IData.empty when missing. The clock paths of DataReadable are answered at any depth. */
  def read(path: LPath): IData

  /** Replaces the node at path (creating parents). */
  def write(path: LPath, value: IData): Unit

  /** Writes only when the node is absent; false (nothing written) when it exists. */
  def writeIfAbsent(path: LPath, value: IData): Boolean

  /** Removes the subtree; no-op when missing. */
  def remove(path: LPath): Unit

  /** Child names at path (exact case), empty when missing. */
  def keys(path: LPath): IndexedSeq[String]

  /** Copies the subtree, replacing `to`. */
  def copy(from: LPath, to: LPath): Unit

  def move(from: LPath, to: LPath): Unit

  /** Copies when `to` is absent and returns IData.empty; otherwise copies nothing and returns `to`'s data. */
  def copyIfAbsent(from: LPath, to: LPath): IData

  /** Stores the bytes and leaves a FileReference node (with this format) at path. */
  def upload(path: LPath, content: Outputable, format: String): Unit

  /** The file stored at path, None when there is none. params: startChr/startPos seek in IVG data. */
  def stream(path: LPath, params: Map[String, String]): Option[Outputable]

  /** Byte length of the file stored at path. */
  def streamLength(path: LPath): Long

  // ---- derived ----

  def apply(path: LPath): IData = read(path)

  /** Replaces the node (`ds(path) = value`). */
  def update(path: LPath, value: IData): Unit = write(path, value)

  /** The root node exists. */
  def isDefined(): Boolean = read(LPath.root).isDefined()

  def retrieve(path: LPath): IData = read(path)

  def store(path: LPath, data: IData): Unit = write(path, data)

  def storeIData(path: LPath, data: IData): Unit = write(path, data)

  def store(path: LPath, content: Outputable, format: String): Unit = upload(path, content, format)

  /** Upload reporting progress in percent (0..100) as the bytes are read. */
  def store(path: LPath, file: File, format: String, progress: Int => Unit): Unit = {
    val counted = new DataStore.ProgressOutputable(Outputable.toOutputable(file), progress)
    upload(path, counted, format)
    counted.report(100)
  }

  def stream(path: LPath): Option[Outputable] = stream(path, Map.empty[String, String])

  /** Throws PathExistsException when the path already holds data. */
  def setPathIfNotExists(path: LPath, value: IData): Unit =
    if (!writeIfAbsent(path, value)) throw new PathExistsException("Path " + path + " already exists")

  /** A live view rooted at path. */
  def subDataStore(path: LPath): DataStore = new SubDataStore(this, path)

  def copyIfToPathNotExists(from: LPath, to: LPath): IData = copyIfAbsent(from, to)

  def subData(path: LPath): IData = read(path)

  /** The children of path as natural values. */
  def map(path: LPath): Map[String, Any] = read(path).getMap(LPath.root).getOrElse(Map.empty)

  /** Names of the children of `under` that have a value at `rel`. */
  def listHavingPath(under: LPath, rel: LPath): IndexedSeq[String] =
    children(under).collect { case (n, d) if d(rel).isDefined() => n }

  /** Names of the children of `under` whose value at `rel` equals `value`. */
  def listHavingValue(under: LPath, rel: LPath, value: String): IndexedSeq[String] =
    children(under).collect { case (n, d) if DataStore.same(d.get(rel), value) => n }

  /** Names of the children of `under` whose value at `rel` is one of `values` (an array, or one value). */
  def listHavingValues(under: LPath, rel: LPath, values: IData): IndexedSeq[String] = {
    val accepted: Seq[Any] = values.get() match {
      case Some(s: Seq[_]) => s
      case Some(v) => Seq(v)
      case None => Nil
    }
    children(under).collect { case (n, d) if accepted.exists(DataStore.same(d.get(rel), _)) => n }
  }

  /** Names of the children of `under` meeting every path = value condition. */
  def listHavingValues(under: LPath, conditions: Map[Path, String]): IndexedSeq[String] =
    retrieveHavingValues(under, conditions).keys.toIndexedSeq.sorted

  /** name -> value at under/name/rel, for the given names that have one. */
  def valuesByEntriesAtPath(under: LPath, names: Seq[String], rel: LPath): Map[String, Any] = {
    val all = read(under)
    names.flatMap(n => all(LPath(n) ++ rel).get().map(n -> _)).toMap
  }

  /** The children of `under` meeting every path = value condition, by name. */
  def retrieveHavingValues(under: LPath, conditions: Map[Path, String]): Map[String, IData] =
    children(under).filter { case (_, d) =>
      conditions.forall { case (p, v) => DataStore.same(d.get(LPath.seqToLPath(p)), v) }
    }.toMap

  private def children(under: LPath): IndexedSeq[(String, IData)] = read(under).get() match {
    case Some(m: Map[_, _]) => m.asInstanceOf[Map[String, Any]].toIndexedSeq.map { case (k, v) => (k, IData.ofNatural(v)) }
    case _ => IndexedSeq.empty
  }
}

object DataStore {
  implicit def toOutputable(f: File): Outputable = Outputable.toOutputable(f)

  /** A stored scalar equals a wanted value (compared as text for numbers and booleans). */
  private def same(stored: Option[Any], wanted: Any): Boolean = stored match {
    case Some(s) => s == wanted || (IData.asString(s).isDefined && IData.asString(s) == IData.asString(wanted))
    case None => false
  }

  private class ProgressOutputable(inner: Outputable, progress: Int => Unit) extends Outputable {
    private var last = -1

    def report(pct: Int): Unit = if (pct > last) { last = pct; progress(pct) }

    def toStreamable: Streamable = {
      val s = inner.toStreamable
      new Streamable {
        def dataLength: Long = s.dataLength

        def inputStream(): InputStream = new FilterInputStream(s.inputStream()) {
          private var count = 0L

          private def advance(n: Long): Unit = if (n > 0) {
            count += n
            val pct = if (dataLength <= 0) 0 else math.min(100L, count * 100 / dataLength).toInt
            report(pct)
          }

          override def read(): Int = { val b = super.read(); if (b >= 0) advance(1); b }

          override def read(b: Array[Byte], off: Int, len: Int): Int = { val n = super.read(b, off, len); advance(n); n }
        }
      }
    }
  }
}

/**
 * A live view of `parent` rooted at `prefix`. Nested views flatten: every call goes to the root
 * store with the full path.
 */
class SubDataStore(parent: DataStore, prefix: LPath) extends DataStore {
  private val root: DataStore = parent match {
    case s: SubDataStore => s.root
    case d => d
  }
  private val base: LPath = parent match {
    case s: SubDataStore => s.fullLPath(prefix)
    case _ => prefix
  }

  /** The path from the root store. */
  def fullLPath(p: LPath): LPath = base ++ p

  def read(path: LPath): IData = root.read(fullLPath(path))
  def write(path: LPath, value: IData): Unit = root.write(fullLPath(path), value)
  def writeIfAbsent(path: LPath, value: IData): Boolean = root.writeIfAbsent(fullLPath(path), value)
  def remove(path: LPath): Unit = root.remove(fullLPath(path))
  def keys(path: LPath): IndexedSeq[String] = root.keys(fullLPath(path))
  def copy(from: LPath, to: LPath): Unit = root.copy(fullLPath(from), fullLPath(to))
  def move(from: LPath, to: LPath): Unit = root.move(fullLPath(from), fullLPath(to))
  def copyIfAbsent(from: LPath, to: LPath): IData = root.copyIfAbsent(fullLPath(from), fullLPath(to))
  def upload(path: LPath, content: Outputable, format: String): Unit = root.upload(fullLPath(path), content, format)
  def stream(path: LPath, params: Map[String, String]): Option[Outputable] = root.stream(fullLPath(path), params)
  def streamLength(path: LPath): Long = root.streamLength(fullLPath(path))

  override def toString: String = "SubDataStore(" + base + ")"
}
