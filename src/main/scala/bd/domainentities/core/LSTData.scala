/*
 * Counterpart of the LOH holder for LST: it caches a score and three size parameters for one DNA
 * sample in volatile fields that start as NaN. It persists the score, parameters, merged calls and
 * breakpoints through DNASampleData under a path below the HRD data path. populate restores the
 * fields from a stored map, and saveParams writes and then caches the segment size and gap size.
 * Merged calls are read back with intHeader and breakpoints with the single-position header.
 */
package bd.domainentities.core

import bd.collections.genome._
import bd.dbentities.core.{IData, LPath}
import bd.domainentities.core.HRDData._
import bd.domainentities.core.DNASampleData._

class LSTData(dnaSampleData: DNASampleData) {

  /**
   * Volatile so that cross-thread readers see the latest set value; NaN means no score yet.
   */
  @volatile private var _score: Double = Double.NaN

  @volatile private var _minEventSize: Double = Double.NaN

  @volatile private var _minSegmentSize: Double = Double.NaN

  @volatile private var _maxGapSize: Double = Double.NaN

  def score_=(score: Double): Unit = {
    _score = score
  }

  def minEventSize_=(minEventSize: Double): Unit = {
    _minEventSize = minEventSize
  }

  def minSegmentSize_=(minSegmentSize: Double): Unit = {
    _minSegmentSize = minSegmentSize
  }

  def maxGapSize_=(maxGapSize: Double): Unit = {
    _maxGapSize = maxGapSize
  }

  def score: Double = _score

  def minEventSize: Double = _minEventSize

  def minSegmentSize: Double = _minSegmentSize

  def maxGapSize: Double = _maxGapSize

  /**
   * Writes only to storage; the score field keeps its old value until score_= or populate sets it.
   */
  def saveScore(score: Double): Unit = {
    dnaSampleData.saveDataAt(LSTData.LST_SCORE_PATH, IData(score))
  }

  /**
   * The stored map has no MIN_SIZE_PARAM entry, so minEventSize is left unchanged here, and a
   * later populate from this map sets it to NaN.
   */
  def saveParams(minSegmentSize: Double, maxGapSize: Double): Unit = {
    val params = Map(MIN_SEGMENT_SIZE_PARAM -> minSegmentSize, MAX_GAP_SIZE_PARAM -> maxGapSize)
    dnaSampleData.saveDataAt(LSTData.LST_PARAMS_PATH, IData(params))
    this.minSegmentSize = minSegmentSize
    this.maxGapSize = maxGapSize
  }

  def storeMergedCalls(callData: GenomeData): Unit = {
    dnaSampleData.storeGenomeData(LSTData.LST_MERGED_CALLS_PATH, callData)
  }

  def storeBreakpoints(callData: GenomeData): Unit = {
    dnaSampleData.storeGenomeData(LSTData.LST_BREAKPOINTS_PATH, callData)
  }

  def mergedCalls: GenomeData = {
    dnaSampleData.retrieveGenomeData(LSTData.LST_MERGED_CALLS_PATH, intHeader)
      .getOrElse(GenomeData.empty)
  }

  /**
   * A missing entry gives GenomeData.empty instead of an error.
   */
  def breakpoints: GenomeData = {
    dnaSampleData.retrieveGenomeData(LSTData.LST_BREAKPOINTS_PATH, GenomeDataBuilder.singlePositionHeader)
      .getOrElse(GenomeData.empty)
  }

  /**
   * An empty map changes nothing. Otherwise a missing score becomes NaN, a missing params entry
   * keeps the current parameters, and each key absent inside params becomes NaN.
   */
  private[core] def populate(dataMap: Map[String, Any]): Unit = {
    if (dataMap.nonEmpty) {
      this.score = dataMap.get(SCORE) match {
        case Some(v) => v.asInstanceOf[Double]
        case _ => Double.NaN
      }
      dataMap.get(PARAMS) match {
        case Some(p) =>
          val params = p.asInstanceOf[Map[String, Double]]
          this.minEventSize = params.getOrElse(MIN_SIZE_PARAM, Double.NaN)
          this.minSegmentSize = params.getOrElse(MIN_SEGMENT_SIZE_PARAM, Double.NaN)
          this.maxGapSize = params.getOrElse(MAX_GAP_SIZE_PARAM, Double.NaN)
        case _ => // do nothing;
      }
    }
  }
}

object LSTData {

  val LST_DATA_PATH: LPath = LPath(HRD_DATA, LST_DATA)

  val LST_SCORE_PATH: LPath = LST_DATA_PATH ++ SCORE

  val LST_PARAMS_PATH: LPath = LST_DATA_PATH ++ PARAMS

  val LST_MERGED_CALLS_PATH: LPath = LST_DATA_PATH ++ MERGED_CALLS

  /**
   * Breakpoints have their own key next to merged calls under LST_DATA_PATH.
   */
  val LST_BREAKPOINTS_PATH: LPath = LST_DATA_PATH ++ BREAKPOINTS
}
