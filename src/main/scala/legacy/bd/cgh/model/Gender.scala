package legacy.bd.cgh.model

sealed abstract class Gender

object Gender {
  case object Male extends Gender

  case object Female extends Gender

  /** Male for "Male", Female for "Female", null for anything else (e.g. "Unspecified" or ""). */
  def gender(text: String): Gender = text match {
    case "Male" => Male
    case "Female" => Female
    case _ => null
  }
}
