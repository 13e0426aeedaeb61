package bd.dbentities.core

import bd.common.io.Outputable

/** Read-only resource files of the server (organism data and similar), by "/"-separated path. */
trait ResourceStore {
  /** None when there is no such resource. */
  def stream(path: String): Option[Outputable]
}

object ResourceStore {
  val ORGANISMS_DIR = "Organisms"
}
