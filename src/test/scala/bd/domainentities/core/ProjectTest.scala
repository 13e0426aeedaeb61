/*
 * Tests project creation, ownership and description, sample listing filtered by DNA data and
 * build, a transactional update seen only after reload, and the system project shared across
 * users.
 */
package bd.domainentities.core

import java.util.concurrent.Callable

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import bd.dbentities.core.LPath
import bd.domainentities.TestServer.{ login, server, unique }
import DNASampleData.{ PROCESSED, STATUS }

class ProjectTest {

  @Test def projectsAndTheirSamples(): Unit = {
    val user = login()
    val name = unique("proj")
    val p = user.project(name)
    p.create()
    assertTrue(user.projectNames().contains(name))
    assertEquals(Some("alice"), p.owner())
    p.setDescription("first")
    // The description is read through a fresh project object, so it must have been stored, not
    // just kept in p.
    assertEquals(Some("first"), user.project(name).getDescription().get())

    p.sample("plain").create("typeA")
    for ((s, build) <- Seq("b19" -> "hg19", "b38" -> "hg38")) {
      val sample = p.sample(s)
      sample.create("typeB")
      sample.dnaData.create("CN", "Agilent", "8x60K", "Human", build, "alice")
    }
    def names(samples: Array[Sample]) = samples.map(_.name).toSet
    assertEquals(Set("plain", "b19", "b38"), p.sampleNames().toSet)
    assertEquals(Set("b19", "b38"), p.dnaSampleNames().toSet)
    assertEquals(Set("plain", "b19", "b38"), names(p.samples))
    assertEquals(Set("b19", "b38"), names(p.samplesWithDNAData))
    assertEquals(Set("b19"), names(p.orgBuildSamples("Human", "hg19")))
    // A build of * acts as a wildcard.
    assertEquals(Set("b19", "b38"), names(p.orgBuildSamples("Human", "*")))
    assertEquals(Set(), names(p.dnaProcessedSamples))

    val loaded = p.existingSample("b38").get
    assertEquals("typeB", loaded.sampleType)
    assertEquals("hg38", loaded.dnaData.getBuild())
    assertEquals(None, p.existingSample("missing"))
    val other = p.sample("b38")
    // The status is set through a second object for b38, so loaded keeps its old state until
    // p.reload refreshes it.
    p.transactSample(other, new Callable[Unit] {
      def call(): Unit = other.dnaData.setAttribute(STATUS, PROCESSED)
    }, "alice", "host").get
    assertFalse(loaded.dnaData.isProcessed)
    p.reload(loaded)
    assertTrue(loaded.dnaData.isProcessed)
    assertEquals(Set("b38"), names(p.dnaProcessedSamples))

    // the system project is "default" in the system store, shared by all users
    val sys = unique("sys")
    user.systemProject().sample(sys).create("typeA")
    // A second user sees the sample the first user created, and the server tree holds it under the
    // default system project path.
    assertTrue(login("bob", "pw-bob").systemProject().sampleNames().contains(sys))
    assertTrue(server.tree.get(LPath("system", "project", "default", "sample", sys)).isDefined)
  }
}
