/*
 * Tests the process-wide session held by NexusUser, together with the user settings and privilege
 * checks that depend on it, all against the shared test server. login() replaces the current
 * session (alice by default), so NexusUser.user and UserPreferences act on whoever logged in last,
 * and the order of calls inside each test matters. Tests that change bob's password or privileges
 * undo the change in finally blocks, so later tests can still log in with his usual password and
 * rights.
 */
package bd.domainentities.core

import java.io.IOException

import scala.collection.JavaConverters._
import scala.collection.mutable

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import bd.dbentities.core.LPath
import bd.domainentities.TestServer.{ login, server, unique }
import legacy.bd.framework.SwallowException
import legacy.bd.util.CompletionException
import Privilege._

class SessionTest {

  @Test def sessionPreferencesAndAgent(): Unit = {
    login()
    assertThrows(classOf[IOException], () => NexusUser.login("127.0.0.1", server.port, "alice", "wrong"))
    NexusUser.logout()
    assertFalse(NexusUser.loggedIn())
    assertThrows(classOf[SwallowException], () => NexusUser.user)
    // Another test may already have set the agent, so a failure of this first call is ignored; a
    // later call with a different name must throw.
    scala.util.Try(NexusUser.setBDAgent("tests"))
    assertThrows(classOf[IllegalStateException], () => NexusUser.setBDAgent("other"))
    // The user name comes back lowercased: Alice logs in as alice.
    NexusUser.login("http", "127.0.0.1", server.port, "Alice", "secret")
    assertEquals("alice", NexusUser.user.name)
    assertFalse(NexusUser.hostAddress().isEmpty || NexusUser.hostName().isEmpty)

    UserPreferences.clear()
    assertEquals("12", UserPreferences.getHomepageFontPref)
    assertEquals("12", UserPreferences.getTracksAndCircosFontPref)
    val key = unique("key")
    UserPreferences.add(UserPreferences.HOME_PAGE_FONT_SIZE, "16")
    UserPreferences.addPreferences(Map(key -> "v", "gone" -> "x"))
    UserPreferences.remove("gone")
    // After logout the check reads the server tree directly under alice's preferences key, so it
    // does not go through UserPreferences.
    NexusUser.logout()
    assertEquals(Some("v"), server.tree.getString(LPath("users", "alice", UserPreferences.PREF_KEY, key)))
    UserPreferences.clear()
    // Preferences are per user: bob does not see alice's key, and logging back in as alice brings
    // back her font size and key, while the removed entry stays gone.
    login("bob", "pw-bob")
    assertNull(UserPreferences.get(key, null))
    login()
    assertEquals("16", UserPreferences.getHomepageFontPref)
    assertEquals("v", UserPreferences.get(key, null))
    assertNull(UserPreferences.get("gone", null))
  }

  @Test def userSettings(): Unit = {
    val u = login()
    u.storeReviewPreferences("tumor", mutable.Map("a" -> "1"))
    NexusUser.storeReviewPreferences("germline", mutable.Map("b" -> "2"))
    // Review preferences written through the user instance can be read back through NexusUser and
    // the other way round; an unknown name gives an empty map.
    assertEquals(Map("a" -> "1"), NexusUser.retrieveReviewPreferences("tumor"))
    assertEquals(Map("b" -> "2"), u.retrieveReviewPreferences("germline"))
    assertEquals(Map(), u.retrieveReviewPreferences("none"))
    u.storeUserReviewPreferences("mine", mutable.Map("c" -> "3"))
    assertEquals(Some(Map("c" -> "3")), u.retrieveUserReviewPreferences().get("mine"))
    u.deleteUserReviewPreferences("mine")
    assertEquals(None, u.retrieveUserReviewPreferences().get("mine"))
    u.storeSelectedView("s1", "view")
    assertEquals(Some("view"), u.retrieveSelectedView("s1"))
    assertEquals(None, u.retrieveSelectedView("s2"))
    u.storePreferredGeneTranscripts(mutable.Map("BRCA1" -> "NM_007294"))
    assertEquals(Map("BRCA1" -> "NM_007294"), u.retrievePreferredGeneTranscripts())
    assertTrue(u.retrievePrefsChangedWarnPreference())
    u.storePrefsChangedWarnPreference(false)
    assertFalse(u.retrievePrefsChangedWarnPreference())
    u.setPreferences("nc5")
    assertEquals("nc5", u.getPreferences())

    // A negative interval never asks for a check. An interval of 1 does until the timestamp is
    // updated, and it stays off after a fresh login, so the timestamp outlives the session.
    assertFalse(u.shouldCheckResources(-1))
    assertTrue(u.shouldCheckResources(1))
    u.updateResourceCheckTimestamp()
    assertFalse(u.shouldCheckResources(1))
    val again = login()
    assertFalse(again.shouldCheckResources(1))
    assertEquals("nc5", again.getPreferences())
  }

  @Test def privilegesAndPassword(): Unit = {
    val alice = login()
    assertTrue(alice.retrievePrivileges.containsAll(availablePrivileges.toSeq.asJava))
    // checkPermissions returns only the requested privileges the current user lacks, so alice, who
    // holds all of them, gets an empty array.
    assertEquals(0, NexusUser.checkPermissions(Array(ADMIN_PRIVILEGE, EDIT_SETTINGS)).length)
    assertThrows(classOf[bd.dbentities.io.NotFoundException], () => stringToPrivllege("editNotes"))

    val p = alice.project(unique("p"))
    p.create()
    val s = p.sample("s")
    s.create("t")
    // Without an admin grant the method answers the caller. With the grant, an unlocked sample
    // throws, a sample locked by carol answers carol, and passing true answers alice again.
    assertEquals("alice", alice.getAdminOverriddenUserForLock(false, s))
    alice.adminGranted = true
    assertThrows(classOf[CompletionException], () => alice.getAdminOverriddenUserForLock(false, s))
    p.lockSample(s, "carol")
    assertEquals("carol", alice.getAdminOverriddenUserForLock(false, s))
    assertEquals("alice", alice.getAdminOverriddenUserForLock(true, s))
    alice.adminGranted = false

    val bob = login("bob", "pw-bob")
    assertEquals(Seq(EDIT_FACTORS), bob.retrievePrivileges.asScala)
    // bob holds only EDIT_FACTORS, so the other two come back in the order they were requested.
    assertArrayEquals(Array[AnyRef](ADMIN_PRIVILEGE, LOCK_SAMPLES),
      NexusUser.checkPermissions(Array(ADMIN_PRIVILEGE, EDIT_FACTORS, LOCK_SAMPLES)).toArray[AnyRef])
    assertThrows(classOf[CompletionException], () => bob.updatePassword("wrong", "new-pw"))
    try {
      bob.updatePassword("pw-bob", "new-pw")
      assertThrows(classOf[IOException], () => login("bob", "pw-bob"))
      login("bob", "new-pw")
    } finally NexusUser.user.updatePassword("new-pw", "pw-bob")
    login("bob", "pw-bob")
  }

  @Test def administration(): Unit = {
    val admin = login()
    // Defined with def, so every use lists the users anew and sees privilege changes made since.
    def users = AdminUtil.listUsers(NexusUser.user).map(u => u.username -> u).toMap
    assertEquals(Set("alice", "bob", "carol"), users.keySet)
    assertTrue(users("bob").hasPrivilege("EditFactors"))
    assertFalse(users("bob").hasPrivilege("LockSamples"))
    try {
      // updatePrivileges takes bob's full privilege array, so restoring him passes EDIT_FACTORS
      // alone.
      AdminUtil.updatePrivileges(admin, "bob", Array(EDIT_FACTORS, LOCK_SAMPLES))
      assertTrue(users("bob").hasPrivilege("LockSamples"))
      val bob = login("bob", "pw-bob")
      assertTrue(bob.retrievePrivileges.contains(LOCK_SAMPLES))
      // bob lacks admin rights, so listing users through his session fails.
      assertThrows(classOf[IOException], () => AdminUtil.listUsers(bob))
    } finally AdminUtil.updatePrivileges(login(), "bob", Array(EDIT_FACTORS))

    // admin rights granted on the server are released at logout only when the session holds them
    assertTrue(server.grantAdmin("alice"))
    NexusUser.logout()
    assertTrue(server.adminGranted("alice"))
    login().adminGranted = true
    NexusUser.logout()
    assertFalse(server.adminGranted("alice"))
  }
}
