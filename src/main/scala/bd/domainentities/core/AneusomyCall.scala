/*
 * Holds one aneusomy call with its median probe value, estimated copy number and confidence.
 * Converts it to and from an IData record keyed by fixed field names.
 */
package bd.domainentities.core

import bd.dbentities.core.IData

class AneusomyCall(
  val aneusomy: Int,
  val medianProbeVal: Double,
  val estimateCopyNum: Double,
  var confidence: Double = Double.NaN)

object AneusomyCall {
  private val MEDIAN_PROBE_VAL = "medianProbeVal"
  private val ESTIMATE_COPY_NUM = "estCopyNum"
  private val CONFIDENCE = "confidence"
  private val ANEUSOMY_CALL = "aneusomy"
  /**
   * Int.MinValue serves as the marker for an aneusomy value with no defined call.
   */
  val UNDEFINED_CALL = Int.MinValue
  
  /**
   * All four keys are required, confidence included, even though the constructor defaults it to
   * NaN. A missing key throws MissingAneusomyDataException naming that key.
   */
  def apply(data: IData): AneusomyCall = {
    val aneusomy: Int = data.getInt(ANEUSOMY_CALL).getOrElse(throw new MissingAneusomyDataException(ANEUSOMY_CALL))
    val mpv = data.getDouble(MEDIAN_PROBE_VAL).getOrElse(throw new MissingAneusomyDataException(MEDIAN_PROBE_VAL))
    val cn = data.getDouble(ESTIMATE_COPY_NUM).getOrElse(throw new MissingAneusomyDataException(ESTIMATE_COPY_NUM))
    val confidence = data.getDouble(CONFIDENCE).getOrElse(throw new MissingAneusomyDataException(CONFIDENCE))
    new AneusomyCall(aneusomy, mpv, cn, confidence)
  }

  /**
   * Writes exactly the four keys apply reads, so the resulting record can be passed back to apply.
   */
  def toIData(obj: AneusomyCall): IData = {
    IData(Map(ANEUSOMY_CALL -> obj.aneusomy,
      MEDIAN_PROBE_VAL -> obj.medianProbeVal,
      ESTIMATE_COPY_NUM -> obj.estimateCopyNum,
      CONFIDENCE -> obj.confidence))
  }

  private class MissingAneusomyDataException(key: String) extends IllegalStateException("Aneusomy data missing value " + key)

}
