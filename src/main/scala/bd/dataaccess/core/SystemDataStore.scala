package bd.dataaccess.core

import bd.dbentities.core.{ DataStore, LPath }

/** The system-wide (not per-user) part of the root store: the sub-store at `system`. */
class SystemDataStore(dataStore: DataStore) {
  val systemData: DataStore = dataStore.subDataStore(LPath("system"))

  /** The names of the stored entities of one type (the keys under `system/<entityType>`). */
  def listEntityNames(entityType: String): Array[String] = systemData.keys(LPath(entityType)).toArray
}
