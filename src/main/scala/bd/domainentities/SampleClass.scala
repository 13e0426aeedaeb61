/*
 * Maps a sample-class name string to one of six fixed configurations and answers per-name
 * questions about which variant kinds (CNV, sequence variants, SV) start enabled, which can be
 * selected, and which attribute lists apply. Each public query calls sampleClassByName, which
 * builds a fresh instance from the shared name constants, then reads one member of
 * SampleClassTrait. Names with no match fall back to defaults: initCNV is true, every other flag
 * is false, lists are empty and the title is "". The two OGM classes share one read-only attribute
 * array, built from labels in the nested BnSampleClass object.
 */
package bd.domainentities

import bd.dbentities.core.UsageAPI

object SampleClass {
  /**
   * Each case is a qualified stable identifier, so it compares the input with == against the
   * constant rather than binding a new variable. Matching is therefore exact and case-sensitive. A
   * new instance is built on every call, and ARRAY_ONLY has no case, so it yields None.
   */
  def sampleClassByName(name: String): Option[SampleClassTrait] =
    name match {
      case SampleClass.NGS_ARRAY => Some(new NGSSampleClass())
      case SampleClass.GXA_CYTO => Some(new GxASampleClass())
      case SampleClass.LOW_RES_WGS => Some(new LowResWgsSampleClass())
      case SampleClass.METH_CN => Some(new MethCnSampleClass())
      case SampleClass.OGM => Some(new BnSampleClass())
      case SampleClass.OGM_ONLY => Some(new BnOnlySampleClass())
      case _ => None
    }

  val NGS_ARRAY = UsageAPI.NGS_ARRAY
  val ARRAY_ONLY = UsageAPI.ARRAY_ONLY
  val GXA_CYTO = UsageAPI.GXA_CYTO
  val LOW_RES_WGS = UsageAPI.LOW_RES_WGS
  /**
   * METH_CN takes its value from UsageAPI.METH_CH, and sampleClassByName compares names against
   * that value.
   */
  val METH_CN = UsageAPI.METH_CH
  val OGM = UsageAPI.OGM
  val OGM_ONLY = UsageAPI.OGM_ONLY
  val CYTOSEQ_SAMPLE_ID = "Sample ID"

  /**
   * Because this is a def, each call returns a new array, so a caller can modify it without
   * affecting later calls. ARRAY_ONLY is listed even though sampleClassByName has no class for it.
   */
  def NAMES: Array[String] ={
    Array(ARRAY_ONLY, NGS_ARRAY, GXA_CYTO, LOW_RES_WGS, METH_CN, OGM, OGM_ONLY)
  }

  /**
   * Unknown names default to true here, unlike the other flags. Example: initCNV(ARRAY_ONLY) finds
   * no class and returns true, while initSeqVar(ARRAY_ONLY) returns false.
   */
  def initCNV(sampleClass: String): Boolean ={
    sampleClassByName(sampleClass) match {
      case Some(sc) => sc.initCNV
      case None => true
    }
  }

  def initSeqVar(sampleClass: String): Boolean ={
    sampleClassByName(sampleClass) match {
      case Some(sc) => sc.initSeqVar
      case None => false
    }
  }

  def initSv(sampleClass: String): Boolean =
    sampleClassByName(sampleClass) match {
      case Some(sc) => sc.initSv
      case None => false
    }

  def selectableCNV(sampleClass: String): Boolean ={
    sampleClassByName(sampleClass) match {
      case Some(sc) => sc.selectableCNV
      case None => false
    }
  }

  def selectableSeqVar(sampleClass: String): Boolean ={
    sampleClassByName(sampleClass) match {
      case Some(sc) => sc.selectableSeqVar
      case None => false
    }
  }

  def selectableSv(sampleClass: String): Boolean =
    sampleClassByName(sampleClass) match {
      case Some(sc) => sc.selectableSv
      case None => false
  }

  /**
   * None of the six classes overrides attributeNames, so for every name this returns the trait's
   * empty array. The same holds for extraDNAAttributes and getExtraDNAAttributesTitle below.
   */
  def attributeNames(sampleClass: String): Array[String] =
    sampleClassByName(sampleClass) match {
      case Some(sc) => sc.attributeNames
      case None => Array.empty[String]
  }

  def readOnlyAttributeNames(sampleClass: String): Array[String] =
    sampleClassByName(sampleClass) match {
      case Some(sc) => sc.readOnlyAttributeNames
      case None => Array.empty[String]
    }

  def extraDNAAttributes(sampleClass: String): Array[String] =
    sampleClassByName(sampleClass) match {
      case Some(sc) => sc.extraDNAAttributes
      case None => Array.empty[String]
    }

  def getExtraDNAAttributesTitle(sampleClass: String): String =
    sampleClassByName(sampleClass) match {
      case Some(sc) => sc.extraDNAAttributesTitle
      case None => ""
    }

  class NGSSampleClass extends SampleClassTrait {
    override def name: String = SampleClass.NGS_ARRAY

    override def initCNV: Boolean = true

    override def selectableCNV = true

    override def initSeqVar: Boolean = true

    override def selectableSeqVar: Boolean = true

    override def initSv: Boolean = false

    override def selectableSv: Boolean = false
  }

  /**
   * CNV starts enabled but is not selectable, while sequence variants are both enabled and
   * selectable. SV is off and not selectable.
   */
  class GxASampleClass extends SampleClassTrait {
    override def name: String = SampleClass.GXA_CYTO

    override def initCNV: Boolean = true

    override def selectableCNV = false

    override def initSeqVar: Boolean = true

    override def selectableSeqVar: Boolean = true

    override def initSv: Boolean = false

    override def selectableSv: Boolean = false
  }

  class LowResWgsSampleClass extends SampleClassTrait {
    override def name: String = SampleClass.LOW_RES_WGS

    override def initCNV: Boolean = true
    override def selectableCNV = false

    override def initSeqVar: Boolean = false
    override def selectableSeqVar: Boolean = false

    override def initSv: Boolean = false
    override def selectableSv: Boolean = false
  }

  /**
   * Sequence variants start off but can be selected. BnSampleClass shares the same CNV and
   * sequence-variant flags but also turns on and allows SV.
   */
  class MethCnSampleClass extends SampleClassTrait {
    override def name: String = SampleClass.METH_CN

    override def initCNV: Boolean = true
    override def selectableCNV = true

    override def initSeqVar: Boolean = false

    override def selectableSeqVar: Boolean = true

    override def initSv: Boolean = false

    override def selectableSv: Boolean = false
  }

  /**
   * Holds the label strings that make up the OGM read-only attribute list. Because these strings
   * are the attribute names themselves, changing one changes which name readOnlyAttributeNames
   * reports.
   */
  object BnSampleClass
  {
    val JOB_ID = "Job ID"
    val JOB_REFERENCE = "OGM Reference"
    val ACCESS_VERSION = "Access version"
    val SOLVE_VERSION = "Solve version"
    val JOB_TYPE = "Job type"
    val CHIP_SERIAL_NUMBER = "Chip serial number"
    val N50 = "N50 (>=150kbp)"
    val TOTAL_LENGTH = "Total length (>=150kbp)"
    val MAP_RATE = "Map rate"
    val AVERAGE_LABEL_DENSITY = "Average Label Density (>=150kbp)"
    val EFFECTIVE_COVERAGE = "Effective coverage of reference"
    val ASSESSMENT_OF_STABLE_REGIONS = "Assessment of stable regions of the genome"

    val PROBABILITY_HIGH_TELOMERIC = "Probability of High Telomeric Coverage Bias"
    val PROBABILITY_MODERATE_TELOMERIC = "Probability of Moderate Telomeric Coverage Bias"
    val TELOMERIC_PREDICTION = "Prediction of Telomeric Coverage Bias"
  }

  /**
   * Both OGM classes return this same array instance, so a caller that writes into it changes what
   * both classes report. The order follows the constants in BnSampleClass.
   */
  private val BN_READONLY_ATTRIBUTES = Array[String](
    BnSampleClass.JOB_ID,
    BnSampleClass.JOB_REFERENCE,
    BnSampleClass.ACCESS_VERSION,
    BnSampleClass.SOLVE_VERSION,
    BnSampleClass.JOB_TYPE,
    BnSampleClass.CHIP_SERIAL_NUMBER,
    BnSampleClass.N50,
    BnSampleClass.TOTAL_LENGTH,
    BnSampleClass.MAP_RATE,
    BnSampleClass.AVERAGE_LABEL_DENSITY,
    BnSampleClass.EFFECTIVE_COVERAGE,
    BnSampleClass.ASSESSMENT_OF_STABLE_REGIONS,

    BnSampleClass.PROBABILITY_HIGH_TELOMERIC,
    BnSampleClass.PROBABILITY_MODERATE_TELOMERIC,
    BnSampleClass.TELOMERIC_PREDICTION
  )

  class BnSampleClass extends SampleClassTrait {

    override def name: String = SampleClass.OGM

    override def readOnlyAttributeNames: Array[String] = BN_READONLY_ATTRIBUTES

    override def initCNV: Boolean = true
    override def selectableCNV: Boolean = true

    override def initSeqVar: Boolean = false
    override def selectableSeqVar: Boolean = true

    override def initSv: Boolean = true
    override def selectableSv: Boolean = true
  }

  /**
   * Matches BnSampleClass except that sequence variants are neither enabled nor selectable.
   */
  class BnOnlySampleClass extends SampleClassTrait {

    override def name: String = SampleClass.OGM_ONLY

    override def readOnlyAttributeNames: Array[String] = BN_READONLY_ATTRIBUTES

    override def initCNV: Boolean = true
    override def selectableCNV: Boolean = true

    override def initSeqVar: Boolean = false
    override def selectableSeqVar: Boolean = false

    override def initSv: Boolean = true
    override def selectableSv: Boolean = true
  }
}

/**
 * The SampleClass wrappers read this contract. The six flags are abstract, so each class must
 * state them, while the attribute lists default to empty arrays and the title defaults to "".
 */
trait SampleClassTrait {

  def name: String

  def attributeNames: Array[String] = Array.empty[String]

  def readOnlyAttributeNames: Array[String] = Array.empty[String]

  def extraDNAAttributes: Array[String] = Array.empty[String]

  def extraDNAAttributesTitle: String = ""

  def initCNV: Boolean

  def initSeqVar: Boolean

  def initSv: Boolean

  def selectableCNV: Boolean

  def selectableSeqVar: Boolean

  def selectableSv: Boolean
}
