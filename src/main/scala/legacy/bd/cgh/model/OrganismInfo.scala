package legacy.bd.cgh.model

import legacy.bd.cgh.ChromosomeRegion

/**
 * An organism and genome build. Chromosomes are numbered 0, 1, ... in cytoband order. Every
 * member is abstract.
 */
trait OrganismInfo {
  def species: String

  def build: String

  /** The name of the chromosome with 0-based index `i`, e.g. "chr1". */
  def getChromosomeByNumber(i: Int): String

  /** The 0-based index of the chromosome named `chr`; IllegalArgumentException when unknown. */
  def getChromosomeIndex(chr: String): Int

  def isValidChromosomeName(chr: String): Boolean

  def ensemblRefseqTranscriptMapping(ensTranscriptId: String): java.util.Collection[String]

  def getBaseOrganism(): OrganismInfo

  def hasChrM(): Boolean

  def hasExtraChromStructureData(): Boolean

  def overlapsAvailableCentromeres(region: ChromosomeRegion): Boolean

  def overlapsAvailableLeftTelomeres(region: ChromosomeRegion): Boolean

  def overlapsAvailableRightTelomeres(region: ChromosomeRegion): Boolean
}
