/*
 * Counts how often each classification string occurs. The trait visits every chromosome table in a
 * GenomeData, reads the column chosen by the subclass (2 for arrays, the SeqVarData constant for
 * sequence variants) and returns the counts as IData. SvEventClassificationSummary counts a flat
 * sequence and returns a plain Map.
 */
package bd.domainentities.core

import bd.collections.genome.GenomeData
import bd.dbentities.core.IData

import scala.collection.mutable

trait EventClassificationSummary{
  protected def getClassificationColumnIndex() : Int

  // Counts the occurrences of each classification value across all chromosomes
  def calculateSummary(classifications : GenomeData) : IData = {
    val classificationColumnIndex = getClassificationColumnIndex()
    val result = new mutable.HashMap[String, Int]()
    classifications.chroms.values.foreach{
      tbl => {
        val valueCol = tbl.col(classificationColumnIndex)
        valueCol.foreach{
          // Counts add up across chromosomes: column values "a", "b" in one table and "a" in
          // another give a -> 2, b -> 1.
          case value : String => {
            result.get(value) match {
              case Some(i) => result.update(value, i+1)
              case None => result.update(value, 1)
            }
          }
          // Any non-String cell stops the whole summary with a RuntimeException carrying that
          // value's text.
          case value => throw new RuntimeException(value.toString)
        }
      }
    }

    return IData(Map() ++ result)
  }
}

object EventClassificationSummary{
  val UNCLASSIFIED = ""
}

class ArrayEventClassificationSummary extends EventClassificationSummary{
  override protected def getClassificationColumnIndex() : Int = 2
}

class SeqVarEventClassificationSummary extends EventClassificationSummary{
  override protected def getClassificationColumnIndex() : Int = SeqVarData.CLASSIFICATION_COL_IND
}

class SvEventClassificationSummary{
  def calculateSummary(svEvents : IndexedSeq[Any]) : Map[String, Int] = {
    val result = new mutable.HashMap[String, Int]()
    svEvents.foreach{
      case event : String => {
        result.get(event) match {
          case Some(i) => result.update(event, i+1)
          case None => result.update(event, 1)
        }
      }
    }

    Map() ++ result
  }
}
