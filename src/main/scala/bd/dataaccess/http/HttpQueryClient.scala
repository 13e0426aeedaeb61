package bd.dataaccess.http

import bd.collections.tbl.Tbl
import bd.dbentities.core.IData
import bd.dbentities.query.QueryClient
import bd.dbentities.query.QueryClient._
import bd.dbentities.query.SimilarCaseSvResult.{SimilarCaseSvDeMapData, SimilarCaseSvGdMapData}
import bd.dbentities.query.sv.GdSvDirection

/**
 * The server's sample queries over HTTP. Each call POSTs its arguments as the JSON text of an IData
 * map to one `query/...` endpoint and reads the IData JSON answer:
 *  - `query/execute` {query, sampleTypeToBuild} -> {sample name: its creation end time in ms (a Double), the
 *    sort value}
 *  - `query/similarCases` {callType, chrom, start, end, limit?, sortKey},
 *    `query/similarSeqvarCases` (the same plus ref, alt),
 *    `query/similarSvCasesDelDup` and `query/similarSvCasesInsIvd` {callType, svLen, limit?, sortKey},
 *    `query/similarSvCasesGd` {callType, direction1, direction2, limit?, sortKey}
 *    -> {sample name: {rankOrder, sampleType, factors, processedTimestamp, eventData (a table)}}
 *  - `query/matchedCounts` {querySample, chrom} -> {event type: table (start, end, count)}
 *  - `query/matchedSvCounts` {querySample, chrom} -> {SV event id: count}
 * `limit` is left out when there is no limit; the sort key and directions travel as their names.
 */
class HttpQueryClient(client: HttpClient) extends QueryClient {
  import HttpQueryClient._

  def retrieveSampleNames(query: String): java.util.Set[String] =
    scala.collection.JavaConverters.setAsJavaSet(execute(query, Map.empty[String, String]).keySet)

  def execute(query: String, sampleTypeToBuild: Map[String, String]): Map[String, Any] =
    call("query/execute", Map("query" -> query, "sampleTypeToBuild" -> sampleTypeToBuild))
      .map { case (name, v) => name -> (java.lang.Double.valueOf(v.asInstanceOf[Number].doubleValue): Any) }

  def execute(query: String, sampleTypeToBuild: Map[String, String], sortCriteria: SampleSortCriteria): Map[String, Any] =
    execute(query, sampleTypeToBuild)

  def retrieveSamplesWithSimilarCaseData(callType: String, chrom: String, start: Int, end: Int,
                                         similarityParams: SimilarityParams, limitResults: Option[Int],
                                         sortKey: SortKey.Value): Map[String, SimilarCaseData] =
    similarCases("query/similarCases", Map("callType" -> callType, "chrom" -> chrom, "start" -> start, "end" -> end),
      limitResults, sortKey)

  def retrieveSeqvarSamplesWithSimilarCaseData(callType: String, chrom: String, start: Int, end: Int,
                                               ref: String, alt: String, similarityParams: SimilarityParams,
                                               limitResults: Option[Int], sortKey: SortKey.Value): Map[String, SimilarCaseData] =
    similarCases("query/similarSeqvarCases", Map("callType" -> callType, "chrom" -> chrom, "start" -> start, "end" -> end,
      "ref" -> ref, "alt" -> alt), limitResults, sortKey)

  def retrieveSvSamplesWithSimilarCaseDataDelDup(callType: String, baseParams: BaseSvParams, region: SvRegionParams,
                                                 svLen: Int, svParams: SvDelDupParams, limitResults: Option[Int],
                                                 sortKey: SortKey.Value): SimilarCaseSvDeMapData =
    similarCases("query/similarSvCasesDelDup", Map("callType" -> callType, "svLen" -> svLen), limitResults, sortKey)

  def retrieveSvSamplesWithSimilarCaseDataInsIvd(callType: String, baseParams: BaseSvParams, region: SvRegionParams,
                                                 svLen: Int, svParams: SvInsIvdParams, limitResults: Option[Int],
                                                 sortKey: SortKey.Value): SimilarCaseSvDeMapData =
    similarCases("query/similarSvCasesInsIvd", Map("callType" -> callType, "svLen" -> svLen), limitResults, sortKey)

  def retrieveSvSamplesWithSimilarCaseData(callType: String, baseSvParams: BaseSvParams,
                                           region1: SvRegionParams, direction1: GdSvDirection,
                                           region2: SvRegionParams, direction2: GdSvDirection,
                                           svGdParams: SvGdParams, limitResults: Option[Int],
                                           sortKey: SortKey.Value): SimilarCaseSvGdMapData =
    similarCases("query/similarSvCasesGd", Map("callType" -> callType, "direction1" -> String.valueOf(direction1),
      "direction2" -> String.valueOf(direction2)), limitResults, sortKey)

  def retrieveNumberOfMatchedSamples(querySample: String, chrom: String, similarityParams: SimilarityParams): Map[String, Tbl] =
    call("query/matchedCounts", Map("querySample" -> querySample, "chrom" -> chrom))
      .map { case (eventType, tbl) => eventType -> tbl.asInstanceOf[Tbl] }

  def retrieveNumberOfMatchedSvSamples(querySample: String, chrom: String, baseParams: BaseSvParams,
                                       svDelDupParams: SvDelDupParams, svInsIvdParams: SvInsIvdParams,
                                       svGdParams: SvGdParams): Map[String, Int] =
    call("query/matchedSvCounts", Map("querySample" -> querySample, "chrom" -> chrom))
      .map { case (id, count) => id -> count.asInstanceOf[Number].intValue }

  private def similarCases(endpoint: String, args: Map[String, Any], limitResults: Option[Int],
                           sortKey: SortKey.Value): Map[String, SimilarCaseData] =
    call(endpoint, args ++ limitResults.map("limit" -> _) + ("sortKey" -> sortKey.toString))
      .map { case (name, v) => name -> toSimilarCaseData(v.asInstanceOf[Map[String, Any]]) }

  /** POSTs `args` to `endpoint` and answers the answer's map (empty for an empty answer). */
  private def call(endpoint: String, args: Map[String, Any]): Map[String, Any] =
    IData.parse(client.post(endpoint, IData(args).toString)).natural match {
      case m: Map[String, Any] @unchecked => m
      case _ => Map.empty
    }
}

object HttpQueryClient {
  private def toSimilarCaseData(m: Map[String, Any]): SimilarCaseData =
    SimilarCaseData(
      m("rankOrder").asInstanceOf[Number].intValue,
      m("sampleType").asInstanceOf[String],
      m.get("factors") match { case Some(f: Map[String, Any] @unchecked) => f; case _ => Map.empty },
      m("processedTimestamp").asInstanceOf[Number].longValue,
      m("eventData").asInstanceOf[Tbl])
}
