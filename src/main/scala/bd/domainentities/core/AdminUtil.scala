/*
 * Turns the admin store's user map into an array of UserInfo records, decoding each user's loosely
 * typed value map field by field. It also writes privilege changes back to the store as privilege
 * names, the same form the decoding step reads.
 */
package bd.domainentities.core

object AdminUtil {

  def listUsers(admin: NexusUser) = {
    // Unwraps the store result and throws IllegalStateException when no listing is returned,
    // instead of yielding an empty array.
    val res = admin.adminStore.listUsers.get.getOrElse(throw new IllegalStateException("No users"))
    
    res match {
      case users: Map[_,_] => {
        // The array is sized to the map and filled in the map's iteration order; count holds the
        // next free slot.
        val list = new Array[UserInfo](users.size)
        var count = 0 
        users.foreach{ user =>
          list(count) = getUserInfo(user._1.toString, user._2)
          count += 1
        }
        list
      }
    }
    
   
  }

  private def getUserInfo(name : String , values : Any) = {
    // An absent key yields an empty string, while a present value that is not a string throws.
    def stringValue(v: Option[_]) = {
    		v match {
    		case Some(s: String ) => s
    		case None => ""
    		case Some(_) => throw new IllegalStateException("string")
    	}
    }

    // privileges are stored as a sequence of privilege names
    def privilegeNames(x: Option[_]): Seq[String] = x match {
      case Some(c: Seq[_]) => c.map { _ match {
        case s: String => s
        case _ => throw new IllegalStateException("string")
        }
      }
      case None => Array[String]()
      case Some(_) => throw new IllegalStateException("seq")
    }

    // Only a string value is parsed, so "3" gives 3. A missing or non-string value gives 0, and a
    // non-numeric string throws NumberFormatException.
    def toInt(v: Option[_]) ={
      v match {
      		case Some(s: String ) => {
      		  s.toInt
      		}
      		case _ => 0
      	}
    }

    values match {
      case userValues: Map[String, _] => {
        new UserInfo(  name 
                          ,stringValue(userValues.get(NexusUser.REALNAME))
                          ,stringValue(userValues.get(NexusUser.EMAIL))
                          ,privilegeNames(userValues.get(NexusUser.PRIVILEGES)).map{Privilege.stringToPrivllege(_)}.toArray
                          ,toInt(userValues.get(NexusUser.STATUS))
                       )
      }
    }
	}
  
  /**
   * Privileges are stored by name, the form privilegeNames reads back when listing users.
   */
  def updatePrivileges(admin :NexusUser, user:String, privileges: Array[Privilege]): Unit = admin.adminStore.updatePrivileges(user, privileges.map{_.name})
}
