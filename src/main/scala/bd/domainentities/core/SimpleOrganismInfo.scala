/*
 * Describes one genome build as an ordered array of chromosomes and converts positions between
 * per-chromosome coordinates and one linear whole-genome coordinate, using cumulative offsets and
 * boundaries derived from chromosome sizes. Gene and transcript queries are forwarded to
 * GeneTranscriptData objects that are set after construction. The companion object builds
 * instances from files in a ResourceStore, starting with the required cytoband and RefSeq gene
 * files and then adding the optional files. It caches instances weakly under "org/build" inside a
 * lock on the companion object and hands each caller a fresh OrganismInfoWrapper. Gene annotations
 * sit behind a soft reference and are reloaded from the current user's store when that reference
 * has been cleared.
 */
package bd.domainentities.core

import java.lang.ref.{SoftReference, WeakReference}
import java.util
import java.util.regex.Pattern
import java.util.{Collection, HashMap}

import bd.collections.genome.{GenomeData, GenomeDataBuilder}
import bd.collections.tbl.Tuple
import bd.common.util.FileUtil
import bd.dbentities.core.ResourceStore
import legacy.bd.cgh.model._
import legacy.bd.cgh.{ChromosomeRegion, ValuedGenome}
import legacy.bd.nexcommon.annotations.ExplicitAnnotationMap
import legacy.bd.nexus.data.organsim._
import legacy.bd.util.Maps

import scala.collection.JavaConversions._
import scala.collection.immutable.ListMap
import scala.collection.{immutable, mutable}
import scala.io.{Codec, Source}
import scala.util.matching.Regex

/** Simple implementation of <code>OrganismInfoDetails</code>.
  *
  * Note the <code>geneTranscriptData</code> property must be set after construction.
  */
class SimpleOrganismInfo(val species: String, val build: String, val chromosomes: Array[ChromosomeInfo]) extends OrganismInfo with OrganismInfoDetails { self =>
  import SimpleOrganismInfo._

  /**
   * Array order defines the integer chromosome index that every index-based method below relies
   * on.
   */
  val chromosomeNames = getChromosomeNames(chromosomes)
  val autosomeChromosomeNames: Array[String] = chromosomeNames.filterNot { x =>
    x.equalsIgnoreCase("chrX") || x.equalsIgnoreCase("chrY") || x.equalsIgnoreCase(CHR_M)}
  /**
   * Maps each name to its array position; if a name appeared twice, toMap would keep the later
   * index.
   */
  val indices = getIndices(getChromosomeNames(chromosomes))
  /**
   * Long cumulative starts with one more entry than there are chromosomes, so the last entry is
   * the genome length; summing in Long avoids Int overflow for large genomes.
   */
  val offsets = getOffsets(chromosomes)
  /**
   * Null until setGeneTranscriptData is called; the forwarding methods below dereference it
   * directly.
   */
  var geneTranscriptData: GeneTranscriptData = _
  var mitoGeneTranscriptData: GeneTranscriptData = _

  // This is soft, so will be garbage collected if memory is low.
  private var annotations = new SoftReference[ExplicitAnnotationMap[String]](null)

  def getChromosomeNames(chroms: Array[ChromosomeInfo]): Array[String] = chroms.map(_.name)
  def getIndices(chromNames: Array[String]) = chromNames.zipWithIndex.toMap
  /**
   * scanLeft keeps the running total at each step, e.g. sizes 100 and 50 give [0, 100, 150], so
   * entry i is where chromosome i starts in genome coordinates.
   */
  def getOffsets(chroms: Array[ChromosomeInfo]) = chroms.scanLeft(0L){(x, c) => x + c.size}
  def setGeneTranscriptData(data: GeneTranscriptData) {geneTranscriptData = data}
  def setMitoGeneTranscriptData(data: GeneTranscriptData) {mitoGeneTranscriptData = data}

  def getTranscriptRecordOrNull(geneName: String, transcript: String): GeneTranscriptRecord = geneTranscriptData.getTranscriptRecordOrNull(geneName, transcript)
  def getGeneTranscriptNames(geneName: String, region: ChromosomeRegion): Array[String] = geneTranscriptData.getGeneTranscriptNames(geneName, region)
  def getGeneTranscriptRecords(geneName: String, region: ChromosomeRegion): util.List[GeneTranscriptRecord] = geneTranscriptData.getGeneTranscriptRecords(geneName, region)
  def getGeneNames(): util.Set[String] = geneTranscriptData.getGeneNames
  def getTranscriptExons(geneName: String, transcript: String, region: ChromosomeRegion): ValuedRegionList[String] = geneTranscriptData.getTranscriptExons(geneName, transcript, region)
  def geneRegionMap(): util.Map[String, util.Set[ChromosomeRegion]] = geneTranscriptData.geneRegionMap
  def genes(): ValuedGenome[String] = geneTranscriptData.genes

  // genomic positions =============
  lazy val boundaries = getBoundaries(chromosomes)
  /**
   * Same cumulative sums as offsets but as Doubles for binary search on Double positions;
   * result(0) stays 0 because the array starts zero-filled.
   */
  def getBoundaries(chroms: Array[ChromosomeInfo]): Array[Double] = {
    val result = new Array[Double](chroms.length + 1)
    for (i <- chroms.indices)
      result(i + 1) = result(i) + chroms(i).size
    result
  }

  def getChromosome(chrom: Int): ChromosomeInfo = getChromosome(chrom, chromosomes)
  def getChromosome(name: String): ChromosomeInfo = getChromosome(name, chromosomes, indices)
  def getChromosome(chrom: Int, chroms: Array[ChromosomeInfo]): ChromosomeInfo = chroms(chrom)
  /**
   * An unknown name returns null, whereas getChromosomeIndex throws for the same input.
   */
  def getChromosome(name: String, chroms: Array[ChromosomeInfo], inds: Map[String, Int]) = inds.get(name).map{i => chroms(i)}.orNull

  def getChromosomeByNumber(i: Int): String = getChromosomeByNumber(i, chromosomes)
  def getChromosomeByNumber(i: Int, chroms: Array[ChromosomeInfo]): String = chroms(i).name

  @throws(classOf[IllegalArgumentException])
  def getChromosomeIndex(chr: String): Int = getChromosomeIndex(chr, indices)
  @throws(classOf[IllegalArgumentException])
  def getChromosomeIndex(chr: String, inds: Map[String, Int]): Int = {inds.getOrElse(chr, throw new IllegalArgumentException("Chromosome " + chr + " not found in build " + build))}

  override def isValidChromosomeName(chr: String): Boolean = isValidChromosomeName(chr, indices)
  def isValidChromosomeName(chr: String, inds: Map[String, Int]): Boolean = inds.contains(chr)

  def offset(chr: String): Double = offset(chr, offsets, indices)
  def offset(chrom: Int): Double = offset(chrom, offsets)
  /**
   * Uses Map.apply, so an unknown name throws NoSuchElementException rather than the
   * IllegalArgumentException of getChromosomeIndex.
   */
  def offset(chr: String, offs: Array[Long], inds: Map[String, Int]): Double = offs(inds(chr))
  def offset(chrom: Int, offs: Array[Long]): Double = offs(chrom)
  def genomeSize(): Double = genomeSize(boundaries, chromosomes)
  /**
   * The final boundary entry is the sum of all chromosome sizes.
   */
  def genomeSize(bounds: Array[Double], chroms: Array[ChromosomeInfo]): Double = bounds(chroms.length)

  def autosomeSize(): Long = autosomeSize(chromosomes, indices)
  /**
   * Each autosome name is resolved through getChromosomeIndex, and the Long sizes are summed;
   * chrX, chrY and chrM (any case) are already left out of autosomeChromosomeNames.
   */
  def autosomeSize(chroms: Array[ChromosomeInfo], inds: Map[String, Int]): Long = {
    autosomeChromosomeNames.map { c =>
      chroms( getChromosomeIndex(c, inds) ).size}.sum
  }

  def getChromosomeFromGenomePosition(pos: Double): ChromosomeInfo = getChromosomeFromGenomePosition(pos, chromosomes, boundaries)
  def getChromosomeFromGenomePosition(pos: Double, chroms: Array[ChromosomeInfo], bounds: Array[Double]): ChromosomeInfo = chroms( getChromosomeIndexAtPosition(pos, bounds, chroms) )
  def getChromosomeIndexAtPosition(pos: Double): Int = getChromosomeIndexAtPosition(pos, boundaries, chromosomes)

  /**
   * Finds the chromosome whose (start, end] span holds pos. With boundaries [0, 100, 150], pos 100
   * searches 99.5, gets insertion point 1 (returned as -2) and maps to index 0, while pos 101
   * searches 100.5 and maps to index 1.
   */
  def getChromosomeIndexAtPosition(pos: Double, bounds: Array[Double], chroms: Array[ChromosomeInfo]): Int = {
    var ind = util.Arrays.binarySearch(bounds, pos - 0.5)
    // Converts binarySearch's (-(insertion point) - 1) result to the index of the boundary just
    // below pos.
    if (ind < 0) {ind = - ind - 2}
    // Clamps out-of-range positions: pos 0 gives -1 and becomes the first chromosome, while
    // positions past the genome end become the last chromosome.
    if (ind < 0) {
      ind = 0
    }
    else if (ind >= chroms.length) {
      ind = chroms.length - 1
    }
    ind
  }

  def pointToRegion(chromName: String, loc: Double): ChromosomeRegion = pointToRegion(chromName, loc, chromosomes, indices, offsets, boundaries)

  /**
   * A null chromName means loc is a whole-genome position, which is turned into a
   * chromosome-relative one by subtracting that chromosome's offset; otherwise loc is used as
   * given. Either way the region has equal start and end.
   */
  def pointToRegion(chromName: String, loc: Double, chroms: Array[ChromosomeInfo], inds: Map[String, Int], offs: Array[Long], bounds: Array[Double]): ChromosomeRegion = {
    // Translate from genome position to chromosome position
    if (chromName == null) {
      val chrom = getChromosomeFromGenomePosition(loc, chroms, bounds)
      val pos = loc - offset(chrom.name, offs, inds)
      new ChromosomeRegion(this, getChromosomeIndex(chrom.name, inds), pos, pos)
    }
    else {
      new ChromosomeRegion(this, getChromosomeIndex(chromName, inds), loc, loc)
    }
  }

  def genomePosition(chromosome: Int, chromosomePosition: Double): Double = genomePosition(chromosome, chromosomePosition, offsets)
  /**
   * A negative chromosome index means the position is already genome-wide and is returned
   * unchanged.
   */
  def genomePosition(chromosome: Int, chromosomePosition: Double, offs: Array[Long]): Double = {
    if (chromosome < 0) chromosomePosition
    else offset(chromosome, offs) + chromosomePosition
  }
  //end genomic positions =============

  def name(): String = species + " " + build

  /**
   * These three maps start empty and are replaced wholesale by their setters; the Scala maps reach
   * the Java type through the JavaConversions implicits.
   */
  var geneBases: util.Map[String, String] = immutable.Map.empty[String, String]
  var oncoGeneBases: util.Map[String, String] = immutable.Map.empty[String, String]
  var regionBases: util.Map[String, String] = immutable.Map.empty[String, String]
  /**
   * Holds empty PAR data until loadOrganismInfo finds a PAR regions file.
   */
  var parRegionData: PARRegionData = new PARRegionDataImpl(GenomeData.empty(), this)
  var canonicalTranscripts: CanonicalGeneTranscriptData = new CanonicalGeneTranscriptDataImpl(immutable.Map.empty)
  var ensemblRefseqTranscriptMap: EnsRefseqTranscriptMap = EnsRefseqTranscriptMap.empty

  /**
   * Filled by loadOrganismInfo with one trimmed line from the mito genes file per entry.
   */
  var mitoGenes: util.ArrayList[String] = new util.ArrayList[String]()

  def getGeneBasesAsMap(): java.util.Map[String, String] = geneBases
  def getOncoGeneBasesAsMap(): java.util.Map[String, String] = oncoGeneBases

  /**
   * Looks up the entry stored under DEFAULT_GENE_BASE_KEY and returns it trimmed, or an empty
   * string when there is no such entry.
   */
  def getDefaultGeneBase(): String = {
    geneBases.getOrDefault(DEFAULT_GENE_BASE_KEY, "").trim
  }

  def getDefaultOncoGeneBase(): String = {
    oncoGeneBases.getOrDefault(DEFAULT_GENE_BASE_KEY, "").trim
  }

  def setGeneBases(map: java.util.Map[String, String]) {geneBases = map}
  def setOncoGeneBases(map: java.util.Map[String, String]) {oncoGeneBases = map}
  def getRegionBasesAsMap(): util.Map[String, String] = regionBases
  def setRegionBases(map: util.Map[String, String]) {regionBases = map}
  def getPARRegionData(): PARRegionData = parRegionData

  def setGeneCanonicalTranscript(data: CanonicalGeneTranscriptData) {canonicalTranscripts = data}
  def getGeneCanonicalTranscript(): CanonicalGeneTranscriptData = canonicalTranscripts

  def setEnsRefseqTranscriptMap(data: EnsRefseqTranscriptMap) {ensemblRefseqTranscriptMap = data}
  override def ensemblRefseqTranscriptMapping(ensTranscriptId: String): Collection[String] = {
    ensemblRefseqTranscriptMap.getMapping(ensTranscriptId)
  }

  /**
   * The soft reference can be cleared under memory pressure; when it is empty, the annotations are
   * loaded again through attachAnnotations, which also stores them back in the reference.
   */
  def getExternalAnnotationMap(): ExplicitAnnotationMap[String] = {
    val annotationMap = annotations.get
    if (annotationMap == null) attachAnnotations(this)
    else annotationMap
  }

  // Satisfy OrganismInfo trait.
  override def getBaseOrganism(): OrganismInfo = this

  override def hasChrM(): Boolean = false

  /**
    * @return true if centromere or telomere data have been loaded.
    */
  def hasExtraChromStructureData(): Boolean = self.extraChromStructure.isDefined

  /**
    * Does region overlap any centromere. This will always be false if
    * hasExtraChromStructureData() is false.
    */
  override def overlapsAvailableCentromeres(region: ChromosomeRegion): Boolean = {
    // An absent structure makes exists return false; otherwise the region must overlap at least
    // one centromere.
    self.extraChromStructure.exists(_.centromeres.countOverlapping(region) > 0)
  }

  /**
    * Does region overlap any left telomere. This will always be false if
    * hasExtraChromStructureData() is false.
    */
  override def overlapsAvailableLeftTelomeres(region: ChromosomeRegion): Boolean = {
    self.extraChromStructure.exists(_.leftTelomeres.countOverlapping(region) > 0)
  }

  /**
    * Does region overlap any right telomere. This will always be false if
    * hasExtraChromStructureData() is false.
    */
  override def overlapsAvailableRightTelomeres(region: ChromosomeRegion): Boolean = {
    self.extraChromStructure.exists(_.rightTelomeres.countOverlapping(region) > 0)
  }

  /**
   * Any OrganismInfo, wrapped or not, is compared through OrganismInfoWrapper.wrappedEquals; every
   * other type is unequal.
   */
  override def equals(obj: Any): Boolean = obj match {
    case info: OrganismInfo => OrganismInfoWrapper.wrappedEquals(this, info)
    case _ => false
  }

  /**
   * Stays None until loadOrganismInfo assigns it in its final step.
   */
  private var extraChromStructure: Option[ExtraChromStructure] = None
}

/**
 * Holds the resource file names, the weak instance cache and the loading steps that fill a
 * SimpleOrganismInfo.
 */
object SimpleOrganismInfo {
  val HUMAN = "Human"
  val GENE_FILE = "genes.txt"
  val REFSEQ_GENE_FILE = "refseq_genes.txt"
  val CYTOBAND_FILE = "cytoband.txt"
  val GENE_BASES_FILE = "genebases.txt"
  val GENE_BASES_DEFAULTS_FILE = "genebases_defaults.txt"
  val ONCO_GENE_BASES_FILE = "genebases_onc.txt"
  val ONCO_GENE_BASES_DEFAULTS_FILE = "genebases_onc_defaults.txt"
  val REGION_BASES_FILE = "regionbases.txt"
  val PAR_REGIONS_FILE = "PAR_Regions.txt"
  val CANONICAL_TRANSCRIPTS_FILE = "canonical_transcripts.txt"
  val ENS_REFSEQ_TRANSCRIPT_MAPPING_FILE = "ensrefseq_transcript_map.txt"
  val MITO_GENES_FILE = "chrM_genes.txt"

  /**
   * The extractor matches whole lines only, e.g. "chrX:2700-2800" yields chr "X", start "2700" and
   * end "2800".
   */
  val REGION_PATTERN: Regex = "chr(X|Y|x|y|[1-9]+):([0-9]+)-([0-9]+)".r

  // Access to the HashMap must be synchronized.
  // Entries are weak, so organisms no longer referenced elsewhere can be reclaimed.
  val cache = new HashMap[String, WeakReference[SimpleOrganismInfo]]

  /**
    * Create or return the specified OrganismInfo.
    *
    * If withGeneAnnotations is true the annotation map will be attached, possibly new streamed from the server. If withGeneAnnotations
    * is false no annotation map is attached when a new OrganismInfo is created.
    */
  def getOrganismInfo(org: String, build: String, resourceStore: ResourceStore, includeChrM: Boolean, withGeneAnnotations: Boolean = false): OrganismInfo = {
    var result: SimpleOrganismInfo = null
    var k: String = org + "/" + build
    // Lookup, load and cache insertion all run under one lock, so two threads never load the same
    // build at the same time; the lock is shared, so loads of different organisms run one after
    // another.
    synchronized {
      val ref = cache.get(k)
      if (ref != null)
        result = ref.get
      // Null here means either there was no cache entry or its weak referent has already been
      // collected.
      if (result == null) {
        result = loadOrganismInfo(org, build, resourceStore, withGeneAnnotations)
        cache.put(k, new WeakReference[SimpleOrganismInfo](result))
      } else if (result.annotations.get == null) {
        // Do this in the synchronized block to ensure another thread has not already triggered attach.
        if (withGeneAnnotations) attachAnnotations(result)
      }
    }
    // Every call gets a new wrapper, so includeChrM can differ per caller while the underlying
    // organism is shared.
    new OrganismInfoWrapper(result, includeChrM)
  }

  /**
    * Will requesting this OrganismInfo from the getOrganismInfo(...) method cause resources to be streamed from the server.
    *
    * The OrganismInfo will have to be streamed from the server if it is is not already in the cache.
    *
    * If withGeneAnnotations is true and the OrganismInfo will have to be streamed from the server if the annotatations have not yet
    * been streamed to the OrganismInfo.
    */
  def willStreamFromServer(org: String, build: String, withGeneAnnotations: Boolean = false): Boolean = {
    // Starts as true, so a missing entry or a collected referent both report that streaming is
    // needed.
    var result = true
    val k = org + "/" + build
    synchronized {
      val ref = cache.get(k)
      if (ref != null) {
        val organism = ref.get
        if (organism != null) {
          // A cached organism still needs streaming only if annotations were requested and its
          // soft reference is empty.
          if (withGeneAnnotations) result = organism.annotations.get == null
          else result = false
        }
      }
    }
    result
  }

  /**
   * Layout is ORGANISMS_DIR/org/build/name.
   */
  def getPathString(org: String, build: String, name: String): String =
    ResourceStore.ORGANISMS_DIR + "/" + org + "/" + build + "/" + name

  /**
   * Keeps the file's entry order through a LinkedHashMap turned into a ListMap; a missing file
   * gives an empty ListMap instead of an error.
   */
  private def loadPropertiesOrdered(org: String, build: String, resourceStore: ResourceStore, fileName: String): ListMap[String, String] = {
    val basesFileName = getPathString(org, build, fileName)
    val basesStream = resourceStore.stream(basesFileName)
    if (basesStream.isDefined) {
        val inputStream = basesStream.get.toStreamable.inputStream()
        val op: java.util.LinkedHashMap[String, String] = FileUtil.getOrderedProperties(inputStream)
        val entryIterator: Iterable[java.util.Map.Entry[String, String]] = iterableAsScalaIterable(op.entrySet())
        ListMap(entryIterator.map { entry => (entry.getKey, entry.getValue) }.toList:_*)
    } else ListMap()
  }

  /**
   * The cytoband and RefSeq gene files are required and throw RuntimeException when absent; each
   * later resource is optional and leaves the default in place if it is missing.
   */
  private def loadOrganismInfo(org: String, build: String, resourceStore: ResourceStore, withGeneAnnotations: Boolean = false): SimpleOrganismInfo = {
    val orgFileName = getPathString(org, build, CYTOBAND_FILE)
    val orgFileStream = resourceStore.stream(orgFileName)
    orgFileStream match {
      case None => throw new RuntimeException("Missing file: " + orgFileName)
      case _ =>
    }
    val stream = orgFileStream.get.toStreamable
    val organism = new SimpleOrganismInfo(org, build, ChromosomeInfo.loadChromosomeInfo(stream.reader))
    val chromosomeNames = organism.chromosomeNames
    // GenesTxtReader needs the name-to-index map built from the same chromosome order as the
    // organism.
    val nameToInd = Maps.indexMap(chromosomeNames.asInstanceOf[Array[AnyRef]])

    val rdr = new GenesTxtReader(organism, nameToInd)
    val genesTxtName = getPathString(org, build, REFSEQ_GENE_FILE)
    val genesTxtStream = resourceStore.stream(genesTxtName)
    genesTxtStream match {
      case None => throw new RuntimeException("Missing file: " + genesTxtName)
      case _ =>
    }
    rdr.read(genesTxtStream.get.toStreamable.reader)
    // Transcripts are split case-insensitively into non-chrM data and chrM-only data read from the
    // same reader.
    organism.setGeneTranscriptData(rdr.getResultWithChroms(chromosomeNames.filterNot{x => x.equalsIgnoreCase("chrM")}))
    organism.setMitoGeneTranscriptData(rdr.getResultWithChroms(chromosomeNames.filter{x => x.equalsIgnoreCase("chrM")}))

    attachCanonicalTranscripts(organism, resourceStore)

    attachEnsemblRefseqTranscriptMap(organism, resourceStore)

    val geneBasesMap = new mutable.LinkedHashMap[String, String]()
    geneBasesMap ++= loadPropertiesOrdered(org, build, resourceStore, GENE_BASES_FILE)
    val defaultGeneBasesMap = loadPropertiesOrdered(org, build, resourceStore, GENE_BASES_DEFAULTS_FILE)
    // getOrElseUpdate adds a default only for keys that are missing, so the build-specific file
    // wins: file {default=A} plus defaults {default=B, x=C} gives {default=A, x=C}.
    defaultGeneBasesMap.foreach(x => geneBasesMap.getOrElseUpdate(x._1, x._2))
    // An empty result leaves the organism's initial empty map in place.
    if (geneBasesMap.nonEmpty) {
      organism.setGeneBases(mapAsJavaMap(geneBasesMap))
    }

    val oncoGeneBasesMap = new mutable.LinkedHashMap[String, String]()
    oncoGeneBasesMap ++= loadPropertiesOrdered(org, build, resourceStore, ONCO_GENE_BASES_FILE)
    val defaultOncoGeneBasesMap = loadPropertiesOrdered(org, build, resourceStore, ONCO_GENE_BASES_DEFAULTS_FILE)
    // Same merge rule as the gene bases: onco defaults fill only keys not already present.
    defaultOncoGeneBasesMap.foreach(x => oncoGeneBasesMap.getOrElseUpdate(x._1, x._2))
    if (oncoGeneBasesMap.nonEmpty) {
      organism.setOncoGeneBases(mapAsJavaMap(oncoGeneBasesMap))
    }

    val regionBasesMap = new mutable.LinkedHashMap[String, String]()
    // Region bases have no defaults file; only the build's own file is read.
    regionBasesMap ++= loadPropertiesOrdered(org, build, resourceStore, REGION_BASES_FILE)
    if (regionBasesMap.nonEmpty) {
      organism.setRegionBases(mapAsJavaMap(regionBasesMap))
    }

    val parRegionsFile = getPathString(org, build, PAR_REGIONS_FILE)
    val parRegionsStream = resourceStore.stream(parRegionsFile)
    if (parRegionsStream.isDefined) {
        // Decoded with the platform default charset.
        val source: Source = Source.fromInputStream(parRegionsStream.get.toStreamable.inputStream)(Codec.fallbackSystemCodec)
        val gdBuilder = new GenomeDataBuilder(GenomeDataBuilder.standardPositionHeader)
        try {
          val lines = source.getLines()
          // Lines that do not match REGION_PATTERN, such as headers or blanks, are skipped; each
          // matching line is also printed to standard output.
          for (line <- lines) line match {
            case REGION_PATTERN(chr, start, end) => {
              println(line)
              // The "chr" prefix removed by the pattern is added back; start and end go into the
              // Tuple as strings.
              gdBuilder.add("chr" + chr, Tuple(start, end))
            }
            case _ =>
          }
        } finally {
          source.close()
        }
      // Replaces the empty PAR placeholder only when the file exists.
      organism.parRegionData = new PARRegionDataImpl(gdBuilder.extract, organism)
    }

    // This path has no build directory, so the mito gene list is shared by all builds of one
    // organism.
    val mitoGenesFile = ResourceStore.ORGANISMS_DIR + "/" + org + "/" + MITO_GENES_FILE
    val mitoGenesStream = resourceStore.stream(mitoGenesFile)
    if (mitoGenesStream.isDefined) {
      val source: Source = Source.fromInputStream(mitoGenesStream.get.toStreamable.inputStream)(Codec.fallbackSystemCodec)
      try {
        val lines = source.getLines()
        for (line <- lines) {
          organism.mitoGenes.add(line.trim)
        }
      } finally {
        source.close()
      }
    }

    // When annotations are not requested, they are loaded later on first use through
    // getExternalAnnotationMap.
    if (withGeneAnnotations) {
      attachAnnotations(organism)
    }

    // Centromere and telomere data are loaded last and assigned even if the result is None.
    organism.extraChromStructure = ExtraChromStructure.load(organism, resourceStore)

    organism
  }

  def attachCanonicalTranscripts(organism: SimpleOrganismInfo, resourceStore: ResourceStore): Unit = {
    // Load the CanonicalGeneTranscriptData
    val canonicalTranscriptsStream =
      // The stream Option, which may be empty, is passed through as is, and
      // CanonicalGeneTranscriptDataImpl.apply decides what an absent file yields.
      resourceStore.stream(getPathString(organism.species, organism.build, CANONICAL_TRANSCRIPTS_FILE))
    organism.setGeneCanonicalTranscript(CanonicalGeneTranscriptDataImpl.apply(canonicalTranscriptsStream))
  }

  def attachEnsemblRefseqTranscriptMap(organism: SimpleOrganismInfo, resourceStore: ResourceStore): Unit = {
    // Load the Ensembl to RefSeq transcript mapping
    val mapStream =
      // As with canonical transcripts, an absent mapping file is passed on as an empty Option.
      resourceStore.stream(getPathString(organism.species, organism.build, ENS_REFSEQ_TRANSCRIPT_MAPPING_FILE))
    organism.setEnsRefseqTranscriptMap(EnsRefseqTranscriptMap.apply(mapStream))
  }

  /**
    * Attaches gene annotations to SimpleOrganismInfo, loaded from the current user's resource store.
    * An empty map is attached when no annotations file is available.
    */
  def attachAnnotations(organism: SimpleOrganismInfo): ExplicitAnnotationMap[String] = {
    // Reads from the current user's resource store rather than the store used for the rest of the
    // organism's loading.
    val annotStreamOption = NexusUser.user.resourceStore.stream(getPathString(organism.species, organism.build, "annotations.txt"))
    val annotMap =
      if (annotStreamOption.isDefined)
        ExplicitAnnotationMap.loadExternalAnnotations(annotStreamOption.get.toStreamable.inputStream, -1L)
      else ExplicitAnnotationMap.empty
    // Only a soft reference is kept, so the map can be reclaimed and later reloaded by
    // getExternalAnnotationMap.
    organism.annotations = new SoftReference[ExplicitAnnotationMap[String]](annotMap)
    annotMap
  }

  /**
   * This shortcut includes chrM and uses the current user's resource store.
   */
  def getOrganismInfo(org: String, build: String): OrganismInfo = getOrganismInfo(org, build, NexusUser.user.resourceStore, true)

  def getOrganismInfo(org: String, build: String, includeChrM: Boolean): OrganismInfo = getOrganismInfo(org, build, NexusUser.user.resourceStore, includeChrM)

  /**
   * Suffix "36.1" maps to hg18 and "37" to hg19; any other build takes its last two characters,
   * e.g. "GRCh38" gives "hg38", and a build shorter than two characters throws
   * StringIndexOutOfBoundsException.
   */
  def ucscVersion(organismInfo: OrganismInfo): String = if (organismInfo.build.endsWith("36.1")) "hg18"
  else if (organismInfo.build.endsWith("37")) "hg19"
  else "hg" + organismInfo.build.substring(organismInfo.build.length - 2)

  /**
    * A utility function for filtering a list of ChromosomeInfos by excluding those
    * which are listed in the input-argument, chrNames. This may be used on filter chrM
    * ("chrM") from a list of ChromosomeInfos for an organism.
    * @param chrNames chromosome names to be excluded.
    * @param chromosomeInfos infos to be filtered.
    * @return the infos which are not excluded.
    */
  def excludeChromosomes(chrNames: Array[String], chromosomeInfos: Array[ChromosomeInfo]): Array[ChromosomeInfo] = {
    // Names are compared exactly and case-sensitively.
    chromosomeInfos.filterNot{p => chrNames.contains(p.name)}
  }

  val DEFAULT_GENE_BASE_KEY = "default"
  val CHR_M = "chrM"
  /**
   * Only bare, uppercase names match; matches() requires the whole string, so "chr7" or "x" do not
   * match.
   */
  private val BARE_CHROMOSOME_NAME = Pattern.compile("1|2|3|4|5|6|7|8|9|10|11|12|13|14|15|16|17|18|19|20|21|22|X|Y|M|MT")

  /**
    * Small utility method to add a "chr"-prefix to bare chromosome names.
    * A "MT" or "chrMT" chromosome name is returned as "chrM".
    */
  def getCanonicalChromName(name: String): String = {
    // "7" becomes "chr7" and "MT" becomes "chrMT" and then "chrM"; "chrmt" also becomes "chrM"
    // because that comparison ignores case, and any other name is returned unchanged.
    val m = BARE_CHROMOSOME_NAME.matcher(name)
    val fullName = if (m.matches()) "chr" + name else name
    if ("chrMT".equalsIgnoreCase(fullName)) CHR_M
    else fullName
  }
}
