package bd.dbentities

import bd.dbentities.core.LPath

/** Names of nodes and values in the stored sample tree. */
object DomainConstants {
  val DNADATA = "DNAData"

  val SEQVAR_KEY = "seqvar"
  /** Where the sequence-variant events file lives, relative to a sample: (DNADATA, SEQVAR_KEY, events). */
  val SEQVAR_EVENTS_RELPATH: LPath = LPath(DNADATA, SEQVAR_KEY, "events")

  val SV_KEY = "sv"
  val SV_FILE = "sv-files"

  val STAGED_BY = "stagedBy"

  val SAMPLE_DISPLAY_NAME = "Display Name"
  val SAMPLE_DUPLICATE_OF = "duplicate_of"

  val CN_CALLS = "cn-calls"
  val SNP_CALLS = "snp-calls"
  val PROCESSED = "Processed"

  val CN_CLASSIFICATIONS = "cn-classifications"
  val CN_PRECLASSIFICATIONS = "cn-preclassifications"
  val SNP_CLASSIFICATIONS = "snp-classifications"
  val SNP_PRECLASSIFICATIONS = "snp-preclassifications"

  val CREATION_END_TIMESTAMP = "loading_ended_timestamp"
}
