/*
 * Holds a report template's id, display name, file and tags.
 */
package bd.domainentities.core

import java.io.File
import java.util.UUID

class ReportTemplate(val id : UUID, val displayName : String, val template : File, val tags : Seq[String])
