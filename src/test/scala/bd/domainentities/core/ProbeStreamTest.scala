/*
 * Tests storing and reading binary probe, depth and profile records. Records are written as
 * fixed-size ints and a double into temporary ivg files and stored through sample and profile
 * objects. They are read back as genome data, which rows turns into tuples for comparison. Sample
 * writes happen inside a sample transaction, and reads go through a freshly loaded sample or
 * profile, so they reflect stored data.
 */
package bd.domainentities.core

import java.io._
import java.util.concurrent.Callable

import bd.collections.genome.GenomeData
import bd.dbentities.io.ivg.IvgDataStream
import bd.domainentities.TestServer
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

object ProbeStreamTest {
  /**
   * Chromosome index, start, end and value, in the order bytes writes them.
   */
  type Rec = (Int, Int, Int, Double)
  val names: Int => String = i => "chr" + (i + 1)
  val recs: Seq[Rec] = Seq((0, 10, 20, 1.5), (0, 30, 40, -0.5), (1, 5, 15, 2.0), (1, 25, 35, 0.25), (2, 1, 2, 3.0))

  /**
   * Each record takes 4+4+4+8 = 20 bytes, so the five records make the 100 that the size check at
   * 228 expects.
   */
  def bytes(rs: Seq[Rec]): Array[Byte] = {
    val b = new ByteArrayOutputStream
    val out = new DataOutputStream(b)
    rs.foreach { case (c, s, e, v) => out.writeInt(c); out.writeInt(s); out.writeInt(e); out.writeDouble(v) }
    out.close()
    b.toByteArray
  }

  def ivgFile(rs: Seq[Rec]): File = {
    val f = File.createTempFile("ivg", ".bin")
    f.deleteOnExit()
    java.nio.file.Files.write(f.toPath, bytes(rs))
    f
  }

  /** The records of `g` in chromosome-index order, mapped back through `names`. */
  def rows(g: GenomeData): Seq[Rec] =
    g.chroms.toSeq.sortBy(_._1).flatMap { case (c, t) =>
      // Reverses names: chr2 drops its prefix to 2 and then becomes index 1.
      t.rows.map(r => (c.drop(3).toInt - 1, r.i(0), r.i(1), r.d(2)))
    }

  /**
   * These arguments are chosen so every record comes back, as the full-stream comparisons expect.
   */
  def readAll(s: IvgDataStream): Seq[Rec] = rows(s.buildGenomeData(names, 0, Int.MaxValue, 0))

  def call[R](f: => R): Callable[R] = new Callable[R] { def call(): R = f }
}

class ProbeStreamTest {
  import ProbeStreamTest._

  @Test def probeAndDepthStreams(): Unit = {
    val user = TestServer.login()
    val project = user.project(TestServer.unique("probes"))
    project.create()
    val sample = project.sample("S1")
    sample.create("Blood")
    // Depth data is the first three records with values scaled by ten, so it cannot be mistaken
    // for the probe data.
    val depth = recs.take(3).map { case (c, s, e, v) => (c, s, e, v * 10) }
    project.transactSampleWithThrowRuntime(sample, call {
      sample.dnaData.create("Array", "Acme", "P1", "Human", "hg19", "alice")
      sample.dnaData.storeProbes(DNASampleData.PROBES, ivgFile(recs))
      sample.dnaData.bamData.storeDepthFile(ivgFile(depth), _ => ())
      sample.dnaData.storeOgmDepth(ivgFile(recs.takeRight(2)))
    })
    val d = project.existingSample("S1").get.dnaData
    assertTrue(d.hasProbes)
    assertFalse(d.hasSNPProbes)
    assertEquals(recs, rows(d.allProbes(DNASampleData.PROBES, names)))
    assertEquals(recs, readAll(d.allProbesStream(DNASampleData.PROBES).get))
    // a window from chr1:30 to chr2:25 (a record starting at the end position is kept)
    assertEquals(recs.slice(1, 4), rows(d.probesWithin(DNASampleData.PROBES, 0, 30, 1, 25, names)))
    // Starting at chromosome index 1, position 0 leaves out the two chr1 records.
    assertEquals(recs.drop(2), readAll(d.probesStream(DNASampleData.PROBES, 1, 0).get))
    assertEquals(recs.size * 20L, d.probesStreamSize(DNASampleData.PROBES))
    assertEquals(None, d.probesStream(DNASampleData.SNP_PROBES, 0, 0))
    assertEquals(0, d.allProbes(DNASampleData.SNP_PROBES, names).size)
    assertTrue(d.bamData.hasBAMReadDepth)
    assertEquals(depth, readAll(d.bamData.allReadDepth()))
    assertEquals(recs.takeRight(2), readAll(d.ogmDepthStream()))

    // without stored depth both streams are refused; writes outside staging are refused
    val empty = project.sample("S2")
    empty.create("Blood")
    assertFalse(empty.dnaData.bamData.hasBAMReadDepth)
    assertEquals("Missing BAM read depth data",
      assertThrows(classOf[RuntimeException], () => empty.dnaData.bamData.allReadDepth()).getMessage)
    assertEquals("Missing OGM read depth data",
      assertThrows(classOf[RuntimeException], () => empty.dnaData.ogmDepthStream()).getMessage)
    assertThrows(classOf[IllegalStateException], () => empty.dnaData.storeProbes(DNASampleData.PROBES, ivgFile(recs)))
    assertFalse(project.existingSample("S2").get.dnaData.hasProbes)
  }

  // the reader's window, chromosome names and closing
  @Test def ivgDataStreamRules(): Unit = {
    var closed = false
    val in = new ByteArrayInputStream(bytes(recs)) { override def close(): Unit = { closed = true; super.close() } }
    // With these arguments only index 1, named b, survives, and only its record starting at 5. The
    // flag set by the override shows that the input is closed afterwards.
    val g = new IvgDataStream(in).buildGenomeData(i => Seq("a", "b", "c")(i), 1, 1, 5)
    assertEquals(Seq("b"), g.chroms.keys.toSeq)
    assertEquals(IndexedSeq("start", "end", "value"), g.header.names)
    assertEquals(Seq(5, 15, 2.0), g.chroms("b").rows.head.toSeq)
    assertEquals(1, g.size)
    assertTrue(closed)
    assertEquals(0, new IvgDataStream(new ByteArrayInputStream(Array[Byte]())).buildGenomeData(names, 0, 9, 0).size)
  }

  @Test def profileStreams(): Unit = {
    val user = TestServer.login()
    val build = TestServer.unique("hg")
    val profile = new Profile(user.systemDataStore, build, "pop")
    profile.store(Modality.CNV, CallType.highGain, ivgFile(recs))
    assertTrue(profile.has(Modality.CNV, CallType.highGain))
    assertFalse(profile.has(Modality.CNV, CallType.loss))
    val again = new Profile(user.systemDataStore, build, "pop")
    assertEquals(recs, readAll(again.streamAll(Modality.CNV, CallType.highGain).get))
    // Reading from index 1 at position 20 leaves out the record 5-15. The record 25-35 and the
    // later chromosome's record come back.
    assertEquals(recs.drop(3), readAll(again.stream(Modality.CNV, CallType.highGain, 1, 20).get))
    assertEquals(None, again.streamAll(Modality.AOH, CallType.aoh))
  }
}
