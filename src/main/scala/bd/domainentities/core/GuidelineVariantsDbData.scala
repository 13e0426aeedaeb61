/*
 * Converts between a two-column table of guideline names and byte detection codes and rows whose
 * detection is an Option[Boolean]. GuidelineVariantsDbData.apply reads a Tbl into rows, tblHeader
 * gives the matching column layout, and GuidelineVariantDbRow.toByte turns a detection back into
 * its byte code.
 */
package bd.domainentities.core

import bd.collections.primitive.{ByteFormat, StringFormat}
import bd.collections.tbl.{Header, Tbl}

//scalastyle:off
sealed class GuidelineVariantsDbData(val guidelineName: String,
                                     val table: Seq[GuidelineVariantDbRow])

object GuidelineVariantsDbData {

  import scala.{Byte => SByte}

  val GUIDELINE_VARIANTS = "guideline_variants"

  val NONE: SByte         = -1
  val NOT_DETECTED: SByte = 0
  val DETECTED: SByte     = 1

  /**
   * Column 0 is read as the guideline name and column 1 as the code: 1 gives Some(true), 0 gives
   * Some(false), and -1 or any other value gives None.
   */
  def apply(guideline: String, table: Tbl): GuidelineVariantsDbData = {
    val tableData =
      table.rows.map { tup =>
        val detectedOpt =
          tup(1) match {
            case DETECTED =>
              Some(true)
            case NOT_DETECTED =>
              Some(false)
            case _ =>
              None
          }
        new GuidelineVariantDbRow(
          tup.s(0),
          detectedOpt
        )
      }
    new GuidelineVariantsDbData(guideline, tableData)
  }

  def tblHeader: Header = {
    Header(
      ("guideline", new StringFormat),
      ("detected", new ByteFormat)
    )
  }
}

sealed class GuidelineVariantDbRow(val guideline: String,
                                   val detection: Option[Boolean]) {
  /**
   * An unknown detection (None) makes both detected and notDetected false.
   */
  def detected: Boolean = detection.getOrElse(false)
  def notDetected: Boolean =
    detection match {
      case Some(b) =>
        !b
      case None =>
        false
    }
}

object GuidelineVariantDbRow {
  import GuidelineVariantsDbData._
  /**
   * Only an unambiguous pair sets a detection: (true, false) gives Some(true), (false, true) gives
   * Some(false), and both true or both false give None.
   */
  def apply(guideline: String,
            detected: Boolean,
            notDetected: Boolean): GuidelineVariantDbRow =
    new GuidelineVariantDbRow(
      guideline,
      (detected, notDetected) match {
        case (dt, nd) if dt && !nd =>
          Some(true)
        case (dt, nd) if !dt && nd =>
          Some(false)
        case _ =>
          None
      }
    )

  def toByte(detected: Option[Boolean]): Byte =
    detected match {
      case Some(true) =>
        DETECTED
      case Some(false) =>
        NOT_DETECTED
      case None =>
        NONE
    }
}
