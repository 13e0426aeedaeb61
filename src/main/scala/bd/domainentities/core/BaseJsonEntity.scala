package bd.domainentities.core

import bd.dbentities.core.{DataStore, LPath}

/**
 * Base trait for JSON-backed entities
 */
trait BaseJsonEntity {
  protected def data: DataStore

  protected def path: LPath

  def id: String

  def entityType: String

  /**
   * Does nothing by default. BdJsonEntity overrides it to remove its path.
   */
  def delete() = {}
}
