package bd.dbentities.core

import bd.dbentities.query.QueryClient

/**
 * A logged-in user. `dataStore` is the root store; the user's own data is the sub-store
 * users/<name>, the system data the sub-store system.
 */
class DbUser(val name: String, val dataStore: DataStore, queryClient: QueryClient, val resourceStore: ResourceStore) {
  val userDataStore: DataStore = dataStore.subDataStore(LPath("users", name))

  val systemDataStore: DataStore = dataStore.subDataStore(LPath("system"))
}
