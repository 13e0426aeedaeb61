package bd.domainentities.core

import bd.dbentities.core.IData._
import bd.dbentities.core.LPath._
import bd.dbentities.core._

/**
 * Stores the meaning attached to each link label.
 */
class LinkLabels(protected val dataStore: DataStore)
    extends SmallCachedEntity(dataStore, LinkLabels.ENTITY) {

  //sets the label meaning relation for the given label
  private def setMeaning(label: String, meaning: String) = {
    //set the cache
    cache = cache + ((LPath(label, LinkLabels.MEANING), meaning))
  }

  /**
   * Marks the entity dirty only once, after every label is cached, and does so even when the map
   * is empty.
   */
  def setLabelMeanings(labels: scala.collection.mutable.Map[String, String]): Unit = {
    labels.foreach {
      case (k, v) =>
        setMeaning(k, v)
    }
    dirty = true
  }
  
  private def getMeaning(label: String, map: Map[String, String]) :Option[(String, String)] = {
    map.get(LinkLabels.MEANING).map(label -> _)
  }

  def getLabelMeanings: Map[String, String] = {
    // Each label sits at its own path with a nested meaning entry; top-level values that aren't
    // maps, or that have no meaning, are left out.
    cache.getMap("").getOrElse(Map.empty).flatMap {
      case (k:String, m:Map[String, String]) => getMeaning(k, m)
      case _ => None
    }
  }

}

object LinkLabels {
  def ENTITY = "linked-labels"

  //**** Attribute defns ****/
  def MEANING = "meaning"
}
