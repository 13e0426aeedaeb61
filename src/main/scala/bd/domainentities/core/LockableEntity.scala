/*
 * Keeps a cooperative lock as a map under the "lock" path of the entity's data store, holding the
 * host address, the user name and a time stamp read from the store. lock() tries to create that
 * entry and, when one already exists, takes it over only if the caller already owns it or its
 * stamp is older than INTERVAL; otherwise it returns the holder. Each successful take starts a
 * thread that rewrites the stamp every two minutes until unlock() sets stopHeartBeat.
 */
package bd.domainentities.core

import bd.dbentities.core._
import bd.dbentities.io.PathExistsException
import java.net.InetAddress

trait LockableEntity {
  protected def data: DataStore

  val LOCK = "lock"
  val HOST = "host"
  val USER = "user"
  val TIME_STAMP = "ts"
  val MINUTE = 60000
  /**
   * 4 * 60000 = 240000 ms; the heartbeat refreshes every 120000 ms, so a live holder's stamp never
   * gets that old.
   */
  def INTERVAL: Int = MINUTE * 4
  def lock(): String = {
    // The stamp comes from the store's time path, not the local clock, and the expiry test
    // compares it only with stamps written the same way.
    val timeStamp = serverTimeStamp
    val lockMap = mapLock(timeStamp)
    try {
      // Throws PathExistsException when a lock entry is already present, which leads into the
      // takeover checks below.
      data.setPathIfNotExists(LOCK, lockMap)
      // Every branch that takes the lock starts a heartbeat.
      startLockHeartBeat.start()
      "" //Empty string means success
    }
    catch {
      case e:PathExistsException => {
        val existingLock = readLock
        if(testLockOwner(existingLock)) {
          data.update(LOCK, lockMap)
          startLockHeartBeat.start()
          "" // If I own the lock, no other user can be running now.
        } else {
          // Example: lockedTime 1000000 and timeStamp 1250000 differ by 250000, which exceeds
          // 240000, so the stale lock is overwritten.
          val lockedTime = existingLock(TIME_STAMP).toLong
          if(timeStamp - lockedTime > INTERVAL ) { // Locked expired
            data.update(LOCK, lockMap)
            startLockHeartBeat.start()
            ""
          } else {
            // A non-empty "host:user" result tells the caller who holds the lock and that this
            // attempt failed.
            existingLock(HOST) + ":" + existingLock(USER)
          }
        }
      }
    }
  }
  
  def beforeUnlock = ()
  
  /**
   * The flag is set first so a pending heartbeat refresh returns instead of rewriting the entry;
   * the entry is removed only when the caller owns it.
   */
  def unlock(): Boolean = synchronized {
    stopHeartBeat = true
    if(testLockOwner(readLock)) {
      beforeUnlock
      data.remove(LOCK)
      true
    } else {
      false
    }
  }
  
  def acquire() = {
    if(!testLockOwner(readLock)) throw new NotLockedException
  }
  /**
   * A missing entry reads as an empty map; any non-map value throws.
   */
  private def readLock:Map[String,String] =
    data.get(LOCK).getOrElse(Map()) match {
      case m: Map[String,String] @unchecked => m
      case other => throw new RuntimeException(other.toString)
    }
  private def serverTimeStamp: Long = 
    data.get(DataReadable.TIME_MILLS_PATH) match {
      case Some(mills:Long) => mills
      case Some(other) => throw new RuntimeException(other.toString)
      case None => throw new RuntimeException("None")
    }
  private def mapLock(timeStamp:Long):Map[String,String] = {
    Map(HOST -> hostId, USER -> NexusUser.user.name, TIME_STAMP -> timeStamp.toString)
  }
  def hostId:String =
    InetAddress.getLocalHost.getHostAddress
  def timeMillsPath:String = "hostsTimeInMillisecondsService"
  /**
   * Ownership needs both the host address and the user name to match.
   */
  def testLockOwner(toTest:Map[String,String]):Boolean = {
    if(toTest.getOrElse(HOST, "") == hostId) {
      toTest.getOrElse(USER, "") == NexusUser.user.name
    } else false
  }
  
  /**
   * Shares the monitor with unlock(); if another owner now holds the entry it throws, which ends
   * the heartbeat thread.
   */
  private def refreshLock {
    synchronized {
      if(stopHeartBeat) return
      
      if(testLockOwner(readLock)) {
        val updated = mapLock(serverTimeStamp)
        data.update(LOCK, updated)
      } else {
        throw new RuntimeException("Lock stolen")
      }
    }
  }
  
  var stopHeartBeat = false
  
  // Keeps the lock's time stamp fresh until stopHeartBeat is set
  private def startLockHeartBeat = {
    stopHeartBeat = false
    new Thread() {
      override def run {
        while (!stopHeartBeat) {
          Thread.sleep(2 * MINUTE)
          refreshLock
        }
      }
    }
  }
  
}

class NotLockedException extends Exception("Not Locked")
