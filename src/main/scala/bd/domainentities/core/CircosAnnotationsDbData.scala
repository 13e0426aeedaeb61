/*
 * Converts Circos annotation lists between typed entries and IData, reading a stored sequence of
 * key/value entries and writing them back under the same two keys.
 */
package bd.domainentities.core

import bd.dbentities.core.IData

case class CircosAnnotationsDbData(annotations: Seq[CircosAnnotEntry])

case class CircosAnnotEntry(chromRegion: String, text: String)

object CircosAnnotationsDbData {
  val CIRCOS_ANNOTATIONS_KEY = "circos_annotations"

  /**
   * Any stored value that is not a Seq yields no annotations rather than an error.
   */
  def apply(data: IData): CircosAnnotationsDbData = CircosAnnotationsDbData(data.get() match {
    case Some(seq: Seq[Any]) => CircosAnnotEntry.fromSeq(seq)
    case _                   => Seq.empty
  })

  def toIData(obj: CircosAnnotationsDbData): IData = IData(obj.annotations map {CircosAnnotEntry.toIData(_)})
}

object CircosAnnotEntry {
  private val CHROM_REGION = "chromRegion"
  private val TEXT = "text"

  def apply(data: IData): CircosAnnotEntry = {
    // An absent key throws with that key's name, so one incomplete entry fails the whole list read
    // through fromSeq.
    val chrRegion                = data.getString(CHROM_REGION).getOrElse(throw new MissingCircosAnnotationException(CHROM_REGION))
    val text                     = data.getString(TEXT).getOrElse(throw new MissingCircosAnnotationException(TEXT))
    new CircosAnnotEntry(chrRegion, text)
  }

  def fromSeq(data: Seq[Any]): Seq[CircosAnnotEntry] = data map { value =>
    apply(IData(value))
  }

  /**
   * Uses the same keys apply reads, so written entries read back unchanged.
   */
  def toIData(obj: CircosAnnotEntry): IData =
    IData(
      Map(
        CHROM_REGION -> obj.chromRegion,
        TEXT         -> obj.text
      ))

  def toIData(obj: Seq[CircosAnnotEntry]): IData = IData(obj map {toIData(_)})

  private class MissingCircosAnnotationException(key: String) extends IllegalStateException(s"Circos annotation data missing value $key")
}
