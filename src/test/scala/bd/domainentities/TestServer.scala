package bd.domainentities

import java.io.File
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicInteger

import bd.collections.genome.{ GenomeData, GenomeDataBuilder }
import bd.collections.tbl.{ Header, Tuple }
import bd.domainentities.core.{ NexusUser, Privilege, Project, Sample }
import legacy.bd.util.CompletionException
import org.junit.jupiter.api.Assertions.assertThrows
import standin.{ StubServer, StubUser }

/** One stand-in server for the whole test run, with a resources folder the tests fill. */
object TestServer {
  val resources: File = Files.createTempDirectory("resources").toFile
  val allPrivileges: Seq[String] = Privilege.availablePrivilegeNames.toSeq :+ Privilege.EDIT_SETTINGS.name
  lazy val server: StubServer = {
    val s = new StubServer(0, resources, Seq(
      StubUser("alice", "secret", allPrivileges),
      StubUser("bob", "pw-bob", Seq(Privilege.EDIT_FACTORS.name)),
      StubUser("carol", "pw-carol", allPrivileges)))
    s.start()
    s
  }
  private val counter = new AtomicInteger()

  /** Logs out whoever is logged in, then logs `user` in against the stand-in. */
  def login(user: String = "alice", password: String = "secret"): NexusUser = {
    if (NexusUser.loggedIn()) NexusUser.logout()
    NexusUser.login("127.0.0.1", server.port, user, password)
    NexusUser.user
  }

  /** Loads the sample afresh and runs `body` on it inside a committed transaction. */
  def edit[R](p: Project, name: String)(body: Sample => R): R = {
    val s = p.existingSample(name).get
    p.transactSampleWithThrowRuntime(s, new java.util.concurrent.Callable[R] { def call(): R = body(s) })
  }

  /** A name no other test uses. */
  def unique(prefix: String): String = prefix + "-" + counter.incrementAndGet()

  /** Genome data under header `h` from (chromosome, row) pairs. */
  def genome(h: Header, rows: (String, Tuple)*): GenomeData = {
    val b = new GenomeDataBuilder(h)
    rows.foreach { case (c, t) => b.add(c, t) }
    b.extract()
  }

  /** The message of the CompletionException that `f` throws. */
  def message(f: => Any): String = assertThrows(classOf[CompletionException], () => f).getMessage

  /** Writes a file under the resources folder. */
  def resource(path: String, text: String): File = {
    val f = new File(resources, path)
    f.getParentFile.mkdirs()
    Files.write(f.toPath, text.getBytes("UTF-8"))
    f
  }
}
