/*
 * Gives a JSON entity file-oriented helpers on its data store: it stores local files as "raw"
 * content under an LPath, lists names kept under a file type, and reads content back as Outputable
 * streams. Each method hands its work straight to data; named-file methods build the key from a
 * file type plus the file's own name.
 */
package bd.domainentities.core

import bd.dbentities.core._
import java.io.File
import bd.common.io.Outputable

class BdJsonEntityWithFileAccess(dataStore: DataStore, entityType: String, name: Option[String]) extends BdJsonEntity(dataStore, entityType, name) {

  /**
   * The key has two segments, for example fileType "images" and file a.png give LPath("images",
   * "a.png").
   */
  def storeNamedFile(file: File, fileType: String): Unit =
    data.store(LPath(fileType, file.getName), Outputable.toOutputable(file), "raw")

  def storeFile(file: File, path: String): Unit =
    data.store(LPath(path), Outputable.toOutputable(file), "raw")

  /**
   * The progress overloads pass the File itself to the store instead of wrapping it as an
   * Outputable.
   */
  def storeFile(file: File, path: String, progress: Int => Unit): Unit =
    data.store(LPath(path), file, "raw", progress)

  protected def storeNamedFileUnderProgress(file: File, fileType: String, progress: Int => Unit): Unit =
    data.store(LPath(fileType, file.getName), file, "raw", progress)

  /**
   * Lists the keys under the same fileType prefix that storeNamedFile writes to.
   */
  def listFileNames(fileType: String): Array[String] =
    data.keys(fileType.toString).toArray

  def storeIData(path: String, iData: IData) =
    data.storeIData(path, iData)

  def store(path: LPath, iData: IData) =
    data.store(path, iData)

  protected def store(path: LPath, bytes: Outputable, format: String) =
    data.store(path, bytes, format)

  protected def store(path: LPath, file: File, format: String, progressed: Int => Unit) =
    data.store(path, file, format, progressed)

  def retrieveIData(path: String): IData =
    data.retrieve(path)

  def stream(dataType: String): Option[Outputable] =
    data.stream(dataType)

  def stream(relativePath: LPath): Option[Outputable] =
    data.stream(LPath.toPath(relativePath))

  /**
   * Builds the same two-segment LPath as storeNamedFile, so a file stored that way can be read
   * back by its type and name.
   */
  def streamNamedFile(filename: String, fileType: String): Outputable =
    // Unlike stream, a missing file throws instead of returning None.
    data.stream(LPath.toPath(LPath(fileType, filename))).getOrElse(throw new RuntimeException("File missing"))

}
