/*
 * Converts a report to a map of its template and tags, and rebuilds a report from data stored
 * under the report's name.
 */
package bd.domainentities.core

import bd.dbentities.core.{IData, LPath}

class WordReport(val name: String, val encryptedTemplate: String, val tags: Seq[String]) 

object WordReport {
  
  val FILE = "file"
  val TAGS = "tags"
  
  def unapply(wordReport: WordReport): Map[String, Any] =
    Map(FILE -> wordReport.encryptedTemplate, TAGS -> wordReport.tags)
    
  def apply(name: String, data: IData): WordReport = {
    // Both lookups call get, so a missing file or tags entry throws.
    val file = data.getString(LPath.toPath(LPath(name, FILE))).get
    val tags = data.getSeq(LPath.toPath(LPath(name, TAGS))).get.map ( _.toString)
    new WordReport(name, file, tags)
  }

}
