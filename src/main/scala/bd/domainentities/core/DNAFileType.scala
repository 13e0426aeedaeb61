/*
 * Names DNA file roles, each value's string being its external label.
 */
package bd.domainentities.core

object DNAFileType extends Enumeration {
  type DNAFileType = Value
  val File = Value("file")
  val Matched_File = Value("matched_file")
  val Negative_File = Value("-file")
  val Tumor_File = Value("Tumor")
  val Normal_File = Value("Normal")
  val Experiment = Value("Experiment")
  val Control = Value("Control")
}
