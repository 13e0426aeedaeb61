/*
 * Defines a fixed set of privilege values, each a singleton carrying a stored name and a second
 * string, displayName. stringToPrivllege turns a stored name back into its singleton and throws on
 * anything else. availablePrivileges lists the privileges in a fixed order, and
 * availablePrivilegeNames lists their names in that same order. The lowercase accessors return the
 * same singletons as the case objects.
 */
package bd.domainentities.core

import bd.dbentities.io.NotFoundException

/**
 * Being sealed, every subclass must be declared in this file, so matches on a Privilege can be
 * checked for exhaustiveness.
 */
sealed abstract class Privilege(val name: String, val displayName: String)

object Privilege {
  /**
   * The first argument is the string that stringToPrivllege matches against, so changing it
   * changes which stored values resolve to this object.
   */
  case object ADMIN_PRIVILEGE                extends Privilege("AdminPrivilege", "privilege.PerformAdminOperations")
  case object PROCESS_SAMPLES                extends Privilege("ProcessSamples", "privilege.ProcessSamples")
  case object UPLOAD_SAMPLES                 extends Privilege("UploadSamples", "privilege.UploadSamples")
  case object EDIT_SETTINGS                  extends Privilege("EditSettings", "privilege.ChangeProcessingSettings")
  case object EDIT_FACTORS                   extends Privilege("EditFactors", "privilege.EditSampleAttributes")
  case object EDIT_EVENTS                    extends Privilege("EditEvents", "privilege.EditGenomicEvents")
  case object DELETE_SAMPLES                 extends Privilege("DeleteSamples", "privilege.DeleteSamples")
  case object LOCK_SAMPLES                   extends Privilege("LockSamples", "privilege.LockSamples")
  case object EDIT_NOTES                     extends Privilege("EditNotes", "privilege.EditAndDeleteNotes")
  case object EDIT_VARIANT_INTERPRETATION    extends Privilege("EditVariantInterpretations", "privilege.EditAndDeleteVariantInterpretations")
  case object EDIT_SAMPLE_VIEW               extends Privilege("EditSampleView", "privilege.EditSampleView")
  case object SUBMIT_TO_KB                   extends Privilege("SubmitToKb", "privilege.SubmitToKb")
  case object APPROVE_KB_SUBMISSIONS         extends Privilege("ApproveKbSubmissions", "privilege.ApproveKbSubmissions")
  case object DELETE_KB_ENTRIES              extends Privilege("DeleteKbEntries", "privilege.DeleteKbEntries")

  /**
   * Each accessor returns its case object unchanged, so comparing the result with eq or == against
   * the object is true.
   */
  def admin_operations: Privilege = ADMIN_PRIVILEGE
  def edit_settings: Privilege = EDIT_SETTINGS
  def edit_factors: Privilege = EDIT_FACTORS
  def edit_events: Privilege = EDIT_EVENTS
  def delete_samples: Privilege = DELETE_SAMPLES
  def lock_samples: Privilege = LOCK_SAMPLES
  def edit_notes: Privilege = EDIT_NOTES
  def edit_variant_interpretation: Privilege = EDIT_VARIANT_INTERPRETATION
  def process_samples: Privilege = PROCESS_SAMPLES
  def upload_samples: Privilege = UPLOAD_SAMPLES
  def edit_sample_view: Privilege = EDIT_SAMPLE_VIEW
  def submit_to_kb: Privilege = SUBMIT_TO_KB
  def approve_kb_submissions: Privilege = APPROVE_KB_SUBMISSIONS
  def delete_kb_entries: Privilege = DELETE_KB_ENTRIES

  /**
   * Same order as availablePrivileges, so index 0 is "AdminPrivilege" and index 12 is
   * "DeleteKbEntries".
   */
  def availablePrivilegeNames: Array[String] = availablePrivileges.map(_.name)

  /**
   * Being a def, this builds a new array on every call, so a caller that mutates it does not
   * affect other callers. It holds thirteen of the fourteen objects: EDIT_SETTINGS is not listed
   * here, though stringToPrivllege still resolves its name.
   */
  def availablePrivileges: Array[Privilege] = Array(
    ADMIN_PRIVILEGE,
    EDIT_FACTORS,
    EDIT_SAMPLE_VIEW,
    EDIT_EVENTS,
    EDIT_NOTES,
    EDIT_VARIANT_INTERPRETATION,
    UPLOAD_SAMPLES,
    PROCESS_SAMPLES,
    DELETE_SAMPLES,
    LOCK_SAMPLES,
    SUBMIT_TO_KB,
    APPROVE_KB_SUBMISSIONS,
    DELETE_KB_ENTRIES
  )

  /**
   * Each case is a stable-identifier pattern compared with ==, so matching is exact and
   * case-sensitive. For example, "EditNotes" yields EDIT_NOTES, while "editnotes" falls through to
   * the last case.
   */
  def stringToPrivllege(name: String): Privilege = name match {
    case ADMIN_PRIVILEGE.name                  => ADMIN_PRIVILEGE
    case EDIT_SETTINGS.name                    => EDIT_SETTINGS
    case EDIT_FACTORS.name                     => EDIT_FACTORS
    case EDIT_EVENTS.name                      => EDIT_EVENTS
    case PROCESS_SAMPLES.name                  => PROCESS_SAMPLES
    case UPLOAD_SAMPLES.name                   => UPLOAD_SAMPLES
    case DELETE_SAMPLES.name                   => DELETE_SAMPLES
    case LOCK_SAMPLES.name                     => LOCK_SAMPLES
    case EDIT_NOTES.name                       => EDIT_NOTES
    case EDIT_VARIANT_INTERPRETATION.name      => EDIT_VARIANT_INTERPRETATION
    case EDIT_SAMPLE_VIEW.name                 => EDIT_SAMPLE_VIEW
    case SUBMIT_TO_KB.name                     => SUBMIT_TO_KB
    case APPROVE_KB_SUBMISSIONS.name           => APPROVE_KB_SUBMISSIONS
    case DELETE_KB_ENTRIES.name                => DELETE_KB_ENTRIES
    // The catch-all binds the unmatched input, including null, which produces the message
    // "Privilege null not found.".
    case unknownPrivilege                      => throw new NotFoundException(s"Privilege $unknownPrivilege not found.")
  }
}
