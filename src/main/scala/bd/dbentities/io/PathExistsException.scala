package bd.dbentities.io

/** Thrown by `DataStore.setPathIfNotExists` when the path already holds data. */
class PathExistsException(message: String) extends RuntimeException(message)
