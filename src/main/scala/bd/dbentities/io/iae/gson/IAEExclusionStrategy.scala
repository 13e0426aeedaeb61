package bd.dbentities.io.iae.gson

import com.google.gson.{ExclusionStrategy, FieldAttributes}

/**
 * Chooses which JSON fields the IAE reader does not load: every field named in `skippedFields`
 * (the JSON member name, e.g. "refAllele" or "variants"), in any of the IAE classes.
 */
class IAEExclusionStrategy(skippedFields: String*) extends ExclusionStrategy {
  private val skipped = skippedFields.toSet

  def shouldSkipField(f: FieldAttributes): Boolean = skipped.contains(f.getName)

  def shouldSkipClass(c: Class[_]): Boolean = false
}
