/*
 * Exceptions for refused entity access, each giving getMessage plus a longMessage for display.
 */
package bd.domainentities.core

abstract class EntityAccessException extends Exception {
  def longMessage: String
}

class WriteDeniedException(id: String, state: String = "", 
    val user: String = "", host: Option[String] = None) extends EntityAccessException {
  override def getMessage(): String = {
    // E.g. id "s1", state "locked", user "u1", host Some("h1") gives "s1 locked by u1 at h1"; an
    // empty state gives "s1 not staged".
    if (state.length != 0)
      s"$id $state by $user" + { if (host.isDefined) s" at ${host.get}" else "" }
    else
      s"${id} not staged"
  }
  
  override def longMessage: String = getMessage
  def hostName = host.getOrElse("unknown") 
}

class StaleVersionException(val current: Int, val latest: Int) extends EntityAccessException {
  override def getMessage(): String = s"Your version is $current current version is $latest"
  override def longMessage(): String = "You have an older version of the sample.\nPlease, reload it."
}
