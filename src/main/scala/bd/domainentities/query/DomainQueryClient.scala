/*
 * Builds text query strings for sample searches and runs them through a wrapped QueryClient,
 * returning sample-name sets or result objects. The companion object holds pure helpers that turn
 * attribute maps, include/exclude selection pairs and paths into query terms, quoting every user
 * value with escaped double quotes. The class delegates similar-case lookups to QueryClient after
 * turning a nullable boxed limit into an Option, and composes terms into one space-joined query
 * for the name lookups. retrieveSamples runs a base query built from user selections, narrows it
 * by intersecting further queries, and sorts by the base query's per-sample values.
 */
package bd.domainentities.query

import java.util.UUID
import java.util.regex.Matcher
import java.util.regex.Pattern

import scala.collection.JavaConversions._
import scala.collection.{SortedSet, mutable}

import bd.dbentities.DomainConstants._
import bd.dbentities.core.LPath
import bd.dbentities.query.QueryClient
import bd.dbentities.query.QueryClient._
import bd.dbentities.query.SimilarCaseSvResult.{SimilarCaseSvDeMapData, SimilarCaseSvGdMapData}
import bd.dbentities.query.sv.GdSvDirection
import bd.domainentities.core.{DNASampleData, Sample, SeqVarData}

object DomainQueryClient {

    /**
     * Three summary paths under the DNA data path; retrieveSampleHavingClassification appends the
     * classification to each, giving one query term per path.
     */
    private val SAMPLE_CLASSIFICATION_SUMMARY_PATHS =
        Seq(LPath(DNASampleData.DNA_DATA_PATH, DNASampleData.CN_CLASSIFICATION_SUMMARY),
            LPath(DNASampleData.DNA_DATA_PATH, DNASampleData.SNP_CLASSIFICATION_SUMMARY),
            LPath(DNASampleData.DNA_DATA_PATH, SEQVAR_KEY, SeqVarData.CLASSIFICATION_SUMMARY))
    private val SAMPLE_GUIDELINE = Seq(LPath(Sample.GUIDELINE_VARIANTS))
    /**
     * Colon-joined, the same separator retrieveSampleHavingPath uses to flatten LPath entries.
     */
    private val PATH_TO_SEQVAR_DT = DNADATA + ":" + SEQVAR_KEY + ":" + SeqVarData.SEQVAR_DECISION_TREE_NAME

    /**
     * Each entry k -> v becomes REQUIRED_DNA_ATTRIBUTE + "k"="v", with both sides quoted; an empty
     * map yields an empty sequence.
     */
    def dnaAttributeQuerySeq(dnaAttributes: mutable.Map[String, String]): Seq[String] = {
        dnaAttributes.map { case(k, v) =>
            QueryClient.REQUIRED_DNA_ATTRIBUTE + quotedWithEscapes(k) + "=" + quotedWithEscapes(v) }.toIndexedSeq
    }

    /**
     * Each tuple is (included values, excluded values). Included values of a pair are appended
     * only when its excluded set is non-empty; with an empty second set the pair adds nothing.
     */
    def getQueryString(query: String, workflowStages: (Set[String], Set[String]),
                            processingTypes: (Set[String], Set[String]),
                            excludeSamplesWithoutProcessingType: Boolean,
                            status: (Set[String], Set[String])): String = {
        val buf = new StringBuilder
        buf.append(query)
        if (excludeSamplesWithoutProcessingType)
            // Appended directly after query with no separating space; retrieveSamples passes an
            // empty query, so there it opens the string.
            buf.append("+sample_term:\"DNAData:attributes:Processing Setting\"")
        if (!processingTypes._2.isEmpty) {
            buf.append(" " + processingTypes._1.map(convertToDNAAttributeQueryString(false, DNASampleData.PROCESSING_SETTING, _)).mkString(" "))
            buf.append(" " + processingTypes._2.map(convertToDNAAttributeQueryString(true, DNASampleData.PROCESSING_SETTING, _)).mkString(" "))
        }
        if (!status._2.isEmpty) {
            buf.append(" " + status._1.map(convertToDNAAttributeQueryString(false, DNASampleData.STATUS, _)).mkString(" "))
            buf.append(" " + status._2.map(convertToDNAAttributeQueryString(true, DNASampleData.STATUS, _)).mkString(" "))
        }
        if (!workflowStages._2.isEmpty)
            buf.append(" " + generateWorkflowStageQueryString(workflowStages))
        buf.toString
    }

    /**
     * Null means no limit and becomes None; any other value becomes Some of its int.
     */
    private def boxedIntToOption(nullableLimit: java.lang.Integer): Option[Int] =
        Option(nullableLimit).map((lim: java.lang.Integer) => lim.intValue)

    /**
     * Builds DNA_ATTRIBUTE + "name"="value"; exclude only adds a leading "-".
     */
    private def convertToDNAAttributeQueryString(exclude: Boolean, attributeName: String, attributeValue: String) = {
        val result = QueryClient.DNA_ATTRIBUTE + quotedWithEscapes(attributeName) + "=" + quotedWithEscapes(attributeValue)
        if (exclude) "-" + result else result
    }

    /**
     * Only the value is quoted and escaped; the attribute name is inserted as given.
     */
    private def convertToRequiredDNAAttributeQueryString(attributeName: String, attributeValue: String): String =
        QueryClient.REQUIRED_DNA_ATTRIBUTE + attributeName + "=" + quotedWithEscapes(attributeValue)

    /**
     * Three cases. Include exactly {LOCKED}: only the required LOCKED_BY sample term. Exactly one
     * non-locked stage (case-insensitive): a required WF_STAGE term for it, plus LOCKED_BY if
     * LOCKED is included, ignoring excludes. Otherwise: plain terms for each non-locked included
     * stage, "-" terms for each non-locked excluded stage, and LOCKED_BY only when LOCKED is
     * included and excludes exist. Example: include {LOCKED, "A"} gives the required WF_STAGE "A"
     * term, a space, then the LOCKED_BY term.
     */
    private def generateWorkflowStageQueryString(workflowStages: (Set[String], Set[String])): String = {
        val include = workflowStages._1.toSeq
        val exclude = workflowStages._2.toSeq
        // Uses exact contains, while the other branches compare LOCKED case-insensitively; an
        // empty include set falls through to the last branch.
        if (include.size == 1 && include.contains(Sample.LOCKED))
            QueryClient.REQUIRED_SAMPLE_ATTRIBUTE + Sample.LOCKED_BY
        else if (include.filterNot(_.equalsIgnoreCase(Sample.LOCKED)).size == 1)
            include.filterNot(_.equalsIgnoreCase(Sample.LOCKED)).map(convertToRequiredDNAAttributeQueryString(DNASampleData.WF_STAGE, _)).mkString + " " +
                (if (include.contains(Sample.LOCKED)) QueryClient.REQUIRED_SAMPLE_ATTRIBUTE + Sample.LOCKED_BY else "")
        else
            include.filterNot(_.equalsIgnoreCase(Sample.LOCKED)).map(convertToDNAAttributeQueryString(false, DNASampleData.WF_STAGE, _)).mkString(" ") + " " +
                exclude.filterNot(_.equalsIgnoreCase(Sample.LOCKED)).map(convertToDNAAttributeQueryString(true, DNASampleData.WF_STAGE, _)).mkString(" ") + " " +
                (if (include.contains(Sample.LOCKED) && !exclude.isEmpty) QueryClient.REQUIRED_SAMPLE_ATTRIBUTE + Sample.LOCKED_BY else "")
    }

    /**
     * LITERAL makes the pattern match a plain double quote without regex interpretation.
     */
    val doubleQuotePattern = Pattern.compile("\"", Pattern.LITERAL);
    /**
     * quoteReplacement keeps the backslash literal in replaceAll, so each quote becomes
     * backslash-quote.
     */
    val escapedDoubleQuote = Matcher.quoteReplacement("\\\"");

    /**
     * Example: a"b becomes "a\"b", surrounding quotes included.
     */
    def quotedWithEscapes(s: String): String = {
        val escaped = doubleQuotePattern.matcher(s).replaceAll(escapedDoubleQuote)
        "\"" + escaped + "\""
    }

}

/**
 * Stateless apart from the wrapped client; every query passes through it.
 */
class DomainQueryClient(queryClient: QueryClient) {

    import DomainQueryClient._

    /**
     * Converts the limit, delegates, and wraps the raw result in SamplesWithSimilarCaseData.
     */
    def retrieveSamplesWithSimilarCaseData(callType: String, chrom: String, start: Int, end: Int,
                                           similarityParams: SimilarityParams,
                                           limitResults: java.lang.Integer,
                                           sortKey: SortKey.Value): SamplesWithSimilarCaseData = {
        val limitResultsOption: Option[Int] = boxedIntToOption(limitResults)
        val result =
            queryClient.retrieveSamplesWithSimilarCaseData(callType, chrom, start, end, similarityParams, limitResultsOption, sortKey)
        new SamplesWithSimilarCaseData(result)
    }

    def retrieveSeqvarSamplesWithSimilarCaseData(callType: String, chrom: String, start: Int, end: Int, ref: String, alt: String,
                                                 similarityParams: SimilarityParams,
                                                 limitResults: java.lang.Integer,
                                                 sortKey: SortKey.Value): SamplesWithSimilarCaseData = {
        val limitResultsOption: Option[Int] = boxedIntToOption(limitResults)
        val result =
            queryClient.retrieveSeqvarSamplesWithSimilarCaseData(callType, chrom, start, end, ref, alt, similarityParams, limitResultsOption, sortKey)
        new SamplesWithSimilarCaseData(result)
    }

    /**
     * Unlike the point-variant lookups, the structural-variant lookups return the client's result
     * as is, unwrapped.
     */
    def retrieveSvSamplesWithSimilarCaseDataDelDup(callType: String, baseParams: BaseSvParams, region: SvRegionParams,
                                                   svLen: Int, svParams: SvDelDupParams,
                                                   limitResults: java.lang.Integer,
                                                   sortKey: SortKey.Value):
    SimilarCaseSvDeMapData = {
        val limitResultsOption: Option[Int] = boxedIntToOption(limitResults)
        queryClient.retrieveSvSamplesWithSimilarCaseDataDelDup(callType, baseParams, region, svLen, svParams, limitResultsOption, sortKey)
    }

    def retrieveSvSamplesWithSimilarCaseDataInsIvd(callType: String, baseParams: BaseSvParams, region: SvRegionParams,
                                                   svLen: Int, svParams: SvInsIvdParams,
                                                   limitResults: java.lang.Integer,
                                                   sortKey: SortKey.Value):
    SimilarCaseSvDeMapData = {
        val limitResultsOption: Option[Int] = boxedIntToOption(limitResults)
        queryClient.retrieveSvSamplesWithSimilarCaseDataInsIvd(callType, baseParams, region, svLen, svParams, limitResultsOption, sortKey)
    }

    def retrieveSvSamplesWithSimilarCaseData(callType: String, baseSvParams: BaseSvParams,
                                             region1: SvRegionParams, direction1: GdSvDirection, region2: SvRegionParams, direction2: GdSvDirection,
                                             svGdParams: SvGdParams, limitResults: java.lang.Integer, sortKey: SortKey.Value):
    SimilarCaseSvGdMapData = {
        val limitResultsOption: Option[Int] = boxedIntToOption(limitResults)
        queryClient.retrieveSvSamplesWithSimilarCaseData(callType, baseSvParams, region1, direction1, region2, direction2, svGdParams, limitResultsOption, sortKey)
    }

    def retrieveNumberOfMatchedSamples(querySample: String, chrom: String, similarityParams: SimilarityParams): NumberOfMatchedSamples = {
        val result = queryClient.retrieveNumberOfMatchedSamples(querySample, chrom, similarityParams)
        new NumberOfMatchedSamples(result)
    }

    def retrieveNumberOfMatchedSvSamples(querySample: String, chrom: String, baseParams: BaseSvParams,
                                         svDelDupParams: SvDelDupParams, svInsIvdParams: SvInsIvdParams, svGdParams: SvGdParams): java.util.Map[UUID, java.lang.Integer] = {
        // Keys are parsed with UUID.fromString, which throws IllegalArgumentException on a
        // malformed key; counts are boxed for Java callers.
        val sMap: collection.Map[UUID, Integer] = queryClient.retrieveNumberOfMatchedSvSamples(querySample, chrom,
            baseParams, svDelDupParams, svInsIvdParams, svGdParams).map { entry =>
            (UUID.fromString(entry._1), new Integer(entry._2))
        }

        // Returns a Java Map view for Java callers.
        mapAsJavaMap(sMap)
    }

    /**
     * Joins a DNA-attribute term on the array decision tree name with a SAMPLE_TERM_VALUE term on
     * the seqvar decision tree path, and restricts to one sample type given with an empty build
     * value.
     */
    def retrieveSamplesUsingDecisionTree(decisionTreeName: String, sampleTypeName: String): Set[String] = {
        val queryStr = convertToDNAAttributeQueryString(false, DNASampleData.ARRAY_DECISION_TREE_NAME, decisionTreeName) + " " +
            queryStrForSamplesUsingSeqVarDecisionTree(decisionTreeName)
        queryClient.execute(queryStr, Map(sampleTypeName -> "")).keySet
    }

    private def queryStrForSamplesUsingSeqVarDecisionTree(decisionTreeName: String): String = {
        SAMPLE_TERM_VALUE + quotedWithEscapes(PATH_TO_SEQVAR_DT) + "=" + quotedWithEscapes(decisionTreeName)
    }

    /**
     * Terms are joined by single spaces; None sends an empty sample-type map, Some(s) sends s with
     * an empty build value.
     */
    def retrieveSampleNames(queryStrings: Iterable[String], sampleTypeName: Option[String]): Set[String] = {
        val queryStr = queryStrings.mkString(" ")
        val sampleBuildType: Map[String, String] = sampleTypeName match {
            case None => Map()
            case Some(s) => Map(s -> "")
        }
        queryClient.execute(queryStr, sampleBuildType).keySet
    }

    def retrieveSamplesMatchingAllDNAAttributeValues(attributeValues: mutable.Map[String, String], sampleTypeName: Option[String]): Set[String] =
        retrieveSampleNames(dnaAttributeQuerySeq(attributeValues), sampleTypeName)

    /** Match samples to all specified sample factors and simple dna attribute values.  NB: does not query seqvar data. */
    def retrieveMatchedSampleNames(sampleFactors: mutable.Map[String, String] = mutable.Map.empty,
                                   dnaAttributes: mutable.Map[String, String] = mutable.Map.empty,
                                   sampleAttributes: mutable.Set[String] = mutable.Set.empty,
                                   sampleTypeName: Option[String] = None): Set[String] = {
        // Required factor k=v terms, then required DNA attribute terms, then required presence
        // terms for sample attributes; with all defaults the query string is empty.
        val queryStrings =
            sampleFactors.map {
                case (k, v) => REQUIRED_FACTOR_ATTRIBUTE + quotedWithEscapes(k) + "=" + quotedWithEscapes(v)
                }.toIndexedSeq ++ dnaAttributeQuerySeq(dnaAttributes) ++
            sampleAttributes.map { entry =>
                REQUIRED_SAMPLE_ATTRIBUTE + quotedWithEscapes(entry)
            }
        retrieveSampleNames(queryStrings, sampleTypeName)
    }

    def retrieveSamplesHavingFactors(sampleFactors: mutable.Set[String], sampleTypeName: Option[String]): Set[String] = {
        // Presence-only factor terms: only the factor name is quoted, no value.
        val queryStrings = sampleFactors.map { entry => REQUIRED_FACTOR_ATTRIBUTE + quotedWithEscapes(entry)}.toIndexedSeq
        retrieveSampleNames(queryStrings, sampleTypeName)
    }

    def queryLockedSamples(sampleTypeBuildMap: mutable.Map[String, String]): Set[String] =
        // Map() ++ copies the mutable map into the immutable Map execute takes.
        queryClient.execute(REQUIRED_SAMPLE_ATTRIBUTE + Sample.LOCKED_BY, Map() ++ sampleTypeBuildMap).keySet

    def retrieveSampleHavingClassification(classification: String, sampleType: Option[String]): Set[String] = {
        // Appends the parsed classification path to each of the three summary paths.
        val paths: Iterable[LPath] = SAMPLE_CLASSIFICATION_SUMMARY_PATHS.map(p => p ++ LPath.toLPath(classification))
        retrieveSampleHavingPath(paths, sampleType)
    }

    def retrieveSampleHavingGuidelineVars(guideline: String, sampleType: String): Set[String] = {
        val paths: Iterable[LPath] = SAMPLE_GUIDELINE.map(p => p ++ LPath.toLPath(guideline))
        retrieveSampleHavingPath(paths, Some(sampleType))
    }

    /**
     * Each path becomes SAMPLE_TERM plus its entries joined with ":" and quoted, e.g. entries [X,
     * Y] give SAMPLE_TERM + "X:Y".
     */
    def retrieveSampleHavingPath(paths: Iterable[LPath], sampleTypeName: Option[String]): Set[String] = {
        val queryStrings =
            paths.map(lpath => {
                val strpath = lpath.entries.mkString(":")
                SAMPLE_TERM + quotedWithEscapes(strpath)
            })
        retrieveSampleNames(queryStrings, sampleTypeName)
    }

    /**
     * The selection query is executed with sampleSortCriteria and its result map supplies the sort
     * values; each non-null, non-empty extra query then narrows the names by intersection, so the
     * result is never larger than the selection match.
     */
    def retrieveSamples(query: String, workflowStages: (Set[String], Set[String]),
                        processingTypes: (Set[String], Set[String]),
                        excludeSamplesWithoutProcessingType: Boolean,
                        status: (Set[String], Set[String]),
                        sampleTypeToBuild: mutable.Map[String, String],
                        attributeQueryString: String,
                        cancerTypeQueryString: String,
                        phenotypeQueryString: String,
                        sampleSortCriteria: SampleSortCriteria): Iterable[String] = {
        val userSelectionBasedQuery = getQueryString("", workflowStages, processingTypes, excludeSamplesWithoutProcessingType, status)
        val queryResult = queryClient.execute(userSelectionBasedQuery, Map() ++ sampleTypeToBuild, sampleSortCriteria)
        // Starts as the selection result's keys and only shrinks, so every remaining name is a key
        // of queryResult.
        var sampleNames: Set[String] = queryResult.keySet
        if (attributeQueryString != null && !attributeQueryString.isEmpty) {
            val attributeQueryMatchedResult: Set[String] = queryClient.execute(attributeQueryString, Map() ++ sampleTypeToBuild).keySet
            sampleNames = attributeQueryMatchedResult.intersect(sampleNames)
        }
        if (cancerTypeQueryString != null && !cancerTypeQueryString.isEmpty) {
            val cancerTypeQueryMatchedResult: Set[String] = queryClient.execute(cancerTypeQueryString, Map() ++ sampleTypeToBuild).keySet
            sampleNames = cancerTypeQueryMatchedResult.intersect(sampleNames)
        }
        if (phenotypeQueryString != null && !phenotypeQueryString.isEmpty) {
            val phenotypeQueryMatchedResult: Set[String] = queryClient.execute(phenotypeQueryString, Map() ++ sampleTypeToBuild).keySet
            sampleNames = phenotypeQueryMatchedResult.intersect(sampleNames)
        }

        val ordering: Ordering[String] = new Ordering[String] {
            override def compare(x: String, y: String): Int = {
                // Because every sorted name is a key of queryResult, the -1 default is not reached
                // here; the stored value is read as a java.lang.Double.
                val xval: java.lang.Double = queryResult.getOrElse(x, -1).asInstanceOf[java.lang.Double]
                val yval: java.lang.Double = queryResult.getOrElse(y, -1).asInstanceOf[java.lang.Double]
                val byValue = java.lang.Double.compare(xval, yval)
                // Ties on value fall back to name order. Example: a -> 2.0, b -> 1.0, c -> 1.0
                // sorts as b, c, a.
                if (byValue != 0) byValue else x.compareTo(y)
            }
        }

        // The set is ordered by each sample's value in queryResult, in ascending order of
        // java.lang.Double.compare, then by name.
        var filteredByQuery = SortedSet.empty[String](ordering)
        // The free-text query runs last and only filters; its own result values play no part in
        // the order.
        if (query != null && !query.isEmpty) {
            val queryMatchedResult: Set[String] = queryClient.execute(query, Map() ++ sampleTypeToBuild).keySet
            filteredByQuery ++= queryMatchedResult.intersect(sampleNames)
        } else {
            filteredByQuery ++= sampleNames
        }
        // Returned as an Iterable that keeps the value-then-name order.
        filteredByQuery
    }

}
