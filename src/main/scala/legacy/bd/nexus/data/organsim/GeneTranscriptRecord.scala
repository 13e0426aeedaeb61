package legacy.bd.nexus.data.organsim

import legacy.bd.cgh.ChromosomeRegion
import legacy.bd.cgh.model.ValuedRegionList

/**
 * One transcript of a gene: its accession `name` (e.g. "NM_000546.6"), gene symbol, the region it
 * spans, its strand ('+' or '-') and its exons (valued with their number, counted from the
 * transcript's 5' end: "1", "2", ...). Positions are 1-based and inclusive.
 */
class GeneTranscriptRecord private[organsim] (val name: String, val geneName: String, val region: ChromosomeRegion,
                                              val strand: Char, val exons: ValuedRegionList[String]) {
  override def toString: String = geneName + " " + name + " " + region + " " + strand
}
