/*
 * Manages the SV section of a sample's stored data, writing every value under paths rooted at
 * SV_KEY through the wrapped DNASampleData. The raw file, events file, extension table and
 * classification summary are each written only after testStaging. The extension table is built
 * from SvTuple rows, and its classification column is summarized and saved. SvData keeps volatile
 * copies of some stored values, filled by populate from a loaded map and refreshed by the matching
 * store calls.
 */
package bd.domainentities.core

import java.io.{File, InputStream}

import bd.dbentities.core.{FileReference, IData, LPath}
import bd.dbentities.DomainConstants._
import bd.dbentities.EventConstants
import bd.collections.primitive.{BooleanFormat, StringFormat}
import bd.collections.tbl.{Tuple, TblBuilder, Header}
import scala.collection.JavaConversions._

object SvData {
    val MISSING_EVENTS_FILE = "Missing SV events file"
    
    /**
     * Builds the two-level path SV_KEY/field; EVENTS_RELPATH is made with it.
     */
    private def fieldPath(field : String) : LPath = LPath(SV_KEY, field)
    
    val EVENT_KEY = "events"
    val DATA_TYPE = "data_type"
    val SV_EXT_DATA = "sv-extension"
    val SV_DECISION_TREE_NAME = "decision_tree_name"
    val SV_DECISION_TREE_NAME_RELPATH = LPath(SV_KEY, SV_DECISION_TREE_NAME)
    val CLASSIFICATION_SUMMARY = "cls_sum"
    
    val EVENTS_RELPATH = fieldPath(EVENT_KEY)
    
    val UUID_IND = EventConstants.SV_UUID_IND
    val NOTES_IND = EventConstants.SV_NOTES_IND
    
    val CLASSIFICATION_COL_IND = EventConstants.SV_CLASSIFICATION_COL_IND
    
    val AUDIT_COL_IND = EventConstants.SV_AUDIT_COL_IND
    
    val PRE_CLASSIF_NOTES_IND = EventConstants.SV_PRE_CLASSIF_NOTES_IND
    
    val MARKED_EVENTS_IND = EventConstants.SV_MARKED_EVENTS_IND
    
    val VARIANT_INTERPRETATION_IND = EventConstants.SV_VARIANT_INTERPRETATION_IND
    
    //container to transfer SV extension data
    class SvTuple(val uuidStr : String, val notes:String, val classification:String, val audits : String, val preClassificationNote : String, val mark: Boolean, val variantInterpretation : String) extends Tuple {
      /**
       * Patterns on the index constants match by equality, so an index that is not one of these
       * seven throws MatchError.
       */
      override def apply(ind:Int) : Any = ind match {
          case UUID_IND => uuidStr
          case NOTES_IND => notes
          case CLASSIFICATION_COL_IND => classification
          case AUDIT_COL_IND => audits
          case PRE_CLASSIF_NOTES_IND => preClassificationNote
          case MARKED_EVENTS_IND => mark
          case VARIANT_INTERPRETATION_IND => variantInterpretation
      }
      /**
       * Reports the seven columns of EXT_HEADER, so the width matches the table the rows are added
       * to.
       */
      override def length = EXT_HEADER.size
    }
    
    /**
     * Column layout of the stored extension table; SvTuple and SvTupleIterator read columns by the
     * index constants above, which are taken as positions in this header.
     */
    private val EXT_HEADER = Header(("uuid", new StringFormat),
                                    ("notes", new StringFormat),
                                    ("classification", new StringFormat),
                                    ("audits", new StringFormat),
                                    ("preclassification", new StringFormat),
                                    ("mark", new BooleanFormat),
                                    ("variantInterpretation", new StringFormat))
      
    class SvTupleIterator(iter: Iterator[Tuple]) extends Iterator[SvTuple] {
        def hasNext() : Boolean = iter.hasNext
        /**
         * Rebuilds each row as an SvTuple, reading the text columns with s and the mark with b;
         * the single match case only binds the row.
         */
        def next() : SvTuple = iter.next() match {case tuple => new SvTuple(tuple.s(UUID_IND), tuple.s(NOTES_IND), tuple.s(CLASSIFICATION_COL_IND), tuple.s(AUDIT_COL_IND), tuple.s(PRE_CLASSIF_NOTES_IND), tuple.b(MARKED_EVENTS_IND),tuple.s(VARIANT_INTERPRETATION_IND))}
    }
}

class SvData(dnaSampleData  : DNASampleData) {
    /**
     * Cached copies of stored values, volatile so other threads see the latest write; _exists
     * starts false.
     */
    @volatile private var _exists : Boolean = _
    @volatile private var _hasEvents : Boolean = _
    @volatile private var clsSum : Map[String, Int] = Map.empty
    @volatile private var _dTName : Option[String] = None
    @volatile private var _dataType :String = ""
    @volatile private var _fileName :String = ""
    
    //true once populated with non-empty sv data
    def exists = _exists
    
    def dataType = _dataType
    
    def fileName = _fileName

    /**
     * The cache is updated only after the save returns.
     */
    private def updateDataTypeName(dataType:String) = {
      dnaSampleData.saveDataAt(LPath(SV_KEY, SvData.DATA_TYPE), IData(dataType))
      _dataType = dataType
    }
    
    def create(file : File, dataType : String) = {
        dnaSampleData.testStaging
        updateDataTypeName(dataType)
        dnaSampleData.store(LPath(SV_KEY, SV_FILE, file.getName), file, FileReference.RAW)
        this
    }
    
    def create(cpyFilePath : LPath, dataType : String) = {
        dnaSampleData.testStaging
        updateDataTypeName(dataType)
        // Copies into the SV_FILE folder itself; no file name is added to the target path.
        dnaSampleData.copy(cpyFilePath, LPath(SV_KEY, SV_FILE))
        this
    }
    
    /**
     * An empty map only clears _exists and leaves the other cached fields as they were; values of
     * the wrong type fall back to an empty map, None or "".
     */
    private[core] def populate(data : Map[String, Any]) = {
        if (!data.isEmpty) {
            _exists = true
            _hasEvents = data contains SvData.EVENT_KEY
            clsSum =  data.getOrElse(SvData.CLASSIFICATION_SUMMARY, Map.empty) match {case m:Map[String, Int]@unchecked => m case _ => Map.empty}
            _dTName  = data.getOrElse(SvData.SV_DECISION_TREE_NAME, None) match {case s:String => Some(s) case _ => None}
            _dataType  = data.getOrElse(SvData.DATA_TYPE, None) match { case s:String => s case _ => ""}
            // Takes the smallest key of the TreeMap; with keys "b" and "a" the file name is "a".
            _fileName  = data.getOrElse(SV_FILE, None) match { case t:scala.collection.immutable.TreeMap[String, _]@unchecked => t.firstKey case _ => ""}
        } else {
            _exists = false
        }
    }
    
    def storeEvents(file : File) = {
        dnaSampleData.testStaging
        // Stored as JSON at the events path that eventsStream reads.
        dnaSampleData.store(LPath(SV_KEY, SvData.EVENT_KEY), file, FileReference.JSON)
        _hasEvents = true
    }
    
    def storeClassificationsSummaryMap(values : Map[String, Int]) = {
        dnaSampleData.testStaging
        dnaSampleData.saveDataAt(LPath(SV_KEY, SvData.CLASSIFICATION_SUMMARY), IData(values))
        // A null argument leaves an empty map cached rather than null.
        clsSum = if (values != null) values else Map.empty
    }
    
    /**
     * Converted to a java.util.Map by the JavaConversions implicits imported above.
     */
    def classificationSummary() : java.util.Map[String, Int] = clsSum
    
    def storeSvExtension(svs : Iterator[SvData.SvTuple]) = {
        val builder = new TblBuilder(SvData.EXT_HEADER)
        // The whole iterator is consumed before testStaging is checked.
        for (x <- svs)
            builder.add(x)
        dnaSampleData.testStaging
        val svEvents = builder.extract
        dnaSampleData.store(LPath(SV_KEY, SvData.SV_EXT_DATA), Some(svEvents))
        // The summary comes from the classification column of the table just stored, and
        // storeClassificationsSummaryMap saves it and refreshes clsSum.
        val summary = new SvEventClassificationSummary().calculateSummary(svEvents.columns(SvData.CLASSIFICATION_COL_IND))
        storeClassificationsSummaryMap(summary)
    }
    
    def retrieveSvExtension() : SvData.SvTupleIterator = 
        // When no table is stored, an empty table with the same header is used, so the iterator
        // simply has no rows.
        new SvData.SvTupleIterator((dnaSampleData.retrieveTbl(LPath(SV_KEY, SvData.SV_EXT_DATA)) 
                               getOrElse new TblBuilder(SvData.EXT_HEADER).extract).iterator.iter)
    
    /**
     * Streams only the first key listed under SV_FILE; when no keys are listed it returns None.
     */
    def streamSvFile() = dnaSampleData.keys(LPath(SV_KEY, SV_FILE)) match  { case fnameList if !fnameList.isEmpty => dnaSampleData.stream(LPath(SV_KEY, SV_FILE, (fnameList.head)))  case _ => None }
    
    /**
     * Throws a RuntimeException with MISSING_EVENTS_FILE when no events file is stored.
     */
    def eventsStream : InputStream = dnaSampleData.stream(SvData.EVENTS_RELPATH).getOrElse(throw new RuntimeException(SvData.MISSING_EVENTS_FILE)).toStreamable.inputStream
    
    /**
     * Set by populate and by storeEvents.
     */
    def isSvProcessed : Boolean = _hasEvents
    
    def dTName : Option[String] = _dTName

     
    def getSvDecisionTreeName : String = 
        // Reads the stored value, not the cached _dTName, and falls back to the sample's array
        // decision tree name.
        dnaSampleData.getDataAt(SV_KEY).getString(SvData.SV_DECISION_TREE_NAME).getOrElse(dnaSampleData.getArrayDecisionTreeName)
    
    def updateSvDecisionTreeName(name : String) = {
        dnaSampleData.saveDataAt(SvData.SV_DECISION_TREE_NAME_RELPATH, IData(name))
        // Option turns a null name into None, so dTName never holds Some(null).
        _dTName = Option(name)
    }
}
