package bd.domainentities.core

object AdminUtil {

  def listUsers(admin: NexusUser) = {
    val res = admin.adminStore.listUsers.get.getOrElse(throw new IllegalStateException("No users"))
    
    res match {
      case params: Map[_,_] => {
        // Entries fill a preallocated array by running index, so order follows map iteration; a
        // non-map result fails with a MatchError.
        val list = new Array[UserInfo](params.size)
        var count = 0 
        params.foreach{ params =>
          list(count) = getUserInfo(params._1.toString, params._2)
          count += 1
        }
        list
      }
    }
    
   
  }

  private def getUserInfo(name : String , values : Any) = {
    // Missing text fields become empty strings, but a present non-string value throws rather than
    // being converted.
    def f(v: Option[_]) = {
    		v match {
    		case Some(s: String ) => s
    		case None => ""
    		case Some(_) => throw new IllegalStateException("string")
    	}
    }

    // privileges are stored as a sequence of privilege names
    def pf(x: Option[_]): Seq[String] = x match {
      case Some(c: Seq[_]) => c.map { _ match {
        case s: String => s
        case _ => throw new IllegalStateException("string")
        }
      }
      case None => Array[String]()
      case Some(_) => throw new IllegalStateException("seq")
    }

    // Missing or non-string status becomes 0; a non-numeric string still throws
    // NumberFormatException.
    def toInt(v: Option[_]) ={
      val vInt = v match {
      		case Some(s: String ) => {
      		  s.toInt
      		}
      		case _ => 0
      	}
      vInt
    }

    values match {
      // Type arguments are erased, so any map matches; key types go unchecked.
      case arr: Map[String, _] => {
        new UserInfo(  name 
                          ,f(arr.get(NexusUser.REALNAME))
                          ,f(arr.get(NexusUser.EMAIL))
                          ,pf(arr.get(NexusUser.PRIVILEGES)).map{Privilege.stringToPrivllege(_)}.toArray
                          ,toInt(arr.get(NexusUser.STATUS))
                       )
      }
    }
	}
  
  def updatePrivileges(admin :NexusUser, user:String, privileges: Array[Privilege]): Unit = admin.adminStore.updatePrivileges(user, privileges.map{_.name})
}
