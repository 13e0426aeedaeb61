/*
 * Represents an entity, named or unnamed, stored in a DataStore at the path made of its entity
 * type and optional name. The constructor rejects names containing a colon, slash or backslash.
 * Reads go through data, a sub-store rooted at that path, while create and delete act on the
 * parent store at the full path. create fails with a readable CompletionException when the path
 * already exists. The companion offers the same map loading for any readable source.
 */
package bd.domainentities.core

import java.util.logging.Logger

import bd.dbentities.core._
import bd.dbentities.io.{PathExistsException, UserInputException}
import legacy.bd.util.CompletionException

class BdJsonEntity(dataStore: DataStore, val entityType: String, optionalName: Option[String] = None) extends BaseJsonEntity {

  if (optionalName.isDefined && optionalName.get.exists(c => c == ':' || c == '/' || c == '\\'))
    throw new UserInputException(entityType + " name " + optionalName.get + " contains not valid (: / \\) character(s)")

  override val path: LPath = optionalName match {
    case Some(n) => LPath(entityType, n)
    case None => LPath(entityType)
  }

  val name = optionalName.getOrElse("")

  /**
   * For type "sample" and name "x" this gives "Sample x"; unnamed gives "Sample " with a trailing
   * space.
   */
  def id: String =
    entityType.capitalize + " " + (optionalName.getOrElse(""))

  override protected def data: DataStore = dataStore.subDataStore(path)

  /**
   * For "bam_ref-x" this gives "Bam ref x".
   */
  private def sanitize(text: String) = text.capitalize.replace('_', ' ').replace('-', ' ')

  def create(): Unit = {
    try {
      dataStore.setPathIfNotExists(path, Map())
    } catch {
      case e: PathExistsException => {
        Logger.getLogger(this.getClass.getPackage.getName).warning(e.getMessage())
        // For type "sample" named "a" the message is Sample "a" already exists.; the original
        // exception is only logged.
        throw new CompletionException(sanitize(entityType) + optionalName.map(x => " \"" + x + "\"").getOrElse("") + " already exists.")
      }
    }
  }

  def exists(): Boolean = data.isDefined

  override def delete(): Unit = dataStore.remove(path)

  def clear(path: LPath): Unit = data.remove(path)

  /**
   * Accepts the value either as a bare map or wrapped in Some; None becomes an empty map and any
   * other value throws.
   */
  protected def loadMap(path: String): Map[String, String] = data(path) get match {
    case a: Map[String, String] => a
    case Some(a: Map[String, String]) => a
    case None => Map()
    case _ => throw new RuntimeException("Failed to load map for path " + path)
  }

  protected def updateMap(path: String, values: Map[String, String]): Unit =
    data.update(LPath.toLPath(path), IData(values))

  /**
   * Server upload time of the data, in milliseconds since the epoch (compatible with java.util.Date)
   */
  def serverTimeStamp: Long = data.get(DataReadable.TIME_MILLS_PATH) match {
    // Fails rather than defaulting when the timestamp is absent or not a Long.
    case Some(l: Long) => l
    case Some(a) => throw new RuntimeException(a.toString)
    case None => throw new RuntimeException("None")
  }

  /**
   * Server upload time of the data, as a string
   */
  def serverDateString: String = data.get(DataReadable.DATE_PATH) match {
    case Some(s: String) => s
    case Some(a) => throw new RuntimeException(a.toString)
    case None => throw new RuntimeException("None")
  }
}

object BdJsonEntity {

  val NAME = "name"

  val STAGING_PATH = "staging"

  def loadMap(data: DataReadable, path: String): Map[String, String] =
    data(path) get match {
      case a: Map[String, String] => a
      case Some(a: Map[String, String]) => a
      case None => Map()
      case _ => throw new RuntimeException("Failed to load map for path " + path)
    }
}
