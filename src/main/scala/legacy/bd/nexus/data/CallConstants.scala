package legacy.bd.nexus.data

/** Codes of copy-number calls: positive codes are gains, negative codes are losses. */
object CallConstants {
  private val GAIN = 1
  private val AMPLIFICATION = 2
  private val LOSS = -1
  private val HOMOZYGOUS_LOSS = -2

  /**
   * "Gain" for 1, "Amplification" for 2, "Loss" for -1, "Homozygous Loss" for -2, and the code
   * itself as text for any other code.
   */
  def getCallValueName(code: Int): String = code match {
    case GAIN => "Gain"
    case AMPLIFICATION => "Amplification"
    case LOSS => "Loss"
    case HOMOZYGOUS_LOSS => "Homozygous Loss"
    case other => other.toString
  }
}
