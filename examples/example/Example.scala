package example

import java.util.concurrent.Callable

import scala.collection.mutable

import bd.collections.genome.GenomeDataBuilder
import bd.collections.tbl.Tuple
import bd.domainentities.core.{ DNASampleData, NexusUser }
import standin.{ StubServer, StubUser }

/**
 * Starts the server stand-in from stubs/ on a free loopback port (the server's part), then uses the
 * library as a caller would: login, a project and a sample with DNA data, CN calls and their
 * classifications, one server query, logout.
 */
object Example {
  def main(args: Array[String]): Unit = {
    val server = new StubServer(0, null, Seq(StubUser("demo", "demo-pwd", Seq("EditEvents"))))
    server.start()
    try {
      NexusUser.login("127.0.0.1", server.port, "demo", "demo-pwd")
      val project = NexusUser.user.project("Demo")
      project.create()
      val sample = project.sample("S1")
      sample.create("Constitutional")
      project.transactSampleWithThrowRuntime(sample, new Callable[Unit] {
        def call(): Unit = {
          val dna = sample.dnaData
          dna.create("CN", "Acme", "Array-1", "Human", "hg19", "demo")
          val calls = new GenomeDataBuilder(DNASampleData.intHeader)
          calls.add("chr1", Tuple(100001, 600000, 1)) // a Gain
          calls.add("chr2", Tuple(200001, 300000, -1)) // a Loss
          dna.storeCalls(calls.extract, 10000000L)
          val classes = new GenomeDataBuilder(DNASampleData.stringHeader)
          classes.add("chr1", Tuple(100001, 600000, "Pathogenic"))
          classes.add("chr2", Tuple(200001, 300000, "Benign"))
          dna.storeCNClassifications(classes.extract)
        }
      })
      val dna = project.existingSample("S1").get.dnaData
      println("CN event counts: " + dna.cnEventCountMap())
      println("Percent CNV: " + dna.getAttributeVal(DNASampleData.PERCENT_CNV))
      println("CN classification summary: " + dna.cnClassificationSummary())
      val humanSamples = NexusUser.user.domainQueryClient.retrieveSamplesMatchingAllDNAAttributeValues(
        mutable.Map(DNASampleData.ORG -> "Human"), None)
      println("Samples with Organism=Human: " + humanSamples.mkString(", "))
      NexusUser.logout()
    } finally server.stop()
  }
}
