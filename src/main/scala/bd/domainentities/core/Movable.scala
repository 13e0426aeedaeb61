/*
 * Lets an entity move its reads and writes from its home store to a staging store and back. While
 * a staging store is set, data and currentDataStore use it. The two turn methods must alternate,
 * or they throw IllegalStateException.
 */
package bd.domainentities.core

import bd.dbentities.core._

trait Movable extends BaseJsonEntity {
  protected val dataStore:DataStore
  /**
   * Volatile so a switch made on one thread is visible to others reading data.
   */
  @volatile
  protected var stageStore:Option[DataStore] = None
  
  override protected def data:DataStore = stageStore.getOrElse(dataStore).subDataStore(path)
  protected def currentDataStore:DataStore = stageStore.getOrElse(dataStore)
  
  def turnToStaged(stageDataStore:DataStore) {
    stageStore match {
      case None => stageStore = Some(stageDataStore)
      case Some(_) => throw new IllegalStateException("Already turned staged")
    }
  }
  def turnToUnStaged {
    stageStore match {
      case None => throw new IllegalStateException("Already turned un-staged")
      case Some(_) => stageStore = None
    }
  }
  def isStaged():Boolean = stageStore.isDefined
  /**
   * Throws when not staged; otherwise marks the entity modified.
   */
  def testStaging() = {
    if(stageStore.isEmpty) throw new IllegalStateException(id + " not staged")
    setModified()
  }
  protected def setModified():Unit
}
