package legacy.bd.cgh

/** A chromosome region carrying a value. Built by [[ValuedRegions.create]]. */
class ValuedRegion[T] private[cgh] (region: ChromosomeRegion, value: T) {

  def getRegion(): ChromosomeRegion = region

  def getValue(): T = value

  def start(): Double = region.start()

  def end(): Double = region.end()

  def midpoint(): Double = (region.start() + region.end()) / 2

  override def toString: String = region.serialize() + "=" + value
}
