package bd.domainentities.core

import bd.dbentities.core.DataStore
import legacy.bd.util.CompletionException

class BigCachedEntity(dataStore: DataStore, entityType: String, name: String)
  extends CachedEntity(dataStore, entityType, Some(name)) {

  /**
   * Update the cache with the latest version of the data
   */
  override def refresh(): Unit = {
    // The whole cache is read from the single "values" key, so it matches storage and is no longer
    // dirty.
    cache = data.retrieve("values")
    dirty = false
  }

  /**
   * Store the cache in the underlying data store
   */
  override def persist(): Unit = {
    if (exists && !dataStore.keys(entityType).contains(name)) {
      throw new CompletionException(name + " already exists.")
    }
    cache.get match {
      // An empty cache only creates the entity; "values" is not written.
      case None => create()
      case Some(_) => {
        data.storeIData("values", cache)
      }
    }
    dirty = false
  }
}
