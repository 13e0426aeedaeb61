/*
 * Holds a gene panel as two IData maps: an indexed one carrying the panel name, and a serialized
 * one carrying the row list under BASE_ROWS. The companion builds instances from a DataStore, from
 * a wrapping IData or from a list of symbols, and writes both parts back through save. Rows are
 * built as IData by makeRowIData and read through the Row view. The class keeps a tableData copy
 * of the rows that addRow and clearRows mirror into serializedData.
 */
package bd.domainentities.core

import legacy.bd.cgh.ChromosomeRegion
import bd.dbentities.core.{DataStore, IData}

import scala.collection.immutable.TreeMap
import scala.collection.JavaConversions._

object GenePanelDbData {
  val ENTITY_NAME = "gene-panel"
  val CUSTOM_PANEL = "custom-panel"
  val SERIALIZED_DATA = "sdata"
  val INDEXED_DATA = "data"

  val BASE_ROWS = "rows"
  val PANEL_NAME = "panel-name"

  val LABEL = "label"
  val SYMBOL = "symbol"
  val REGION = "region"
  val COVERAGE_TRANSCRIPTS = "transcripts"
  val COVERAGE_EXONS = "exons"
  val COVERAGE_THRESHOLD = "min-read"

  def empty: GenePanelDbData = {
    val data = IData.empty
    val sData = IData.empty
    new GenePanelDbData(data, sData)
  }

  def apply(objRoot: DataStore): GenePanelDbData = {
    val data = objRoot(INDEXED_DATA)
    val sData = objRoot.retrieve(SERIALIZED_DATA)
    new GenePanelDbData(data, sData)
  }

  def apply(pname: String, symbolsOnly: Seq[String]): GenePanelDbData = {
    val result = GenePanelDbData.empty
    for (sym <- symbolsOnly)
      result.addRow(GenePanelDbData.makeRowIData(sym))
    return result
  }

  /**
   * Reads both parts from the entries keyed "data" and "sdata", the same layout toIData produces.
   */
  def apply(pname: String, idata: IData): GenePanelDbData = {
    val data = IData(idata.get(INDEXED_DATA))
    val sData = IData(idata.get(SERIALIZED_DATA))
    new GenePanelDbData(data, sData)
  }

  def save(data: GenePanelDbData, subStore: DataStore): Unit = {
    subStore(INDEXED_DATA) = data.indexedData
    subStore.storeIData(SERIALIZED_DATA, data.serializedData)
  }

  /**
   * Label and symbol are always stored; region, transcripts, exons and threshold are added only
   * when non-null, non-empty or positive. A threshold of 0 leaves no "min-read" key, which Row
   * reads back as 0.0. Regions are stored in their serialized form.
   */
  def makeRowIData(label: String, symbol: String, chromReg: ChromosomeRegion, transcripts: java.util.List[String], exons: java.util.List[ChromosomeRegion], coverageThresh: Double): IData = {
    var result = IData.empty
    result += ((LABEL, label))
    result += ((SYMBOL, symbol))
    if (chromReg != null)
      result += ((REGION, chromReg.serialize))
    if (transcripts != null && !transcripts.isEmpty()) {
      result += ((COVERAGE_TRANSCRIPTS, asScalaBuffer(transcripts)))
    }
    if (exons != null && !exons.isEmpty()) {
      result += ((COVERAGE_EXONS, asScalaBuffer(exons).map(_.serialize)))
    }
    if (coverageThresh > 0) {
      result += ((COVERAGE_THRESHOLD, coverageThresh))
    }
    result
  }

  def makeRowIData(symbol: String): IData = {
    IData(TreeMap(SYMBOL -> symbol))
  }

  class Row(private val data: IData) {
    /**
     * Falls back to symbol when no label is stored, so a row from makeRowIData("ABC") reports
     * label "ABC".
     */
    def label = data.getString(LABEL).getOrElse(symbol)

    def symbol = data.getString(SYMBOL).getOrElse("")
    def regionString = data.getString(REGION).getOrElse("")

    def transcript: Seq[String] = data.getSeq(COVERAGE_TRANSCRIPTS).getOrElse(Seq.empty)

    def exonStrings: Seq[String] = data.getSeq(COVERAGE_EXONS).getOrElse(Seq.empty)
    def coverageThresh = data.getDouble(COVERAGE_THRESHOLD).getOrElse(0.0)
  }
}
class GenePanelDbData(private var indexedData: IData, private var serializedData: IData) {

  /**
   * Built once from serializedData at construction; addRow and clearRows then rewrite BASE_ROWS so
   * both stay in step.
   */
  private var tableData: Seq[IData] = getTable(serializedData)

  private def getTable(sData: IData): Seq[IData] = {
    // stored rows are raw values; wrap each one as IData
    val raw: Seq[Any] = sData.getSeq(GenePanelDbData.BASE_ROWS).getOrElse(Seq.empty)
    raw.map(r => IData(r))
  }

  def setPanelName(pname: String): Unit = {
    indexedData += ((GenePanelDbData.PANEL_NAME, pname))
  }

  def getPanelName(): String = indexedData.getString(GenePanelDbData.PANEL_NAME).getOrElse("")

  def addRow(row: IData): Unit = {
    // Storing the whole sequence replaces BASE_ROWS on each call rather than merging into it.
    tableData :+= row
    serializedData += ((GenePanelDbData.BASE_ROWS, tableData))
  }

  def clearRows(): Unit = {
    tableData = Seq.empty
    serializedData += ((GenePanelDbData.BASE_ROWS, tableData))
  }

  def getTableSize(): Int = tableData.size

  /**
   * r must lie in 0 until getTableSize, or the Seq lookup throws.
   */
  def getRow(r: Int) = new GenePanelDbData.Row(tableData(r))



  def toIData(): IData = {
    return IData(TreeMap(
      GenePanelDbData.INDEXED_DATA -> indexedData,
      GenePanelDbData.SERIALIZED_DATA -> serializedData))
  }
}
