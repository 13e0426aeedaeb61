package bd.dbentities.core

/** Usage reporting of the server. */
trait UsageAPI

object UsageAPI {
  /** Top-level key under the system data for usage settings. */
  val USAGE = "usage"

  // Sample-class names
  val NGS_ARRAY = "NGS + Array"
  val ARRAY_ONLY = "Array Only"
  val GXA_CYTO = "GxA Cyto"
  val LOW_RES_WGS = "Low-Res WGS"
  val METH_CH = "Methylation CN"
  val OGM = "OGM"
  val OGM_ONLY = "OGM Only"
}
