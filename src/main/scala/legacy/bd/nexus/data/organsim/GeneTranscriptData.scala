package legacy.bd.nexus.data.organsim

import java.util

import legacy.bd.cgh.model.{OrganismInfo, ValuedRegionList, ValuedRegionLists}
import legacy.bd.cgh.{ChromosomeRegion, ValuedGenome, ValuedRegions}

import scala.collection.JavaConverters._
import scala.collection.mutable

/**
 * The transcripts of an organism's genes, built by [[GenesTxtReader]]. A gene's locus is a stretch
 * covered by overlapping transcripts of that gene on one chromosome; a gene may have several
 * (e.g. on chrX and chrY). Lookups taking a region use the transcripts overlapping it on the
 * chromosome of the same name (a null region means every locus).
 */
class GeneTranscriptData private[organsim] (organism: OrganismInfo, records: IndexedSeq[GeneTranscriptRecord]) {

  private val byGene: Map[String, IndexedSeq[GeneTranscriptRecord]] = records.groupBy(_.geneName)

  private val regionMap: util.Map[String, util.Set[ChromosomeRegion]] = {
    val m = new util.LinkedHashMap[String, util.Set[ChromosomeRegion]]()
    for (gene <- records.map(_.geneName).distinct) {
      val loci = new util.LinkedHashSet[ChromosomeRegion]()
      for ((_, recs) <- byGene(gene).groupBy(_.region.chromosome()).toSeq.sortBy(_._1)) {
        val spans = recs.map(_.region).sortBy(_.start())
        var cur = spans.head
        for (r <- spans.tail) {
          if (r.start() <= cur.end()) {
            if (r.end() > cur.end()) cur = new ChromosomeRegion(organism, cur.chromosome(), cur.start(), r.end())
          } else {
            loci.add(cur)
            cur = r
          }
        }
        loci.add(cur)
      }
      m.put(gene, util.Collections.unmodifiableSet(loci))
    }
    util.Collections.unmodifiableMap(m)
  }

  private val geneNames: util.Set[String] = util.Collections.unmodifiableSet(new util.LinkedHashSet(regionMap.keySet()))

  private val geneGenome: ValuedGenome[String] = {
    val lociByChrom = mutable.LinkedHashMap[Int, mutable.ArrayBuffer[(ChromosomeRegion, String)]]()
    for ((gene, loci) <- regionMap.asScala; locus <- loci.asScala)
      lociByChrom.getOrElseUpdate(locus.chromosome(), mutable.ArrayBuffer()) += ((locus, gene))
    val m = new util.HashMap[Integer, ValuedRegionList[String]]()
    for ((chr, loci) <- lociByChrom) {
      val b = ValuedRegionLists.create[String](organism)
      for ((locus, gene) <- loci) b.add(ValuedRegions.create(organism, chr, locus.start(), locus.end(), gene))
      m.put(chr, b.extract())
    }
    new ValuedGenome[String](organism, m)
  }

  /** The gene symbols; always the same set. */
  def getGeneNames(): util.Set[String] = geneNames

  /** Each gene symbol to its loci; always the same map. */
  def geneRegionMap(): util.Map[String, util.Set[ChromosomeRegion]] = regionMap

  /** One region per gene locus, valued with the gene symbol. */
  def genes(): ValuedGenome[String] = geneGenome

  /** The record of `transcript` of gene `geneName`, or null. */
  def getTranscriptRecordOrNull(geneName: String, transcript: String): GeneTranscriptRecord =
    byGene.getOrElse(geneName, IndexedSeq.empty).find(_.name == transcript).orNull

  /** The accessions of the gene's transcripts at `region`, in file order. */
  def getGeneTranscriptNames(geneName: String, region: ChromosomeRegion): Array[String] =
    recordsAt(geneName, region).map(_.name).distinct.toArray

  /** The gene's transcript records at `region`, in file order. */
  def getGeneTranscriptRecords(geneName: String, region: ChromosomeRegion): util.List[GeneTranscriptRecord] =
    new util.ArrayList(recordsAt(geneName, region).asJava)

  /** The exons of `transcript` at `region`, sorted by start; empty when there is no such transcript. */
  def getTranscriptExons(geneName: String, transcript: String, region: ChromosomeRegion): ValuedRegionList[String] =
    recordsAt(geneName, region).find(_.name == transcript) match {
      case Some(r) => r.exons
      case None => ValuedRegionLists.create[String](organism).extract()
    }

  private def recordsAt(geneName: String, region: ChromosomeRegion): IndexedSeq[GeneTranscriptRecord] = {
    val recs = byGene.getOrElse(geneName, IndexedSeq.empty)
    if (region == null) recs
    else {
      val chr = region.chromName()
      recs.filter(r => r.region.chromName() == chr && r.region.start() <= region.end() && r.region.end() >= region.start())
    }
  }
}
