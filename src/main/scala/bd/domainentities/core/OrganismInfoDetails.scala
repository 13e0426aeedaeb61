/*
 * Abstract contract for organism reference data: string-to-index lookups, offsets, gene and region
 * base maps and canonical transcripts, with setters that fill this data in place.
 */
package bd.domainentities.core

import legacy.bd.nexus.data.organsim.GeneTranscriptData
import legacy.bd.cgh.model.CanonicalGeneTranscriptData
import java.util.{Map => JavaMap}

trait OrganismInfoDetails{

  def indices : Map[String, Int]

  def offsets : Array[Long]

  def geneBases : JavaMap[String, String]

  def regionBases : JavaMap[String, String]

  def canonicalTranscripts : CanonicalGeneTranscriptData

  /**
   * Declared with procedure syntax, so each setter returns Unit and acts only through side
   * effects.
   */
  def setGeneTranscriptData(data: GeneTranscriptData)

  def setGeneCanonicalTranscript(data: CanonicalGeneTranscriptData)

  def getChromosomeIndexAtPosition(pos: Double): Int

  def setGeneBases(map: JavaMap[String, String])

  def setRegionBases(map: JavaMap[String, String])

}
