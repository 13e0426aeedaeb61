/*
 * Holds an LOH score and two size parameters for one DNA sample in volatile fields, and persists
 * them and merged genome calls through the given DNASampleData under fixed paths below the HRD
 * data path. The fields start as NaN, meaning no value, until populate, a setter or saveParams
 * sets them. saveScore writes only to storage, so the cached score changes only through score_= or
 * populate.
 */
package bd.domainentities.core

import bd.collections.genome._
import bd.dbentities.core.{IData, LPath}
import bd.domainentities.core.HRDData._
import bd.domainentities.core.DNASampleData._

class LOHData(dnaSampleData: DNASampleData) {

  /**
   * Volatile so that a value set on one thread is seen by readers on other threads; NaN marks it
   * unset.
   */
  @volatile private var _score: Double = Double.NaN

  @volatile private var _minEventSize: Double = Double.NaN

  @volatile private var _maxGapSize: Double = Double.NaN

  def score_=(score: Double): Unit = {
    _score = score
  }

  def minEventSize_=(minEventSize: Double): Unit = {
    _minEventSize = minEventSize
  }

  def maxGapSize_=(maxGapSize: Double): Unit = {
    _maxGapSize = maxGapSize
  }

  def score: Double = _score

  def minEventSize: Double = _minEventSize

  def maxGapSize: Double = _maxGapSize

  def saveScore(score: Double): Unit = {
    dnaSampleData.saveDataAt(LOHData.LOH_SCORE_PATH, IData(score))
  }

  def saveParams(minEventSize: Double, maxGapSize: Double): Unit = {
    val params = Map(MIN_SIZE_PARAM -> minEventSize, MAX_GAP_SIZE_PARAM -> maxGapSize)
    dnaSampleData.saveDataAt(LOHData.LOH_PARAMS_PATH, IData(params))
    // The cached fields are set only after saveDataAt returns, so a save that throws leaves them
    // unchanged.
    this.minEventSize = minEventSize
    this.maxGapSize = maxGapSize
  }

  def storeMergedCalls(callData: GenomeData): Unit = {
    dnaSampleData.storeGenomeData(LOHData.LOH_MERGED_CALLS_PATH, callData)
  }

  /**
   * A missing entry yields GenomeData.empty rather than an error.
   */
  def mergedCalls: GenomeData = {
    dnaSampleData.retrieveGenomeData(LOHData.LOH_MERGED_CALLS_PATH, intHeader)
      .getOrElse(GenomeData.empty)
  }

  /**
   * An empty map leaves every field as it was. Otherwise a missing score becomes NaN, a missing
   * params entry keeps the current parameters, and each key absent inside params becomes NaN.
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
          this.maxGapSize = params.getOrElse(MAX_GAP_SIZE_PARAM, Double.NaN)
        case _ => // do nothing;
      }
    }
  }
}

object LOHData {

  /**
   * Every LOH path extends this one; for example, the score is stored at LOH_DATA_PATH ++ SCORE.
   */
  val LOH_DATA_PATH: LPath = LPath(HRD_DATA, LOH_DATA)

  val LOH_SCORE_PATH: LPath = LOH_DATA_PATH ++ SCORE

  val LOH_PARAMS_PATH: LPath = LOH_DATA_PATH ++ PARAMS

  val LOH_MERGED_CALLS_PATH: LPath = LOH_DATA_PATH ++ MERGED_CALLS
}
