/*
 * Keeps a named, stored search (an aggregate query) as a cached entity of type "aggregate-query"
 * in the data store. Each setter writes one value under a fixed key from the companion object, and
 * each getter reads it back, with Java collections converted at the boundary. Construction calls
 * refresh, which replaces the cache with the store's data at this entity's path. The companion
 * lists stored searches by the keys under that entity type.
 */
package bd.domainentities.core

import bd.dbentities.core.{DataStore, IData}
import collection.mutable.{Map => MMap, Seq => MSeq}
import collection.JavaConversions._
import java.util.{Map => JMap, List => JList}

class SampleAggregateQuery(dataStore:DataStore, name : String) extends SmallCachedEntity(dataStore, SampleAggregateQuery.ENTITY_TYPE, Some(name)){
  this.refresh

  def setQueryString(qString : String) {
    this.setString(SampleAggregateQuery.SEARCHSTRING, qString)
  }

  def setAttributeQuery(map : JMap[String, JList[String]]) {
    // The Java lists become Scala Seqs inside an immutable map wrapped in IData, so that
    // getAttributeQuery can match on a Scala Map.
    this.setAny(SampleAggregateQuery.ATTRIBUTE_QUERY, IData(map.toMap.map(x => x._1 -> x._2.toSeq)))
  }

  def setOncoTreeCancerTypes(ids : MSeq[String]) {
    this.setSequence(SampleAggregateQuery.ONCOTREE_CANCER_TYPE, ids)
  }

  def setWhoCancerTypes(ids : MSeq[String]) {
    this.setSequence(SampleAggregateQuery.WHO_CANCER_TYPE, ids)
  }

  def setSampleTypeMap(map : MMap[String,String]) {
    this.setMap(SampleAggregateQuery.SAMPLE_TYPE_BUILD_MAP, map.toMap)
  }

  def setDescription(desc : String) {this.setString(SampleAggregateQuery.DESCRIPTION, desc)}

  /**
   * An unset description reads as "".
   */
  def getDescription : String = {this.retrieveString(SampleAggregateQuery.DESCRIPTION,"")}

  def getSampleTypeMap: Map[String, String] = {
    this.retrieveMap(SampleAggregateQuery.SAMPLE_TYPE_BUILD_MAP)
  }

  def getQueryString = {
    this.retrieveString(SampleAggregateQuery.SEARCHSTRING, "")
  }

  def getAttributeQuery: JMap[String, JList[String]] = {
    // Reads the cache directly. If the entry is absent or not a Map, the result is an empty map.
    this.cache get(SampleAggregateQuery.ATTRIBUTE_QUERY) match {
      case Some(map : Map[String, Seq[String]]) => map.map(x => x._1 -> seqAsJavaList(x._2))
      case _ => Map.empty[String, JList[String]]
    }
  }

  def getOncoTreeCancerTypes: Option[Array[String]] = {
    this.retrieveArray(SampleAggregateQuery.ONCOTREE_CANCER_TYPE)

  }

  def getWhoCancerTypes : Option[Array[String]] = {
    this.retrieveArray(SampleAggregateQuery.WHO_CANCER_TYPE)
  }
}

object SampleAggregateQuery{
  val ENTITY_TYPE = "aggregate-query"
  val SEARCHSTRING = "search-query"


  val ATTRIBUTE_QUERY = "attribute-map"
  val ONCOTREE_CANCER_TYPE = "oncotree-cancer-type"
  val WHO_CANCER_TYPE = "who-cancer-type"
  val SAMPLE_TYPE_BUILD_MAP = "sample-stype-build"

  val DESCRIPTION = "description"

  def list(dataStore: DataStore): Seq[String] = {
    dataStore.keys(ENTITY_TYPE)
  }

  def listStoredSearches(dataStore : DataStore): Seq[SampleAggregateQuery] = {
    // Each search is loaded from the store on construction, so listing N searches performs N
    // reads.
    this.list(dataStore) map(k => new SampleAggregateQuery(dataStore, k))
  }
}
