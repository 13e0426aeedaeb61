/*
 * Wraps a SimpleOrganismInfo as an OrganismInfo whose mitochondrial chromosome and gene data are
 * either visible or hidden, fixed by includeChrM at construction. With chrM included, the gene
 * name set, gene region map and valued genome are built once as read-only composite views over the
 * nuclear and mitochondrial transcript data; without it, the nuclear objects are returned
 * directly. Chromosome-derived queries rebuild the chromosome list on each call and pass it into
 * the base organism's helper methods, so one base instance can back both views. Equality and
 * hashing rest on the identity of the base instance plus the chrM flag, through the companion's
 * wrappedEquals.
 */
package bd.domainentities.core

import java.util

import legacy.bd.cgh.ChromosomeRegion
import legacy.bd.cgh.ValuedGenome
import legacy.bd.cgh.model._
import legacy.bd.nexcommon.annotations.ExplicitAnnotationMap
import legacy.bd.nexus.data.organsim.GeneTranscriptData
import legacy.bd.nexus.data.organsim.GeneTranscriptRecord
import org.apache.commons.collections4.map.CompositeMap
import org.apache.commons.collections4.map.CompositeMap.MapMutator
import org.apache.commons.collections4.set.CompositeSet
import org.apache.commons.collections4.set.CompositeSet.SetMutator

/**
  * Wrapper used to build an orgnaism info object, that can alter whether Chromosome M is included.
  *
  * @param organism The base organism to wrap around
  * @param includeChrM whether to include chromosome M
  */
class OrganismInfoWrapper(private val organism: SimpleOrganismInfo, private val includeChrM: Boolean) extends OrganismInfo with OrganismInfoDetails {

  /**
   * Computed once when the wrapper is constructed. In the chrM case the mitochondrial names are
   * copied into a new HashSet because that copy is the "added" set GeneNameCompositeMutator trims,
   * so a name present in both sources appears once, kept in the nuclear set.
   */
  private val cachedGeneNames: util.Set[String] = {
    if (includeChrM) {
      val geneSet = new CompositeSet[String]()
      // The mutator has to be in place before addComposited, because CompositeSet resolves
      // overlapping members through the mutator when sets are added and throws if none is set.
      geneSet.setMutator(new OrganismInfoWrapper.GeneNameCompositeMutator)
      geneSet.addComposited(organism.geneTranscriptData.getGeneNames, new util.HashSet(organism.mitoGeneTranscriptData.getGeneNames))

      geneSet
    } else {
      organism.geneTranscriptData.getGeneNames
    }
  }

  /**
   * Computed once at construction, like cachedGeneNames, and only read afterwards because the
   * mutator rejects puts.
   */
  private val cachedGeneRegionMap: util.Map[String, util.Set[ChromosomeRegion]] = {
    if (includeChrM) {
      // The CompositeMap constructor composites both maps through GeneRegionMapCompositeMutator,
      // whose empty resolveCollision lets a gene key exist in both maps; the overridden get below
      // then merges them.
      new CompositeMap[String, util.Set[ChromosomeRegion]](
        organism.geneTranscriptData.geneRegionMap,
        organism.mitoGeneTranscriptData.geneRegionMap,
        new OrganismInfoWrapper.GeneRegionMapCompositeMutator) {

          // merges the regions of both maps for the key, null when neither has it
          override def get(key: scala.Any): util.Set[ChromosomeRegion] = {

            // A fresh set per call, e.g. a gene with one nuclear and one mitochondrial region
            // yields both regions, where CompositeMap's own get would return only the first map's
            // value.
            val regionSet = new util.HashSet[ChromosomeRegion]()
            if (organism.geneTranscriptData.geneRegionMap.containsKey(key)) {
              regionSet.addAll(organism.geneTranscriptData.geneRegionMap.get(key))
            }

            if (organism.mitoGeneTranscriptData.geneRegionMap.containsKey(key)) {
              regionSet.addAll(organism.mitoGeneTranscriptData.geneRegionMap.get(key))
            }

            // An absent key gives null rather than an empty set, so callers can keep testing get
            // against null as with the non-chrM plain map.
            if (regionSet.isEmpty) {
              null
            } else {
              regionSet
            }
          }
        }
    } else {
      organism.geneTranscriptData.geneRegionMap
    }
  }

  /**
   * Either a combined nuclear-plus-mitochondrial genome from ValuedGenome.combineComposite, or the
   * nuclear genes object itself.
   */
  private val cachedGeneVG: ValuedGenome[String] = {
    if (includeChrM) {

      ValuedGenome.combineComposite(organism.geneTranscriptData.genes, organism.mitoGeneTranscriptData.genes)

    } else {
      organism.geneTranscriptData.genes
    }
  }

  def species(): String = organism.species

  def build(): String = organism.build

  /**
   * Only a chromosome named chrM, in any case, is dropped here, whereas isChrM also accepts chrMT.
   * Each call builds a new filtered array.
   */
  def chromosomes(): Array[ChromosomeInfo] = {
    if (includeChrM) {
      organism.chromosomes
    } else {
      organism.chromosomes.filterNot(c => c.name.equalsIgnoreCase("chrM"))
    }
  }

  /**
   * Names, indices, offsets and boundaries are all derived from chromosomes() on every call, so
   * they follow the chrM setting but are recomputed each time.
   */
  def chromosomeNames(): Array[String] = organism.getChromosomeNames(chromosomes())

  /**
   * Taken straight from the base organism with no chrM filtering.
   */
  def autosomeChromosomeNames(): Array[String] = {
    organism.autosomeChromosomeNames
  }

  def indices: Map[String, Int] = organism.getIndices(chromosomeNames())

  def offsets: Array[Long] = {
    organism.getOffsets(chromosomes())
  }

  def geneBases: util.Map[String, String] = organism.geneBases

  def regionBases: util.Map[String, String] = organism.regionBases

  def parRegionData: PARRegionData = organism.parRegionData

  def canonicalTranscripts: CanonicalGeneTranscriptData = organism.canonicalTranscripts

  override def ensemblRefseqTranscriptMapping(ensTranscriptId: String): util.Collection[String] = {
    organism.ensemblRefseqTranscriptMapping(ensTranscriptId)
  }

  def mitoGenes(): util.ArrayList[String] = organism.mitoGenes

  def setGeneTranscriptData(data: GeneTranscriptData) {
    organism.setGeneTranscriptData(data)
  }

  /**
   * Mitochondrial data is consulted only when the nuclear lookup returned null and chrM is
   * included; otherwise the nuclear result, possibly null, is returned.
   */
  def getTranscriptRecordOrNull(geneName: String, transcript: String): GeneTranscriptRecord = {
    var record = organism.geneTranscriptData.getTranscriptRecordOrNull(geneName, transcript)
    if (record == null && includeChrM) {
      record = organism.mitoGeneTranscriptData.getTranscriptRecordOrNull(geneName, transcript)
    }

    record
  }

  def getGeneTranscriptNames(geneName: String, region: ChromosomeRegion): Array[String] = {
    // Routes by the region's chromosome name: chrM or chrMT goes to mitochondrial data only when
    // included, every other region goes to nuclear data.
    if (includeChrM && isChrM(region.chromName)) {
      organism.mitoGeneTranscriptData.getGeneTranscriptNames(geneName, region)
    } else {
      organism.geneTranscriptData.getGeneTranscriptNames(geneName, region)
    }
  }

  def getGeneTranscriptRecords(geneName: String, region: ChromosomeRegion): util.List[GeneTranscriptRecord] = {
    if (includeChrM && isChrM(region.chromName))
      organism.mitoGeneTranscriptData.getGeneTranscriptRecords(geneName, region)
    else
      organism.geneTranscriptData.getGeneTranscriptRecords(geneName, region)
  }

  def getGeneNames(): util.Set[String] = cachedGeneNames

  def getTranscriptExons(geneName: String, transcript: String, region: ChromosomeRegion): ValuedRegionList[String] = {
    if (includeChrM && isChrM(region.chromName))
      organism.mitoGeneTranscriptData.getTranscriptExons(geneName, transcript, region)
    else
      organism.geneTranscriptData.getTranscriptExons(geneName, transcript, region)
  }

  def geneRegionMap(): util.Map[String, util.Set[ChromosomeRegion]] = cachedGeneRegionMap

  def genes(): ValuedGenome[String] = cachedGeneVG

  def setGeneCanonicalTranscript(data: CanonicalGeneTranscriptData) {
    organism.setGeneCanonicalTranscript(data)
  }

  def getGeneCanonicalTranscript(): CanonicalGeneTranscriptData = {
    organism.getGeneCanonicalTranscript
  }

  def getExternalAnnotationMap(): ExplicitAnnotationMap[String] = organism.getExternalAnnotationMap

  def boundaries(): Array[Double] = organism.getBoundaries(chromosomes())

  def getChromosome(chrom: Int): ChromosomeInfo = organism.getChromosome(chrom, chromosomes())

  /**
   * Needs both the filtered chromosome array and the index map, and each is rebuilt for this call.
   */
  def getChromosome(name: String): ChromosomeInfo = organism.getChromosome(name, chromosomes(), indices)

  def getChromosomeByNumber(i: Int): String = organism.getChromosomeByNumber(i, chromosomes())

  /**
   * The annotation declares an IllegalArgumentException, presumably from the base lookup when the
   * name is not in the chrM-filtered indices.
   */
  @throws((classOf[IllegalArgumentException]))
  def getChromosomeIndex(chr: String): Int = organism.getChromosomeIndex(chr, indices)

  override def isValidChromosomeName(chr: String): Boolean = organism.isValidChromosomeName(chr, indices)

  def offset(chr: String): Double = organism.offset(chr, offsets, indices)

  def offset(chrom: Int): Double = organism.offset(chrom, offsets)

  /**
   * Boundaries and chromosomes are recomputed here, so the size reflects whether chrM is counted.
   */
  def genomeSize(): Double = organism.genomeSize(boundaries(), chromosomes())

  def autosomeSize(): Long = organism.autosomeSize(chromosomes(), indices)

  /**
   * Position lookups use the filtered boundaries, so the same genome position can map differently
   * depending on includeChrM.
   */
  def getChromosomeFromGenomePosition(pos: Double): ChromosomeInfo = organism.getChromosomeFromGenomePosition(pos, chromosomes(), boundaries())

  def getChromosomeIndexAtPosition(pos: Double): Int = organism.getChromosomeIndexAtPosition(pos, boundaries(), chromosomes())

  /**
   * Passes every derived table, each rebuilt for this call, so the region is computed against the
   * chrM-filtered layout.
   */
  def pointToRegion(chromName: String, loc: Double): ChromosomeRegion = {
    organism.pointToRegion(chromName, loc, chromosomes(), indices, offsets, boundaries())
  }

  def genomePosition(chromosome: Int, chromosomePosition: Double): Double = organism.genomePosition(chromosome, chromosomePosition, offsets)

  def name(): String = organism.name

  def getGeneBasesAsMap(): util.Map[String, String] = organism.getGeneBasesAsMap

  def getOncoGeneBasesAsMap(): util.Map[String, String] = organism.getOncoGeneBasesAsMap

  def getDefaultGeneBase(): String = organism.getDefaultGeneBase

  def getDefaultOncoGeneBase(): String = organism.getDefaultOncoGeneBase

  def setGeneBases(map: util.Map[String, String]) {
    organism.setGeneBases(map)
  }

  def getRegionBasesAsMap(): util.Map[String, String] = organism.getRegionBasesAsMap

  def setRegionBases(map: util.Map[String, String]) {
    organism.setRegionBases(map)
  }

  def getPARRegionData(): PARRegionData = organism.getPARRegionData

  /**
   * Case-insensitive match on chrM or chrMT; a null name throws NullPointerException.
   */
  def isChrM(chrName: String): Boolean = {
    chrName.equalsIgnoreCase("chrM") ||
      chrName.equalsIgnoreCase("chrMT")
  }

  /**
   * Any OrganismInfo can be equal, including the bare base organism, as long as its
   * getBaseOrganism is the same instance and its hasChrM flag matches.
   */
  override def equals(obj: scala.Any): Boolean = {
    if (obj.isInstanceOf[OrganismInfo]) {
      OrganismInfoWrapper.wrappedEquals(this, obj.asInstanceOf[OrganismInfo])
    } else {
      false
    }
  }

  /**
   * Equal organisms share one base instance, so hashing its identity agrees with equals, also
   * against the base SimpleOrganismInfo, whose hash is that same identity hash.
   */
  override def hashCode(): Int = System.identityHashCode(organism)

  /**
   * Returns the wrapped instance itself; wrappedEquals compares it by reference.
   */
  override def getBaseOrganism(): OrganismInfo = organism

  /**
   * Reports the constructor flag, which wrappedEquals uses with the base identity to decide
   * equality.
   */
  override def hasChrM(): Boolean = includeChrM

  override def hasExtraChromStructureData(): Boolean = organism.hasExtraChromStructureData

  override def overlapsAvailableCentromeres(region: ChromosomeRegion): Boolean = organism.overlapsAvailableCentromeres(region)

  override def overlapsAvailableLeftTelomeres(region: ChromosomeRegion): Boolean = organism.overlapsAvailableLeftTelomeres(region)

  override def overlapsAvailableRightTelomeres(region: ChromosomeRegion): Boolean = organism.overlapsAvailableRightTelomeres(region)
}

object OrganismInfoWrapper {

  /**
    *
    * @param orgA OrganismInfo A
    * @param orgB OrganismInfo B
    * @return true if both wrap the same base organism with the same chrM setting, false otherwise
    */
  def wrappedEquals(orgA: OrganismInfo, orgB: OrganismInfo): Boolean = {
    (orgA.getBaseOrganism eq orgB.getBaseOrganism) &&
      orgA.hasChrM == orgB.hasChrM
  }

  /**
    * Mutator for the composite gene name set; adding is unsupported and collisions drop the duplicates.
    */
  class GeneNameCompositeMutator extends SetMutator[String] {

    /**
     * The composite gene name set is read-only through add and addAll; both throw
     * UnsupportedOperationException.
     */
    override def add(composite: CompositeSet[String],
            sets: util.List[util.Set[String]],
            obj: String): Boolean = throw new UnsupportedOperationException

    override def addAll(composite: CompositeSet[String],
               sets: util.List[util.Set[String]],
               coll: util.Collection[_ <: String]): Boolean = {
      throw new UnsupportedOperationException
    }

    override def resolveCollision(comp: CompositeSet[String],
                         existing: util.Set[String],
                         added: util.Set[String],
                         intersects: util.Collection[String]) {
      // the intersecting objects already exist, so remove them from the added set
      added.removeAll(intersects)
    }

  }

  /**
    * Mutator for the composite gene region map; puts are unsupported and collisions are ignored.
    */
  class GeneRegionMapCompositeMutator
      extends MapMutator[String, util.Set[ChromosomeRegion]] {

    /**
     * Left empty so overlapping keys stay in both maps; the anonymous get override in
     * cachedGeneRegionMap merges their region sets on lookup.
     */
    override def resolveCollision(composite: CompositeMap[String, util.Set[ChromosomeRegion]], existing: util.Map[String, util.Set[ChromosomeRegion]], added: util.Map[String, util.Set[ChromosomeRegion]], intersect: util.Collection[String]) {
    }

    /**
     * Puts of any kind throw, keeping the composite map read-only so the cached view cannot
     * diverge from the underlying transcript data.
     */
    override def put(map: CompositeMap[String, util.Set[ChromosomeRegion]], composited: Array[util.Map[String, util.Set[ChromosomeRegion]]], key: String, value: util.Set[ChromosomeRegion]): Nothing =
      throw new UnsupportedOperationException()

    override def putAll(map: CompositeMap[String, util.Set[ChromosomeRegion]], composited: Array[util.Map[String, util.Set[ChromosomeRegion]]], mapToAdd: util.Map[_ <: String, _ <: util.Set[ChromosomeRegion]]): Nothing = throw new UnsupportedOperationException()
  }

}
