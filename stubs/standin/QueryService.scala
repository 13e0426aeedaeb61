/*
 * Part of the server STAND-IN (see StubServer): its sample queries, for the tests and the example only.
 * It evaluates the QueryClient query language, and answers similar-case and matched-count questions
 * plainly from the stored calls, over the samples of the logged-in user's projects
 * (users/<user>/project/<p>/sample/<s>) and of the system projects (system/project/<p>/sample/<s>).
 * Staged copies are not searched. When two projects hold samples of the same name, the first one
 * found (the user's projects before the system's, each in name order) answers for that name.
 *
 * Endpoints (request and answer are IData JSON maps; see HttpQueryClient):
 *  - query/execute: the matching samples, each with its creation end time (ms) as a Double.
 *  - query/similarCases: the samples holding a call named `callType` (a CN call name such as "Gain"
 *    or a SNP call name such as "AOH") on `chrom` overlapping [start, end]; their eventData rows are
 *    those calls (start, end, classification and notes stored at the same start and end, call code).
 *  - query/similarSeqvarCases: the samples with a seqvar notes row on `chrom` overlapping [start, end]
 *    (the rows, with their classification and notes; call 0).
 *  - query/similarSvCasesDelDup, query/similarSvCasesInsIvd, query/similarSvCasesGd: the samples
 *    holding SV data, ranked by name (no eventData rows).
 *    Similar cases are ranked by sortKey: SIMILARITY (largest total overlap first, then name) or NAME,
 *    and cut to `limit` when given.
 *  - query/matchedCounts: per call name, each call of `querySample` on `chrom` with the number of other
 *    samples holding an overlapping call of that name.
 *  - query/matchedSvCounts: each SV event id of `querySample`'s SV extension table with the number of
 *    other samples holding SV data.
 */
package standin

import java.util.regex.Pattern

import scala.collection.mutable

import bd.collections.genome.GenomeData
import bd.collections.primitive.{IntFormat, StringFormat}
import bd.collections.tbl.{Header, Tbl, TblBuilder, Tuple}
import bd.dbentities.DomainConstants
import bd.dbentities.core.IData
import bd.dbentities.query.QueryClient
import bd.domainentities.core.{DNASampleData, Sample, SeqVarData, SvData}
import bd.domainentities.query.NumberOfMatchedSamplesBuilder
import legacy.bd.cgh.model.SNPSegConstants
import legacy.bd.nexus.data.CallConstants

object QueryService {

  def register(server: StubServer): Unit = {
    def handle(endpoint: String)(answer: (Seq[StoredSample], Map[String, Any]) => Map[String, Any]): Unit =
      server.addHandler(endpoint) { (user, body) =>
        val request = IData.parse(body).natural match {
          case m: Map[String, Any] @unchecked => m
          case _ => Map.empty[String, Any]
        }
        IData(answer(samples(server.tree, user), request)).toString
      }

    handle("query/execute") { (all, r) =>
      val terms = parse(str(r, "query"))
      val types = r.get("sampleTypeToBuild") match {
        case Some(m: Map[String, Any] @unchecked) => m.map { case (k, v) => k -> v.toString }
        case _ => Map.empty[String, String]
      }
      all.filter(s => ofTypes(s, types) && matches(terms, s))
        .map(s => s.name -> java.lang.Double.valueOf(number(s.at(DNA_ATTRIBUTES :+ DNASampleData.CREATION_END_TIMESTAMP))))
        .toMap
    }

    handle("query/similarCases") { (all, r) =>
      val (callType, chrom, start, end) = (str(r, "callType"), str(r, "chrom"), int(r, "start"), int(r, "end"))
      similar(all.flatMap { s =>
        val rows = CALL_SETS.flatMap { set =>
          val classifications = set.table(s, set.classifications, DNASampleData.stringHeader, chrom)
          val notes = set.table(s, set.notes, DNASampleData.stringHeader, chrom)
          set.table(s, set.calls, DNASampleData.intHeader, chrom)
            .filter(t => set.name(t.i(2)) == callType && overlap(t, start, end) >= 0)
            .map(t => Tuple(t.i(0), t.i(1), valueAt(classifications, t), valueAt(notes, t), t.i(2)))
        }
        if (rows.isEmpty) None else Some((s, rows, rows.map(overlap(_, start, end).toLong).sum))
      }, r)
    }

    handle("query/similarSeqvarCases") { (all, r) =>
      val (chrom, start, end) = (str(r, "chrom"), int(r, "start"), int(r, "end"))
      similar(all.flatMap { s =>
        val rows = table(s, Seq(DomainConstants.SEQVAR_KEY, SeqVarData.NOTES_CLASSIF), SeqVarData.EXT_HEADER, chrom)
          .filter(overlap(_, start, end) >= 0)
          .map(t => Tuple(t.i(0), t.i(1), t(SeqVarData.CLASSIFICATION_COL_IND), t(SeqVarData.NOTES_IND), 0))
        if (rows.isEmpty) None else Some((s, rows, rows.map(overlap(_, start, end).toLong).sum))
      }, r)
    }

    for (endpoint <- Seq("query/similarSvCasesDelDup", "query/similarSvCasesInsIvd", "query/similarSvCasesGd"))
      handle(endpoint) { (all, r) =>
        similar(all.filter(hasSv).map(s => (s, Seq.empty[Tuple], 0L)), r + ("sortKey" -> QueryClient.SortKey.NAME.toString))
      }

    handle("query/matchedCounts") { (all, r) =>
      val (querySample, chrom) = (str(r, "querySample"), str(r, "chrom"))
      val others = all.filter(_.name != querySample)
      val builder = new NumberOfMatchedSamplesBuilder
      for (q <- all.find(_.name == querySample); set <- CALL_SETS; call <- set.table(q, set.calls, DNASampleData.intHeader, chrom)) {
        val callName = set.name(call.i(2))
        val count = others.count(o => set.table(o, set.calls, DNASampleData.intHeader, chrom)
          .exists(t => set.name(t.i(2)) == callName && overlap(t, call.i(0), call.i(1)) >= 0))
        builder.add(callName, call.i(0), call.i(1), count)
      }
      builder.extract
    }

    handle("query/matchedSvCounts") { (all, r) =>
      val querySample = str(r, "querySample")
      val count = all.count(s => s.name != querySample && hasSv(s))
      all.find(_.name == querySample).flatMap(_.at(Seq(DNASampleData.DNA_DATA_PATH, DomainConstants.SV_KEY, SvData.SV_EXT_DATA)))
        .collect { case t: Tbl => t.rows.map(_.s(SvData.UUID_IND) -> count).toMap }
        .getOrElse(Map.empty)
    }
  }

  // ---- samples

  /** A stored sample: its name and its subtree in natural form. */
  case class StoredSample(name: String, data: Map[String, Any]) {
    def at(path: Seq[String]): Option[Any] = path.foldLeft(Option[Any](data)) {
      case (Some(m: Map[String, Any] @unchecked), k) => m.get(k)
      case _ => None
    }
  }

  private def samples(tree: IData, user: String): Seq[StoredSample] = {
    val root = StoredSample("", asMap(tree.natural))
    val found = for {
      owner <- Seq(Seq("users", user), Seq("system"))
      (_, project) <- asMap(root.at(owner :+ "project").orNull).toSeq
      (name, data) <- asMap(asMap(project).getOrElse(Sample.ENTITY, null)).toSeq
    } yield StoredSample(name, asMap(data))
    val byName = mutable.LinkedHashMap[String, StoredSample]()
    found.foreach(s => if (!byName.contains(s.name)) byName(s.name) = s)
    byName.values.toSeq
  }

  private def asMap(v: Any): Map[String, Any] = v match {
    case m: Map[String, Any] @unchecked => m
    case _ => Map.empty
  }

  private val DNA_ATTRIBUTES = Seq(DNASampleData.DNA_DATA_PATH, DNASampleData.ATTRIBUTES)

  private def text(v: Any): String = v match {
    case s: String => s
    case null => null
    case other => other.toString
  }

  /** A stored number or numeric text; 0 when missing. */
  private def number(v: Option[Any]): Double = v match {
    case Some(n: Number) => n.doubleValue
    case Some(s: String) => try s.trim.toDouble catch { case _: NumberFormatException => 0.0 }
    case _ => 0.0
  }

  private def ofTypes(s: StoredSample, types: Map[String, String]): Boolean =
    types.isEmpty || types.get(text(s.at(Seq(Sample.SAMPLE_TYPE)).orNull)).exists(build =>
      build.isEmpty || s.at(DNA_ATTRIBUTES :+ DNASampleData.BUILD).map(text).contains(build))

  private def hasSv(s: StoredSample): Boolean = s.at(Seq(DNASampleData.DNA_DATA_PATH, DomainConstants.SV_KEY)).isDefined

  // ---- query language

  private case class Term(occur: Char, field: String, key: String, value: Option[String])

  private def field(prefix: String) = prefix.stripPrefix("+").stripSuffix(":")
  private val DNA_ATTRIBUTE = field(QueryClient.DNA_ATTRIBUTE)
  private val FACTOR = field(QueryClient.REQUIRED_FACTOR_ATTRIBUTE)
  private val SAMPLE_ATTRIBUTE = field(QueryClient.REQUIRED_SAMPLE_ATTRIBUTE)
  private val SAMPLE_TERM = field(QueryClient.SAMPLE_TERM)
  private val SAMPLE_TERM_VALUE = field(QueryClient.SAMPLE_TERM_VALUE)

  /** Splits a query into terms: [+|-](field:key[=value] | "text"), key and value quoted or bare. */
  private def parse(q: String): Seq[Term] = {
    val terms = mutable.ArrayBuffer[Term]()
    var i = 0
    // A quoted part starting at i (q(i) == '"'): its text and the index past its closing quote.
    def quoted(from: Int): (String, Int) = {
      val b = new StringBuilder
      var j = from + 1
      while (j < q.length && q(j) != '"') {
        if (q(j) == '\\' && j + 1 < q.length && q(j + 1) == '"') { b += '"'; j += 2 }
        else { b += q(j); j += 1 }
      }
      (b.toString, j + 1)
    }
    def part(from: Int): (String, Int) =
      if (from < q.length && q(from) == '"') quoted(from)
      else {
        var j = from
        while (j < q.length && !q(j).isWhitespace && q(j) != '=') j += 1
        (q.substring(from, j), j)
      }
    while (i < q.length) {
      if (q(i).isWhitespace) i += 1
      else {
        val occur = if (q(i) == '+' || q(i) == '-') { i += 1; q(i - 1) } else ' '
        if (i < q.length && q(i) == '"') {
          val (t, j) = quoted(i)
          terms += Term(occur, "", t, None)
          i = j
        } else {
          val start = i
          while (i < q.length && !q(i).isWhitespace && q(i) != ':' && q(i) != '"') i += 1
          if (i < q.length && q(i) == ':') {
            val name = q.substring(start, i)
            val (key, j) = part(i + 1)
            i = j
            val value = if (i < q.length && q(i) == '=') { val (v, k) = part(i + 1); i = k; Some(v) } else None
            terms += Term(occur, name, key, value)
          } else terms += Term(occur, "", q.substring(start, i), None)
        }
      }
    }
    terms
  }

  /** All required terms hold, no excluded one does, and, when none is required, some optional one (if any). */
  private def matches(terms: Seq[Term], s: StoredSample): Boolean = {
    val (required, excluded, optional) = (terms.filter(_.occur == '+'), terms.filter(_.occur == '-'), terms.filter(_.occur == ' '))
    required.forall(holds(_, s)) && !excluded.exists(holds(_, s)) &&
      (required.nonEmpty || optional.isEmpty || optional.exists(holds(_, s)))
  }

  private def holds(t: Term, s: StoredSample): Boolean = {
    def check(path: Seq[String]) = {
      val found = s.at(path)
      t.value match {
        case None => found.isDefined
        case Some(v) => found.map(text).contains(v)
      }
    }
    t.field match {
      case "" => t.key.isEmpty || Pattern.matches(t.key.split("\\*", -1).map(Pattern.quote).mkString(".*"), s.name)
      case DNA_ATTRIBUTE => check(DNA_ATTRIBUTES :+ t.key)
      case FACTOR => check(Seq(Sample.FACTORS, t.key))
      case SAMPLE_ATTRIBUTE => check(Seq(Sample.ATTRIBUTES, t.key))
      case SAMPLE_TERM | SAMPLE_TERM_VALUE => check(t.key.split(":").toSeq)
      case other => throw new IllegalArgumentException("Unknown query field: " + other)
    }
  }

  // ---- similar cases and matched counts

  /** A kind of stored calls: where the calls, their classifications and notes are, and how codes are named. */
  private case class CallSet(calls: String, classifications: String, notes: String, name: Int => String) {
    def table(s: StoredSample, key: String, header: Header, chrom: String): Seq[Tuple] =
      QueryService.table(s, Seq(key), header, chrom)
  }

  private val CALL_SETS = Seq(
    CallSet(DNASampleData.CALLS, DNASampleData.CN_CLASSIFICATIONS, DNASampleData.CN_NOTES, CallConstants.getCallValueName),
    CallSet(DNASampleData.SNP_CALLS, DNASampleData.SNP_CLASSIFICATIONS, DNASampleData.SNP_NOTES, SNPSegConstants.getAlleleCallValueName))

  /** The rows on `chrom` of the genome data stored at DNAData/`path`, read under `header`. */
  private def table(s: StoredSample, path: Seq[String], header: Header, chrom: String): Seq[Tuple] =
    s.at(DNASampleData.DNA_DATA_PATH +: path)
      .flatMap(GenomeData.fromAnyData(header, _))
      .flatMap(_.chroms.get(chrom))
      .map(_.rows).getOrElse(Seq.empty)

  /** The length shared by row `t` and [start, end]; negative when they do not overlap. */
  private def overlap(t: Tuple, start: Int, end: Int): Int = math.min(t.i(1), end) - math.max(t.i(0), start)

  /** The value column of the row with the same start and end as `t`, or null. */
  private def valueAt(rows: Seq[Tuple], t: Tuple): Any =
    rows.find(r => r.i(0) == t.i(0) && r.i(1) == t.i(1)).map(_(2)).orNull

  private val EVENT_HEADER = Header("start" -> new IntFormat, "end" -> new IntFormat,
    "classification" -> new StringFormat, "notes" -> new StringFormat, "call" -> new IntFormat)

  /** Ranks (sample, event rows, total overlap) by the request's sortKey, cuts to its limit, and answers them. */
  private def similar(found: Seq[(StoredSample, Seq[Tuple], Long)], r: Map[String, Any]): Map[String, Any] = {
    val ranked =
      if (str(r, "sortKey") == QueryClient.SortKey.NAME.toString) found.sortBy(_._1.name)
      else found.sortBy(f => (-f._3, f._1.name))
    val limited = r.get("limit").map(l => ranked.take(l.asInstanceOf[Number].intValue)).getOrElse(ranked)
    limited.zipWithIndex.map { case ((s, rows, _), rank) =>
      val events = new TblBuilder(EVENT_HEADER)
      rows.foreach(events.add)
      s.name -> Map(
        "rankOrder" -> rank,
        "sampleType" -> text(s.at(Seq(Sample.SAMPLE_TYPE)).getOrElse("")),
        "factors" -> asMap(s.at(Seq(Sample.FACTORS)).orNull),
        "processedTimestamp" -> java.lang.Long.valueOf(number(s.at(DNA_ATTRIBUTES :+ DNASampleData.PROC_END_TIMESTAMP)).toLong),
        "eventData" -> events.extract())
    }.toMap
  }

  private def str(r: Map[String, Any], k: String): String = text(r.getOrElse(k, ""))

  private def int(r: Map[String, Any], k: String): Int = r(k).asInstanceOf[Number].intValue
}
