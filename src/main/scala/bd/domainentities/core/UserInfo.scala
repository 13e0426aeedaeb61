/*
 * Holds a user's account details and tests privileges by privilege name.
 */
package bd.domainentities.core

class UserInfo(val username : String, val realname : String, val email : String, val privileges : Array[Privilege], val status : Int) {

  def hasPrivilege(privilegeName : String): Boolean = {
    privileges.contains(Privilege.stringToPrivllege(privilegeName))
  }
}
