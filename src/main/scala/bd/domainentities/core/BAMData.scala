/*
 * Keeps a DNA sample's BAM metadata (a file URI, a map of processing statistics and an
 * alternate-processing flag) in memory and writes each value to the sample's store under the
 * "bam_data" path. Setters only change the in-memory fields; nothing is stored until the matching
 * save method runs. populate refills the fields from a map loaded elsewhere. The read-depth file
 * is stored as raw data and read back as an IvgDataStream. The companion object holds the path
 * segments and the key names used inside the statistics map.
 */
package bd.domainentities.core

import java.io.File
import java.net.URI

import bd.dbentities.core.FileReference._
import bd.dbentities.io.ivg.IvgDataStream
import bd.dbentities.core.{LPath, IData}
import legacy.bd.util.CompletionException

class DbURI(val uri: URI)

class BAMData(dnaSampleData:DNASampleData) {
  /**
   * The three fields are volatile, so a write made on one thread is seen by the others, but no
   * lock keeps them consistent with each other.
   */
  @volatile private var _fileDbURI: Option[DbURI] = None
  @volatile private var _processingStats = Map.empty[String, String]
  @volatile private var _alternateProcessing: Boolean = false

  def fileDbURI_=(fileURI: Option[DbURI]) = _fileDbURI = fileURI
  def processingStats_=(processingStats: Map[String, String]) = _processingStats = processingStats
  def alternateProcessing_=(alternateProcessing: Boolean) = _alternateProcessing = alternateProcessing

  def fileDbURI = _fileDbURI
  def processingStats = _processingStats
  def alternateProcessing = _alternateProcessing
  def saveBamFileURI() = {
    // Throws CompletionException while the URI is still None, so it must be set by the setter or
    // by populate before saving.
    val uri = _fileDbURI.getOrElse(throw new CompletionException("BAM file path can not be empty")).uri
    dnaSampleData.saveDataAt(LPath(BAMData.BAM_DATA, BAMData.BAM_FILE_URI), IData(uri.toString))
  }

  /**
   * Saves whatever map is current, which is an empty map if it was never set or populated.
   */
  def saveProcessingStats() = dnaSampleData.saveDataAt(LPath(BAMData.BAM_DATA, BAMData.PROCESSING_STATS), IData(_processingStats))

  /** Stores the BAM read depth file as raw data **/
  def storeDepthFile(file: File, progress: Int => Unit) = dnaSampleData.store(BAMData.BAM_DEPTH_PATH, file, RAW, progress)

  /**
   * Throws RuntimeException when the sample has no depth stream, so call hasBAMReadDepth first
   * where missing data is expected.
   */
  private def readDepthIvgStream(startChr: Int, start: Int): IvgDataStream = {
    val stream = dnaSampleData.ivgStream(LPath(BAMData.BAM_DATA), BAMData.READ_DEPTH, startChr, start)
    new IvgDataStream(stream.getOrElse(throw new RuntimeException("Missing BAM read depth data")).toStreamable.inputStream)
  }

  def hasBAMReadDepth: Boolean = dnaSampleData.hasDataAtPath(BAMData.BAM_DEPTH_PATH)

  /**
   * Reads from the beginning by passing 0 for both startChr and start.
   */
  def allReadDepth(): IvgDataStream = readDepthIvgStream(0, 0)

  def saveAlternateProcessing(alternateProcessing: Boolean) = dnaSampleData.saveDataAt(LPath(BAMData.BAM_DATA, BAMData.ALTERNATE_PROCESSING), IData(alternateProcessing))

  // An empty map leaves every field as it was. A non-empty map replaces all three fields, so a
  // missing key resets its field to None, an empty map or false. A URI value that is not a String
  // throws ClassCastException. A statistics value that is not a Map becomes empty, but its entry
  // types are not checked.
  private [core] def populate(bamDataMap: Map[String, Any]): Unit = {
    if (!bamDataMap.isEmpty) {
      fileDbURI = bamDataMap.get(BAMData.BAM_FILE_URI) match {case Some(s) => Some(new DbURI(new URI(s.asInstanceOf[String]))); case None => None}
      processingStats = {bamDataMap.getOrElse(BAMData.PROCESSING_STATS, Map.empty) match {case v: Map[_,_] => v.asInstanceOf[Map[String, String]] case _ => Map.empty[String, String]}}
      alternateProcessing = bamDataMap.get(BAMData.ALTERNATE_PROCESSING) match {case Some(b) => b.asInstanceOf[Boolean]; case None => false}
    }
  }
}

object BAMData {
  val BAM_DATA = "bam_data"

  val BAM_FILE_URI = "file_uri"
  val READ_DEPTH = "depth"
  /**
   * Same location that readDepthIvgStream reaches by passing BAM_DATA and READ_DEPTH separately.
   */
  val BAM_DEPTH_PATH = LPath(BAM_DATA, READ_DEPTH)
  val PROCESSING_STATS = "processing_stats"
  /**
   * From here down to AVG_MOLECULE_LENGTH, except ALTERNATE_PROCESSING, these are key names for
   * entries inside the processing statistics map.
   */
  val TOTAL_READS = "total_reads"
  val USABLE_READS = "usable_reads"
  val CN_READS = "cn_reads"
  val BAF_READS = "baf_reads"
  val DEPTH_READS = "depth_Reads"
  val DUPLICATE_READS = "duplicate_reads"
  val SECONDARY_READS = "secondary_reads"
  val UNMAPPED_READS = "unmapped_reads"
  val INVALID_READS = "invalid_reads"
  val IMPROPER_READS = "improper_reads"
  val CLIPPED_READS = "clipped_reads"
  val QC_MAPQ_LT_30 = "qc_mapq_lt_30"
  val QC_MAPQ_TOTAL = "qc_mapq_total"
  val QC_BASEQ_LT_30 = "qc_baseq_lt_30"
  val QC_BASEQ_TOTAL = "qc_baseq_total"
  val ALTERNATE_PROCESSING = "alternate_processing"
  val AVG_COVERAGE_DEPTH = "avg_coverage_depth"
  val AVG_MOLECULE_LENGTH = "avg_molecule_length"
}
