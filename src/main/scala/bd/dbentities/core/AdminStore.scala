package bd.dbentities.core

/** User administration on the server. */
trait AdminStore {
  /** Sets the password; `attributes` are further user-record values to change (empty: none). */
  def updateUser(userName: String, password: String, attributes: Map[String, Any]): Unit

  def unlockAdminFunctions(userName: String): Boolean

  /** user name -> Map(realname, email, privileges: Seq[String], status: Int as text). */
  def listUsers(): IData

  def updatePrivileges(userName: String, privileges: Array[String]): Unit
}
