/*
 * Stores named classifications, each with a color, as entries under the cn_event_classification
 * type in a DataStore, and reads them all back as CNEventClassificationModel values. Colors are
 * written and read as the decimal string of Color.getRGB, so create, updateColor and
 * allClassifications must agree on that encoding. The summary helpers run a summary over
 * GenomeData and unwrap its IData result into a Java map.
 */
package bd.domainentities.core

import bd.dbentities.core._
import java.awt.Color
import scala.collection.JavaConversions._
import bd.collections.genome.GenomeData

case class CNEventClassificationModel(name:String, color:Color, classificationType:String)

class CNEventClassification(systemDataStore:DataStore, name:String, val color:Color) extends BdJsonEntity(systemDataStore, CNEventClassification.ENTITY_TYPE, Some(name)) {

  /**
   * Writes only the color inside the attributes map, so allClassifications gives entries created
   * here an empty classification type.
   */
  @Override override def create() {
    val values = Map(CNEventClassification.ATTRIBUTES  -> Map(CNEventClassification.COLOR -> String.valueOf(color.getRGB)))
    systemDataStore.update(path,values)
  }

  def rename(newName:String) {
    // Moves the stored entry to a path under the same entity type with the new name; this
    // instance's color field is unchanged.
    systemDataStore.move(path, LPath(CNEventClassification.ENTITY_TYPE, newName))
  }

  def updateColor(newColor:Color) {
    updateMap(CNEventClassification.ATTRIBUTES, Map(CNEventClassification.COLOR -> String.valueOf(newColor.getRGB)))
  }


}

object CNEventClassification {

  val ENTITY_TYPE = "cn_event_classification"
  val ATTRIBUTES = "attributes"
  val COLOR      = "color"
  val NAME       = "name"
  val TYPE       = "type"

  def allClassifications(systemDataStore:DataStore):Array[CNEventClassificationModel] = {
    // Builds a model from a stored entry; the color is kept as an RGB integer string
    def toClassificationModel(classification:String, values:Any):CNEventClassificationModel = values match {
      case map:Map[String,Any] =>
        val color = map(ATTRIBUTES) match { case attributes:Map[String,String] => attributes(COLOR) }
        val ctype = map(ATTRIBUTES) match { case attributes:Map[String,String] => attributes.getOrElse(TYPE, "") }
        // For example, a stored "-65536" parses to 0xFFFF0000; new Color(int) ignores the top
        // alpha byte and gives opaque red.
        new CNEventClassificationModel(classification, new Color(Integer.parseInt(color)), ctype)
    }

    // With no data under the entity type, this returns an empty array rather than reading a
    // missing map.
    if (systemDataStore.subData(ENTITY_TYPE).isDefined) {
      val allData:Map[String,Any] = systemDataStore.map(ENTITY_TYPE)
      allData.map{case (k,v) => toClassificationModel(k,v)}.toArray
    } else new Array[CNEventClassificationModel](0)
  }

  def calculateSummary(classifications:GenomeData):IData = {
    new ArrayEventClassificationSummary calculateSummary classifications
  }

  def toClassificationSummary(data:IData):java.util.Map[String, Int] = {
    data.get match {
      // Because of type erasure, any Map matches here whatever its element types; a non-Map value
      // throws with the data's text.
      case Some(x:Map[String,Int]) => mapAsJavaMap(x)
      case None => mapAsJavaMap(Map.empty[String,Int])
      case _ => throw new RuntimeException(data.toString)
    }
  }

}
