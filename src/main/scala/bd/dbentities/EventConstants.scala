package bd.dbentities

/** Column indices of the structural-variant extension table (SvData.EXT_HEADER order). */
object EventConstants {
  val SV_UUID_IND = 0
  val SV_NOTES_IND = 1
  val SV_CLASSIFICATION_COL_IND = 2
  val SV_AUDIT_COL_IND = 3
  val SV_PRE_CLASSIF_NOTES_IND = 4
  val SV_MARKED_EVENTS_IND = 5
  val SV_VARIANT_INTERPRETATION_IND = 6
}
