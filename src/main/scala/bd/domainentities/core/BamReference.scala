/*
 * Provides typed, read-only getters over the attributes of a CnRefBase entity, one getter for each
 * key constant in the companion object. String-list attributes are returned as java.util.List for
 * Java callers.
 */
package bd.domainentities.core

import bd.dbentities.core.DataStore

import scala.collection.JavaConversions

class BamReference(dataStore: DataStore, entityType: String, build: String, name: String) extends CnRefBase(dataStore, entityType, build, name) {
  import BamReference._
  /**
   * seqAsJavaList wraps the Scala sequence as a java.util.List.
   */
  def getBamUsed: java.util.List[String] = JavaConversions.seqAsJavaList(getStrListVal(BAM_USED))

  def getDepthUsed: java.util.List[String] = JavaConversions.seqAsJavaList(getStrListVal(DEPTH_USED))

  def getMinBinWidth: Int = getAttributeIntVal(MIN_BIN_WIDTH)

  def getBinRegionFile: String = {
    // A stored empty string is treated the same as a missing attribute, because both fall back to
    // "".
    val region = getAttributeStrVal(BIN_REGIONS, "")
    // The empty case is reported as whole-genome binning with no mask, so callers never get a
    // blank value.
    if (region == "") "Entire genome (no masking)"  else region
  }

  def getAverageReadLen: Double = getAttributeDoubleVal(AVERAGE_READ_LEN)

  def getTargetNucsPerBin: Double = getAttributeDoubleVal(TARGET_NUCS_PER_BIN)

  def getMinNucsPerBin: Double = getAttributeDoubleVal(MIN_NUCS_PER_BIN)

  def getMaxNeighborBinGap: Int = getAttributeIntVal(MAX_NEIGHBOR_BIN_GAP)

  def getMaxBinGroupWidth: Int = getAttributeIntVal(MAX_BIN_GROUP_WIDTH)

  def getBinGroupOverlap: Boolean = getAttributeBoolVal(BIN_GROUP_OVERLAP)

  def getTotalBinGropus: Int = getAttributeIntVal(TOTAL_BIN_GROUPS)
}

/**
 * Two entity-type strings and the attribute keys read by the getters above.
 */
object BamReference {
  val ENTITY_TYPE = "bam-ref"
  val OGM_BAM_ENTITY_TYPE = "ogm-bam-ref"
  val BAM_USED = "bam-used"
  val DEPTH_USED = "mdd-used"
  val BIN_REGIONS = "bin-region"
  val MIN_BIN_WIDTH = "min-bin-width"
  val AVERAGE_READ_LEN = "average-read-len"
  val TARGET_NUCS_PER_BIN = "target-nucs-per-bin"
  val MIN_NUCS_PER_BIN = "min-nucs-per-bin"
  val MAX_NEIGHBOR_BIN_GAP = "max-neighbor-bin-gap"
  val MAX_BIN_GROUP_WIDTH = "max-bin-group-width"
  val BIN_GROUP_OVERLAP = "bin-group-overlap"
  val TOTAL_BIN_GROUPS = "total-bin-groups"
}
