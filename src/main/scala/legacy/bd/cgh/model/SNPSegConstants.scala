package legacy.bd.cgh.model

/** Codes of allele-specific (SNP segment) calls. */
object SNPSegConstants {
  private val AOH = 1
  private val ALLELIC_IMBALANCE = 2

  /** "AOH" for 1, "Allelic Imbalance" for 2, and the code itself as text for any other code. */
  def getAlleleCallValueName(code: Int): String = code match {
    case AOH => "AOH"
    case ALLELIC_IMBALANCE => "Allelic Imbalance"
    case other => other.toString
  }
}
