package bd.dbentities.io.iae.gson

/**
 * One element of a position's `"variants"` array, as loaded by gson (fields named as in the
 * JSON). The parent position is not in the JSON: the reader sets it with `setParent`.
 */
class IAEVariant {
  private var vid: String = null
  private var chromosome: String = null
  private var begin: Int = 0
  private var end: Int = 0
  private var refAllele: String = null
  private var altAllele: String = null
  private var variantType: String = null
  @transient private var parent: IAEPosition = null

  def getVid: String = vid
  def getChromosome: String = chromosome
  def getBegin: Int = begin
  def getEnd: Int = end
  def getRefAllele: String = refAllele
  def getAltAllele: String = altAllele
  def getVariantType: String = variantType

  def getParent: IAEPosition = parent
  def setParent(p: IAEPosition): Unit = parent = p
}
