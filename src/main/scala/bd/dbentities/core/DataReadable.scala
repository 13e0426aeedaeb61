package bd.dbentities.core

/**
 * Something holding a data tree that can be read by path: an IData value or a DataStore.
 * The typed getters read the value at a path; a missing value (or one of another kind) is None.
 */
trait DataReadable {
  def apply(path: LPath): IData

  /** Natural value of the root. */
  def get(): Option[Any] = apply(LPath.root).get()

  def get(path: LPath): Option[Any] = apply(path).get()

  def getString(path: LPath): Option[String] = get(path).flatMap(IData.asString)

  def getInt(path: LPath): Option[Int] = get(path).flatMap(IData.asNumber).map(_.intValue)

  def getLong(path: LPath): Option[Long] = get(path).flatMap(IData.asNumber).map(_.longValue)

  def getDouble(path: LPath): Option[Double] = get(path).flatMap(IData.asNumber).map(_.doubleValue)

  def getBoolean(path: LPath): Option[Boolean] = get(path).flatMap(IData.asBoolean)

  /** An array (elements as stored), or the entries of a file reference. */
  def getSeq(path: LPath): Option[Seq[String]] = get(path) match {
    case Some(s: IndexedSeq[_]) => Some(s.asInstanceOf[Seq[String]])
    case Some(f: FileReference) => Some(f.entries)
    case _ => None
  }

  def getMap(path: LPath): Option[Map[String, Any]] = get(path) match {
    case Some(m: Map[_, _]) => Some(m.asInstanceOf[Map[String, Any]])
    case _ => None
  }
}

object DataReadable {
  /**
   * Virtual paths answered by the store's clock at any depth (as the last path entries):
   * server time in ms since the epoch (a Long), and the server date as text.
   */
  val TIME_MILLS_PATH: LPath = LPath("hostsTimeInMillisecondsService")
  val DATE_PATH: LPath = LPath("hostsDateService")
}
