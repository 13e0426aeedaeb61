package bd.domainentities.core

import java.io.BufferedReader

import bd.dbentities.core.{DataStore, IData, LPath, ResourceStore}
import legacy.bd.util.TabbedReader

class VariantDetailRegionSelectionConfig(dataStore: DataStore, org: String, build: String) 
    extends BdJsonEntity(dataStore, VariantDetailRegionSelectionConfig.REGION_SELECT) {
  
  def storeRegionSelection(selections: collection.Map[String, Seq[String]]) {
    data.store(LPath(org, build), IData(selections.toMap))
  }
  
  def retrieveRegionSelection(): Map[String, Seq[String]] = {
    val idata = data.retrieve(LPath.toPath(LPath(org, build)))
    val rawmap = idata.getMap("").getOrElse(Map.empty)
    // Erasure means only the Seq type is checked here, not its element type; any stored value that
    // is not a Seq becomes an empty sequence.
    rawmap.transform { (k, v) =>
      v match {
        case seq: Seq[String] => seq
        case _                => Seq.empty[String]  // Return empty sequence if data is in unexpected form for the item
      }
    }
  }
}

/* Companion object */
object VariantDetailRegionSelectionConfig {
  
  val REGION_SELECT = "region-selection"
  
  val PATHOGENIC = "pathogenic"
  val BENIGN     = "benign"
  val NONE       = "none"
  
  private val defaultSelectionFilename = "VariantDetailsDefaultSelection.tsv"
  
  /*
   * Returns the path to the default region selection file for the given build
   */
  def defaultSelectionPath(build: String) = s"Organisms/Human/$build/$defaultSelectionFilename"
  
  def streamDefaultSelections(build: String, resourceStore: ResourceStore) = {
    getDefaultSelectionsStream(build, resourceStore) match {
      case Some(reader) => parseMapFromStream(reader)
      // A missing default file for the build yields no selections rather than an error.
      case None         => Map.empty[String, Seq[String]]
    }
  }
  
  // Groups the tab-separated rows by their second column and keeps the third column of each row
  private def parseMapFromStream(reader: BufferedReader) = {
    val tabs = TabbedReader.getAll(reader)
    // Rows with fewer than three fields throw. Example: rows "a\tX\tp" and "b\tX\tq" give X ->
    // Seq(p, q).
    tabs.groupBy(_(1)).mapValues(_.map(_(2)).toSeq)
  }
  
  private def getDefaultSelectionsStream(build: String, resourceStore: ResourceStore) =
    resourceStore.stream(defaultSelectionPath(build)).map(_.toStreamable).map(_.reader)
}
