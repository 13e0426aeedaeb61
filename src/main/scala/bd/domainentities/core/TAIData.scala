/*
 * Holds the TAI score and its two parameters for one DNA sample, and reads and writes them under
 * fixed paths below the HRD data. The property setters change only the in-memory volatile fields.
 * saveScore writes only to the store, while saveParams writes to the store and also updates the
 * fields. populate fills the fields from an already loaded map.
 */
package bd.domainentities.core
import bd.collections.genome.GenomeData
import bd.dbentities.core._

class TAIData(private[this] val dnaSampleData : DNASampleData) {

  /**
   * NaN marks a value that has been neither loaded nor set.
   */
  @volatile private var _score = Double.NaN
  @volatile private var _minEventSize = Double.NaN
  @volatile private var _maxGapSize = Double.NaN

  def score_= (score : Double) {_score = score}

  def minEventSize_= (minEventSize : Double) {_minEventSize = minEventSize}

  def maxGapSize_=(maxGapSize : Double) {_maxGapSize = maxGapSize}

  def score = _score

  def minEventSize = _minEventSize

  def maxGapSize = _maxGapSize

  /**
   * Leaves the in-memory score unchanged, so score still returns the old value until it is
   * assigned or populated.
   */
  def saveScore(score: Double) {
    dnaSampleData.saveDataAt(TAIData.TAI_SCORE_PATH, IData(score))
  }

  def saveParams(minEventSize : Double, maxGapSize : Double ) {
    val params = Map(HRDData.MIN_SIZE_PARAM -> minEventSize, HRDData.MAX_GAP_SIZE_PARAM -> maxGapSize)
    dnaSampleData.saveDataAt(TAIData.TAI_PARAMS_PATH, IData(params))
    this.minEventSize = minEventSize
    this.maxGapSize = maxGapSize
  }

  def storeMergedCalls(callData : GenomeData){
    dnaSampleData.storeGenomeData(TAIData.TAI_MERGED_CALLS_PATH, callData)
  }

  /**
   * When no calls are stored at this path, the result is GenomeData.empty.
   */
  def mergedCalls : GenomeData = dnaSampleData.retrieveGenomeData(TAIData.TAI_MERGED_CALLS_PATH, DNASampleData.intHeader) getOrElse GenomeData.empty

  private[core] def populate(dataMap : Map[String, Any]){
    // An empty map leaves every field as it was. When the params entry is missing, both parameters
    // keep their values.
    if(dataMap.nonEmpty){
      score = dataMap get HRDData.SCORE match{
        // A stored score that is not a Double makes this cast throw.
        case Some(s) => s.asInstanceOf[Double]
        case _ => Double.NaN
      }

      dataMap get HRDData.PARAMS match{
        case Some(params) =>
          val p = params.asInstanceOf[Map[String, Double]]
          minEventSize = p.getOrElse(HRDData.MIN_SIZE_PARAM, Double.NaN)
          maxGapSize = p.getOrElse(HRDData.MAX_GAP_SIZE_PARAM, Double.NaN)
        case _ =>
      }
    }

  }
}

object TAIData {
  val TAI_DATA_PATH = LPath(HRDData.HRD_DATA, HRDData.TAI_DATA)
  val TAI_SCORE_PATH = TAI_DATA_PATH ++ HRDData.SCORE
  val TAI_PARAMS_PATH = TAI_DATA_PATH ++ HRDData.PARAMS
  val TAI_MERGED_CALLS_PATH = TAI_DATA_PATH ++ HRDData.MERGED_CALLS

}
