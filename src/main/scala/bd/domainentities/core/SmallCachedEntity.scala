package bd.domainentities.core

import bd.dbentities.core.{DataStore,LPath}
import legacy.bd.util.CompletionException
/**
 * This class is abstraction of key-value style of accessing cached entries in a data store node.
 * It is a one to one mapping of an entity to a node in the data store. Data is cached locally and then persisted
 * with a {@link persist()}. Similarily, a local cache can be refreshed from the data store with
 * {@link  refresh()}.
 *
 *
 * @param entityType type of entity describes the node in the hierarchy
 * @param name name of the entity
 */
class SmallCachedEntity(dataStore : DataStore, entityType : String, name : Option[String] = None) extends CachedEntity(dataStore, entityType, name) {

  /**
   * Replaces the whole cache, discarding unpersisted local changes.
   */
  override def refresh() {
    cache = dataStore(path)
    dirty = false
  }

  override def persist() {
    val entry = name.getOrElse(entityType)
    // Throws instead of writing when exists holds but entry is missing from the keys under the
    // path without its last entry.
    if (exists && !dataStore.keys(LPath.toPath(LPath(path.entries.init: _*))).contains(entry))
      throw new CompletionException(entry + " already exists.")

    dataStore.update(path,cache)
    // Only cleared after update returns, so a failed write leaves the entity dirty.
    dirty = false
  }
}
