package bd.domainentities.core

import java.util.UUID
import bd.dbentities.core.FileReference

/**
 * Represents a minimal version of a report template that is loaded from the database
 * @param id The id of the report template
 * @param displayName A user friendly name of the template
 * @param tags The tags for the template
 * @param templateReference Reference to the template contents
 */
class ReportTemplateFromDB(val id : UUID,
                           val displayName : String,
                           val tags : Seq[String],
                           val templateReference : FileReference)
