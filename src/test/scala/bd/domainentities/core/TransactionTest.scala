/*
 * Tests staging, the per-sample edit guard: transactSample stages a sample and runs the body. It
 * then either commits, raising the version, or rolls back, and in both cases it leaves the sample
 * unstaged. It also covers all-or-nothing runs over several samples, conflicts between users
 * staging one sample, stale versions, and sample locking with a snapshot of region lists. It
 * further covers LockableEntity, whose locks keep heartbeat threads and expire by timestamp.
 */
package bd.domainentities.core

import scala.collection.JavaConverters._
import scala.collection.mutable
import scala.util.Success

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import bd.dbentities.core.{ DataReadable, DataStore, IData, LPath }
import bd.domainentities.TestServer
import bd.domainentities.TestServer.message
import legacy.bd.util.CompletionException

class TransactionTest {
  /**
   * Defined with def because systemProject belongs to the current NexusUser, which changes as the
   * tests log in as other users.
   */
  private def sys = NexusUser.user.systemProject()
  private def sample(p: Project, n: String) = { p.sample(n).create("tumor"); p.existingSample(n).get }

  @Test def editAndCommitOrRollBack(): Unit = {
    val p = TestServer.login().project(TestServer.unique("tx")); p.create()
    val s = sample(p, "S")
    // A committed edit returns Success and brings the version to 2; an unstaged sample reports
    // (false, "", "").
    assertEquals(Success("ok"), p.transactSample[String](s, () => { s.updateFactors(Map("A" -> "1")); "ok" }, "alice", "h"))
    val s2 = p.existingSample("S").get
    assertEquals(("1", 2, (false, "", "")), (s2.factorValue("A"), s2.getVersion(), p.isSampleStaged(s2)))
    // A failing body yields a Failure holding the thrown exception. The factor keeps its old
    // value, and the sample is no longer staged.
    val failed = p.transactSample[String](s2, () => { s2.updateFactors(Map("A" -> "2")); throw new IllegalArgumentException("boom") }, "alice", "h")
    assertEquals("boom", failed.failed.get.getMessage)
    val s3 = p.existingSample("S").get
    assertEquals(("1", false), (s3.factorValue("A"), p.stagedSampleNames().contains("S")))
    // This variant rethrows as a RuntimeException whose cause is the original IOException.
    val wrapped = assertThrows(classOf[RuntimeException], () => p.transactSampleWithThrowRuntime[Unit](s3, () => throw new java.io.IOException("io"), "alice", "h"))
    assertTrue(wrapped.getCause.isInstanceOf[java.io.IOException])
    // Editing outside a transaction is refused with an IllegalStateException.
    assertEquals("Sample S not staged", assertThrows(classOf[IllegalStateException], () => s3.updateFactors(Map("A" -> "3"))).getMessage)

    // all or nothing: one failing entity rolls every one back
    val b = sample(p, "B")
    val run = new StagedExecution[String] {
      // Sets A on each entity and fails only for B.
      def run(e: StagableEntity) = { val x = e.asInstanceOf[Sample]; x.updateFactors(Map("A" -> "x")); if (x.getDisplayName == "B") throw new RuntimeException("B failed"); "done" }
    }
    // The pair holds the results and the failure messages. Because B failed, S's edit is rolled
    // back too, and B's unset factor reads as empty.
    assertEquals((Some(List("done")), Some(List("B failed"))), StagableEntity.transactAllOrNothing(List(s3, b), run, "alice", "h"))
    assertEquals(("1", ""), (p.existingSample("S").get.factorValue("A"), p.existingSample("B").get.factorValue("A")))
    p.stageSample(p.existingSample("B").get, "bob", "hb")
    // With B staged by bob nothing runs: there are no results, the staging refusal is the failure,
    // S is unchanged, and B stays staged.
    assertEquals((None, Some(List("Sample B is being edited by bob at hb"))),
      StagableEntity.transactAllOrNothing(List(p.existingSample("S").get, p.existingSample("B").get), run, "alice", "h"))
    assertEquals(("1", List("B")), (p.existingSample("S").get.factorValue("A"), p.stagedSampleNames().toList))
  }

  @Test def otherEditorsAndStaleVersions(): Unit = {
    TestServer.login()
    val n = TestServer.unique("shared")
    // Kept from before staging so that it later serves as an outdated copy.
    val stale = sample(sys, n)
    val s = sys.existingSample(n).get
    sys.stageSample(s, "alice", "hostA")
    assertEquals((true, "alice", "hostA"), sys.isSampleStaged(sys.existingSample(n).get))
    TestServer.login("carol", "pw-carol")
    val c = sys.existingSample(n).get
    val e = assertThrows(classOf[CompletionException], () => sys.stageSample(c, "carol", "hostC"))
    // The refusal is a CompletionException wrapping WriteDeniedException, and it names the current
    // editor and host.
    assertEquals(("Sample " + n + " is being edited by alice at hostA", true), (e.getMessage, e.getCause.isInstanceOf[WriteDeniedException]))
    // Adopting an existing staging works only for the user who holds it.
    assertFalse(sys.setStagedSampleIfExistsForSample(c, "carol"))
    TestServer.login()
    val a = sys.existingSample(n).get
    assertTrue(sys.setStagedSampleIfExistsForSample(a, "alice"))
    a.updateFactors(Map("F" -> "v"))
    // Unstaging commits alice's direct edit and raises the version to 2.
    sys.unStageSample(a)
    assertEquals(("v", 2), (sys.existingSample(n).get.factorValue("F"), sys.existingSample(n).get.getVersion()))
    // The copy loaded before that commit is refused as outdated.
    assertEquals("You have an older version of the sample.\nPlease, reload it.", message(sys.stageSample(stale, "alice", "h")))
    assertFalse(sys.stagedSampleNames().contains(n))
  }

  @Test def lockASample(): Unit = {
    TestServer.login()
    val n = TestServer.unique("locked"); val build = TestServer.unique("hg")
    val s = sample(sys, n)
    s.dnaData.create("Array", "maker", "chip", "Human", build, "alice")
    val regions = NexusUser.user.systemStore().systemData
    def list(version: String, descr: String) = IData(Map("attributes" -> Map("version" -> version, "description" -> descr)))
    regions.store(LPath("regions", "Human", build, "grp", "one"), list("v1", "d1"))
    regions.store(LPath("bdi_regions", "Human", build, "ro"), list("", ""))
    regions.store(LPath("custom_regions", "Human", build, "unused"), list("v3", ""))
    // Names are group/name for grouped lists or a bare name. The name not found and the custom
    // list not asked for do not appear in the HTML view, and an empty version and description show
    // as Unspecified.
    s.saveRegionsForLocking(mutable.Set("grp/one", "ro", "missing"))
    s.storeLockedClientVersion("c1"); s.storeLockedServerVersion("s1"); s.storeLockedPhenotypeOntologyRelease("hpo1")
    val before = sys.existingSample(n).get
    sys.lockSample(s, "alice")
    val r = sys.existingSample(n).get
    assertEquals((true, Some("alice"), true), (sys.isSampleLocked(r), r.getLockedBy, r.hasRegionListState))
    assertEquals(("c1", "s1", "hpo1"), (r.getLockedClientVersion, r.getLockedServerVersion, r.getLockedPhenotypeOntologyRelease))
    assertEquals("<li>grp<ul><li id=\"wrap\"><b>one</b><br> <i>Version:</i> v1<br><i>Description:</i><br>d1</li></ul></li>" +
      "<li id=\"wrap\"><b>ro</b><br> <i>Version:</i> Unspecified <i>Description:</i> Unspecified</li>", r.regionListStateHtmlView())
    // A locked sample can't be staged, and another user can't unlock it.
    assertEquals(n + " locked by alice", message(sys.stageSample(r, "alice", "h")))
    assertEquals("Sample " + n + " locked by alice", message(sys.unlockSample(r, "carol")))
    sys.unlockSample(before, "alice") // an instance loaded before the lock still moves the version on
    val u = sys.existingSample(n).get
    // Unlocking clears the region-list state and the locked client version.
    assertEquals((false, false, "", ""), (sys.isSampleLocked(u), u.hasRegionListState, u.regionListStateHtmlView(), u.getLockedClientVersion))
    assertEquals(r.getVersion() + 1, u.getVersion())
    assertEquals("Sample " + n + " is not locked", message(sys.unlockSample(u, "alice")))
    // An exception from the lock callback propagates and leaves the sample unstaged.
    assertEquals("cb", assertThrows(classOf[RuntimeException], () => u.lock("alice", () => throw new RuntimeException("cb"))).getMessage)
    assertEquals((false, "", ""), sys.isSampleStaged(sys.existingSample(n).get))
  }

  /**
   * A minimal entity of type thing, used only to exercise LockableEntity.
   */
  class Thing(store: DataStore, n: String) extends BdJsonEntity(store, "thing", Some(n)) with LockableEntity

  @Test def lockableEntity(): Unit = {
    TestServer.login()
    val (n, n2) = (TestServer.unique("thing"), TestServer.unique("thing"))
    def thing(name: String) = new Thing(NexusUser.user.systemStore().systemData, name)
    // Heartbeat threads are found as threads whose class is an anonymous class of LockableEntity.
    def beats = Thread.getAllStackTraces.keySet.asScala.filter(_.getClass.getName.startsWith(classOf[LockableEntity].getName + "$$anon")).toSet
    // A successful lock returns an empty string and starts at least one new heartbeat thread.
    def lockWithHeartbeat(t: Thing) = { val running = beats; assertEquals("", t.lock()); assertTrue((beats -- running).nonEmpty) }
    val mine = thing(n)
    lockWithHeartbeat(mine); lockWithHeartbeat(thing(n)); mine.acquire()
    val store = NexusUser.user.systemStore().systemData
    // Lock records are backdated from the store's time. A record from bob one minute old still
    // holds, and lock returns its host:user; one five minutes old is taken over.
    val now = store.get(DataReadable.TIME_MILLS_PATH).get.asInstanceOf[Long]
    store.store(LPath("thing", n2, "lock"), IData(Map("host" -> "10.9.9.9", "user" -> "bob", "ts" -> (now - mine.MINUTE).toString)))
    assertEquals("10.9.9.9:bob", thing(n2).lock())
    TestServer.login("carol", "pw-carol")
    val other = thing(n)
    // Another user gets the owner's host id and name, cannot acquire, and unlock returns false.
    assertEquals(mine.hostId + ":alice", other.lock())
    assertThrows(classOf[NotLockedException], () => other.acquire())
    assertFalse(other.unlock())
    store.store(LPath("thing", n2, "lock"), IData(Map("host" -> "10.9.9.9", "user" -> "bob", "ts" -> (now - 5 * mine.MINUTE).toString)))
    val taken = thing(n2)
    lockWithHeartbeat(taken); taken.acquire(); assertTrue(taken.unlock())
    TestServer.login()
    assertTrue(thing(n).unlock()); mine.stopHeartBeat = true
    assertEquals("", thing(n).lock()); assertTrue(thing(n).unlock())
  }
}
