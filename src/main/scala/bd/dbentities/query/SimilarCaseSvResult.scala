package bd.dbentities.query

import bd.dbentities.query.QueryClient.SimilarCaseData

/** Answers of the SV similar-case searches: sample name to its data. */
object SimilarCaseSvResult {
  type SimilarCaseSvDeMapData = Map[String, SimilarCaseData]
  type SimilarCaseSvGdMapData = Map[String, SimilarCaseData]
}
