/*
 * Describes a user-defined column layout for data files, giving the column name used for each role
 * (chromosome, start, end, log2 ratio, B allele frequency) plus a Probe or Segment structure, and
 * keeps all such layouts in one shared cached store. The companion converts between instances,
 * string arrays in headers order and per-name parameter maps keyed by the header constants.
 * updateCache checks that names are unique ignoring case and then replaces the whole cache, and
 * persist delegates to the store. allTypes, getByName and typeNames all read through allTypesMap
 * on that lazily built store.
 */
package bd.domainentities

import bd.dbentities.core.{DataStore, IData}
import bd.domainentities.core.{NexusUser, SmallCachedEntity}
import legacy.bd.util.CompletionException

/**
 * The constructor is private. The companion's apply turns null fields into empty strings, while
 * createFromArray, createEmpty and allTypes build instances directly.
 */
class CustomFileType private(val name: String,
                             val chromosomeColumn: String,
                             val startColumn: String,
                             val endColumn: String,
                             val log2RatioColum: String,
                             val bAllFreqColumn: String,
                             val structure: String) {
  /**
   * Returns the first problem found, or None. Position i of the checked array matches headers(i),
   * so an empty name is reported as "Data Type". For example, name "A" with an empty
   * chromosomeColumn gives firstEmpty 1 and "Chromosome is not defined". bAllFreqColumn is
   * optional and not checked here.
   */
  def validate: Option[String] = {
    val firstEmpty = Array(name, chromosomeColumn, startColumn, endColumn, log2RatioColum).indexWhere(_.isEmpty)
    if (firstEmpty >= 0) {
      Some(CustomFileType.headers(firstEmpty) + " is not defined")
    } else if( ! (CustomFileType.PROBE == structure || CustomFileType.SEGMENT == structure) ) {
      Some(CustomFileType.STRUCTURE + " should be " + CustomFileType.PROBE + " or " + CustomFileType.SEGMENT)
    }  else if (CustomFileType.SEGMENT == structure && !bAllFreqColumn.isEmpty) {
      Some("SNP segments not supported")
    }  else None
  }

  /**
   * Keys are the header constants and empty values are dropped, so paramMapToArray must restore
   * them as empty strings. The name is left out because the store uses it as the outer key.
   */
  private def toParamMap: Map[String, String] = {
    Map(CustomFileType.CHROMOSOME -> chromosomeColumn,
    CustomFileType.START -> startColumn,
    CustomFileType.END -> endColumn,
    CustomFileType.LOG2RATIO -> log2RatioColum,
    CustomFileType.B_ALL_FREQ -> bAllFreqColumn,
    CustomFileType.STRUCTURE -> structure).filter(_._2.nonEmpty)
  }
}

object CustomFileType {

  val CHROMOSOME = "Chromosome"
  val START = "Start"
  val END = "End"
  val LOG2RATIO = "Log2Ratio"
  val B_ALL_FREQ = "B Allele Freq"
  val STRUCTURE = "Structure"
  val PROBE = "Probe"
  val SEGMENT = "Segment"

  val DATA_TYPE = "Data Type"
  val CN_SEG = "CN Seg"
  val CN_PROBES = "CN Probes"
  val CN_SNP_PROBES = "CNSNP Probes"

  def headers: Array[String] = Array(DATA_TYPE, CHROMOSOME, START, END, LOG2RATIO, B_ALL_FREQ, STRUCTURE)

  def apply(name: String, chromosomeColumn: String, startColumn: String, endColumn: String, log2RatioColum: String, bAllFreqColumn: String, structure: String)= {
    def nullToEmpty(s: String): String = Option(s).getOrElse("")
    new CustomFileType(nullToEmpty(name), nullToEmpty(chromosomeColumn),
      nullToEmpty(startColumn), nullToEmpty(endColumn), nullToEmpty(log2RatioColum),
      nullToEmpty(bAllFreqColumn), nullToEmpty(structure))
  }

  /**
   * Inverse of toParamMap: builds a row in headers order, name first, with "" for any missing key.
   */
  private def paramMapToArray(name: String, params: Map[String, String]): Array[String] = {
    def paramOrEmpty(key: String) = params.getOrElse(key, "")
      Array(name, paramOrEmpty(CHROMOSOME), paramOrEmpty(START), paramOrEmpty(END),
        paramOrEmpty(LOG2RATIO), paramOrEmpty(B_ALL_FREQ), paramOrEmpty(STRUCTURE))
     }

  /**
   * Builds one row per stored type, ordered as the map's keys iterate, which is not sorted.
   */
  def allTypesMatrix(): Array[Array[String]] = {
    val allTypeMap = dataStore.allTypesMap
    allTypeMap.keys.toArray.map{key => paramMapToArray(key, allTypeMap(key))}
  }

  def allTypes: Array[CustomFileType] = dataStore.allTypesMap.map{case (k, v) =>
    new CustomFileType(k, v.getOrElse(CHROMOSOME, ""), v.getOrElse(START, ""), v.getOrElse(END, ""), v.getOrElse(LOG2RATIO, ""),  v.getOrElse(B_ALL_FREQ, ""), v.getOrElse(STRUCTURE, ""))}.toArray

  /**
   * Positional, in headers order. It needs at least seven elements, otherwise it throws
   * ArrayIndexOutOfBoundsException, and null entries are kept as they are.
   */
  def createFromArray(values: Array[String]) = new CustomFileType(values(0), values(1), values(2), values(3), values(4), values(5), values(6))

  def createEmpty = new CustomFileType("", "", "", "", "", "", "")

  def typeNames: Array[String] = {
    dataStore.allTypesMap.keys.toArray
  }

  /**
   * Unknown names raise IllegalArgumentException carrying the name. A found entry is built through
   * apply, so none of its fields is null.
   */
  def getByName(name: String) = {
    val mapForName = dataStore.allTypesMap.get(name)
    if(mapForName.isDefined){
      val arr = paramMapToArray(name, mapForName.get)
      CustomFileType(arr(0), arr(1), arr(2), arr(3), arr(4), arr(5), arr(6))
    }
    else{
      throw new IllegalArgumentException(name)
    }
  }

  def updateCache(allTypes: Array[CustomFileType]) = {
    // type names must be unique regardless of case
    val duplicate = allTypes.groupBy { _.name.toLowerCase()}.find( gr => gr._2.size > 1)
    if(duplicate.isEmpty) {
      dataStore.updateCache(allTypes)
    }
    else{
      // The message uses the lowercased key, so "Tab" and "tab" give "tab already exists.", and
      // the cache is left unchanged.
      throw new CompletionException(duplicate.get._1 + " already exists.")
    }
  }

  def persist() = dataStore.persist()

  /**
   * Built on first access, which is also when the store's refresh() runs.
   */
  lazy val dataStore: CustomFileTypesStore = new CustomFileTypesStore(NexusUser.user.systemStore().systemData)

  protected class CustomFileTypesStore(dataStore: DataStore) extends SmallCachedEntity(dataStore, "custom-file-types") {

    /**
     * Throws NoSuchElementException for an unknown type name.
     */
    def mapForType(fpt: String): Map[String, String] = {
      allTypesMap(fpt)
    }

    def allTypesMap: Map[String, Map[String, String]] = {
      // The type arguments are unchecked, so only the outer Map class is verified. An absent value
      // yields an empty map, and any other value raises IllegalStateException.
      cache().get match {
        case Some(map: Map[String, Map[String, String]] @unchecked) => map
        case None => Map[String, Map[String, String]]()
        case f => throw new IllegalStateException(f.toString)
      }
    }

    def updateCache(fileTypes: Array[CustomFileType]) {
      val theMap = fileTypes.map{ ft =>
        ft.name -> ft.toParamMap
      }
      // Replaces the whole cache. If names repeat in fileTypes, toMap keeps the last one.
      cache = IData(theMap.toMap)
    }

    // Runs once during construction, before any method of the store is called.
    refresh()

    def typeNames: Array[String] = {
      allTypesMap.keySet.toArray
    }
  }

}
