/*
 * Groups the HRD results of one DNA sample: LST, LOH and TAI data objects built lazily over the
 * same DNASampleData, plus a percent GLOH value held in memory. populate fills them from a nested
 * map, while savePercentGLOH writes a score into the sample under hrd_data/percent_gloh without
 * changing the in-memory value.
 */
package bd.domainentities.core

import bd.dbentities.core.{IData, LPath}

//scalastyle:off
class HRDData(dnaSampleData: DNASampleData) {

  import HRDData._

  /**
   * NaN means no percent GLOH has been set or loaded.
   */
  @volatile
  private var _percentGLOH: Double = Double.NaN

  @volatile
  private lazy val _lstData = new LSTData(dnaSampleData)

  @volatile
  private lazy val _lohData = new LOHData(dnaSampleData)

  @volatile
  private lazy val _taiData = new TAIData(dnaSampleData)

  def percentGLOH: Double = _percentGLOH

  def lstData: LSTData = _lstData

  def lohData: LOHData = _lohData

  def taiData: TAIData = _taiData

  def percentGLOH_=(percentGLOH: Double): Unit =
    _percentGLOH = percentGLOH

  def savePercentGLOH(score: Double): Unit =
    dnaSampleData.saveDataAt(PERCENT_GLOH_PATH, IData(score))

  /**
   * An empty map changes nothing. Otherwise a missing lst_data, loh_data or tai_data key defaults
   * to an empty map, so all three sub-objects get created and populated; map key and value types
   * go unchecked, and non-map values are skipped.
   */
  private[core] def populate(hrdDataMap: Map[String, Any]): Unit =
    if (hrdDataMap.nonEmpty) {
      hrdDataMap.getOrElse(LST_DATA, Map.empty) match {
        case m: Map[String, Any] @unchecked =>
          _lstData.populate(m)
        case _ =>
      }
      hrdDataMap.getOrElse(LOH_DATA, Map.empty) match {
        case m: Map[String, Any] @unchecked =>
          _lohData.populate(m)
        case _ =>
      }
      hrdDataMap.getOrElse(TAI_DATA, Map.empty) match {
        case m: Map[String, Any] @unchecked =>
          _taiData.populate(m)
        case _ =>
      }
      // A missing percent_gloh resets the value to NaN; a stored value that is not a Double, such
      // as an Int, makes the cast throw.
      percentGLOH = hrdDataMap.get(PERCENT_GLOH).fold(Double.NaN)(v => v.asInstanceOf[Double])
    }

}

object HRDData {
  val HRD_DATA: String           = "hrd_data"
  val MERGED_CALLS: String       = "merged_calls"
  val BREAKPOINTS: String        = "breakpoints"
  val SCORE: String              = "score"
  val PERCENT_GLOH: String       = "percent_gloh"
  val PARAMS: String             = "params"
  val MIN_SIZE_PARAM: String     = "min_size_param"
  val MIN_SEGMENT_SIZE_PARAM     = "min_segment_size_param"
  val MAX_GAP_SIZE_PARAM: String = "max_gap_param"

  val PERCENT_GLOH_PATH = LPath(HRD_DATA, PERCENT_GLOH)

  val LST_DATA = "lst_data"
  val LOH_DATA = "loh_data"
  val TAI_DATA = "tai_data"

}
