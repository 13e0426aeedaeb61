package bd.dbentities.io.iae.gson

/** One element of a Nirvana `"positions"` array, as loaded by gson (fields named as in the JSON). */
class IAEPosition {
  private var chromosome: String = null
  private var position: Int = 0
  private var refAllele: String = null
  private var altAlleles: Array[String] = null
  private var variants: java.util.List[IAEVariant] = null

  def getChromosome: String = chromosome
  def getPosition: Int = position
  def getRefAllele: String = refAllele
  def getAltAlleles: Array[String] = altAlleles

  /** The position's variants; empty when the JSON has none or they were not loaded. */
  def getVariants: java.util.List[IAEVariant] =
    if (variants == null) java.util.Collections.emptyList[IAEVariant]() else variants
}
