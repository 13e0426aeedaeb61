package bd.dbentities.query

import bd.collections.tbl.Tbl
import bd.dbentities.query.QueryClient._
import bd.dbentities.query.SimilarCaseSvResult.{SimilarCaseSvDeMapData, SimilarCaseSvGdMapData}
import bd.dbentities.query.sv.GdSvDirection

/**
 * Sample queries answered by the server, over the samples of the user's projects and of the system
 * project.
 *
 * Query language: terms separated by spaces. A term is required with a leading `+`, excluded with
 * `-`, optional otherwise (when no term is required, at least one optional term must hold). Quoted
 * parts escape `"` as `\"`. Terms:
 *  - `dna_attribute:"name"="value"` (the DNA attribute has that value; the name may be unquoted),
 *  - `factor:"name"` (the factor is set) or `factor:"name"="value"`,
 *  - `sample_attribute:"name"` (the sample attribute is set; the name may be unquoted),
 *  - `sample_term:"a:b:c"` (the path a/b/c exists under the sample),
 *  - `sample_term_value:"a:b:c"="value"` (the value at that path),
 *  - `"text"`: the sample name, where `*` stands for any rest; `""` and the empty query match every sample.
 */
trait QueryClient {

  /** Names of the samples matching `query`. */
  def retrieveSampleNames(query: String): java.util.Set[String]

  /**
   * The samples matching `query`, keyed by name. `sampleTypeToBuild` keeps only samples of those
   * sample types, and of the given build unless it is ""; an empty map keeps every sample.
   */
  def execute(query: String, sampleTypeToBuild: Map[String, String]): Map[String, Any]

  /** As `execute`; each value is the sample's sort value, a `java.lang.Double`, smaller first. */
  def execute(query: String, sampleTypeToBuild: Map[String, String], sortCriteria: SampleSortCriteria): Map[String, Any]

  def retrieveSamplesWithSimilarCaseData(callType: String, chrom: String, start: Int, end: Int,
                                         similarityParams: SimilarityParams, limitResults: Option[Int],
                                         sortKey: SortKey.Value): Map[String, SimilarCaseData]

  def retrieveSeqvarSamplesWithSimilarCaseData(callType: String, chrom: String, start: Int, end: Int,
                                               ref: String, alt: String, similarityParams: SimilarityParams,
                                               limitResults: Option[Int], sortKey: SortKey.Value): Map[String, SimilarCaseData]

  def retrieveSvSamplesWithSimilarCaseDataDelDup(callType: String, baseParams: BaseSvParams, region: SvRegionParams,
                                                 svLen: Int, svParams: SvDelDupParams, limitResults: Option[Int],
                                                 sortKey: SortKey.Value): SimilarCaseSvDeMapData

  def retrieveSvSamplesWithSimilarCaseDataInsIvd(callType: String, baseParams: BaseSvParams, region: SvRegionParams,
                                                 svLen: Int, svParams: SvInsIvdParams, limitResults: Option[Int],
                                                 sortKey: SortKey.Value): SimilarCaseSvDeMapData

  def retrieveSvSamplesWithSimilarCaseData(callType: String, baseSvParams: BaseSvParams,
                                           region1: SvRegionParams, direction1: GdSvDirection,
                                           region2: SvRegionParams, direction2: GdSvDirection,
                                           svGdParams: SvGdParams, limitResults: Option[Int],
                                           sortKey: SortKey.Value): SimilarCaseSvGdMapData

  /**
   * Per event type, each event of `querySample` on `chrom` with the number of other samples
   * holding a matching event: rows (start Int, end Int, count Int).
   */
  def retrieveNumberOfMatchedSamples(querySample: String, chrom: String, similarityParams: SimilarityParams): Map[String, Tbl]

  /** Each SV event id (a UUID string) of `querySample` with the number of matching other samples. */
  def retrieveNumberOfMatchedSvSamples(querySample: String, chrom: String, baseParams: BaseSvParams,
                                       svDelDupParams: SvDelDupParams, svInsIvdParams: SvInsIvdParams,
                                       svGdParams: SvGdParams): Map[String, Int]
}

object QueryClient {
  /** Term prefixes of the query language (see [[QueryClient]]). */
  val REQUIRED_DNA_ATTRIBUTE = "+dna_attribute:"
  val DNA_ATTRIBUTE = "dna_attribute:"
  val REQUIRED_SAMPLE_ATTRIBUTE = "+sample_attribute:"
  val REQUIRED_FACTOR_ATTRIBUTE = "+factor:"
  val SAMPLE_TERM = "sample_term:"
  val SAMPLE_TERM_VALUE = "sample_term_value:"

  /**
   * One sample of a similar-case answer: its rank (0 first), sample type, factors, processing end
   * time (ms since the epoch) and its matching events, rows (start Int, end Int, classification
   * String, notes String, call Int).
   */
  case class SimilarCaseData(rankOrder: Int, sampleType: String, factors: Map[String, Any],
                             processedTimestamp: Long, eventData: Tbl)

  /** How similar cases are ranked: by similarity (largest overlap first) or by sample name. */
  object SortKey extends Enumeration {
    val SIMILARITY, NAME = Value
  }

  class SimilarityParams
  class BaseSvParams
  class SvRegionParams
  class SvDelDupParams
  class SvInsIvdParams
  class SvGdParams

  /** Asks `execute` for sort values: each sample's creation end time. */
  class SampleSortCriteria
}
