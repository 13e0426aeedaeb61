package legacy.bd.cgh.model

/** The canonical transcripts of each gene symbol. */
trait CanonicalGeneTranscriptData {
  def lookup(geneSymbol: String): java.util.List[String]

  def lookupScala(geneSymbol: String): Seq[String]
}
