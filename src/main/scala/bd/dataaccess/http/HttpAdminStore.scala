package bd.dataaccess.http

import com.google.gson.{ JsonArray, JsonObject }

import bd.dbentities.core.{ AdminStore, IData }

/**
 * The server's user administration over HTTP (`admin/...` endpoints, JSON bodies). `listUsers` answers the
 * IData text of `name -> {realname, email, privileges: [names], status: "<int>"}`.
 */
class HttpAdminStore(client: HttpClient) extends AdminStore {

  def listUsers(): IData = IData.parse(client.post("admin/listUsers", "{}"))

  def updatePrivileges(userName: String, privileges: Array[String]): Unit = {
    val body = user(userName)
    val a = new JsonArray
    privileges.foreach(a.add(_))
    body.add("privileges", a)
    client.post("admin/updatePrivileges", body.toString)
  }

  /** Sets the password (when not null) and the given record attributes; an empty map changes no attribute. */
  def updateUser(userName: String, password: String, attributes: Map[String, Any]): Unit = {
    val body = user(userName)
    if (password != null) body.addProperty("password", password)
    body.addProperty("attributes", IData(attributes).toString)
    client.post("admin/updateUser", body.toString)
  }

  /** Releases the admin rights granted to `userName`; true when they were released. */
  def unlockAdminFunctions(userName: String): Boolean =
    client.post("admin/unlockAdminFunctions", user(userName).toString).trim.toBoolean

  private def user(userName: String): JsonObject = {
    val o = new JsonObject
    o.addProperty("user", userName)
    o
  }
}
