/*
 * Converts between two per-chromosome region lists, classification strings and note arrays, and
 * one GenomeData table whose rows hold start, end, classification and notes as JSON text. Zipping
 * merges both lists for each chromosome through a lazy merge iterator into table rows and leaves
 * out regions whose value is empty. Unzipping walks the regions of a calls genome and rebuilds
 * both lists from the table, giving empty values to regions that have no row. Both directions
 * share tableHeader, so the column order must stay the same in the header, in ClassNoteRegionTuple
 * and in the index reads of regionsForChrom.
 */
package bd.domainentities.core

import java.util

import legacy.bd.cgh.{ValuedGenome, ValuedRegions}
import bd.collections.genome.GenomeData
import bd.collections.primitive.{IntFormat, StringFormat}
import bd.collections.tbl.{Header, Tbl, TblBuilder, Tuple}
import bd.dbentities.core.IData
import legacy.bd.cgh.model.{OrganismInfo, ValuedRegionList, ValuedRegionLists}
import legacy.bd.util.Pair

class ClassificationNoteZipper(organism: OrganismInfo) {
  /**
   * Classification and notes lists for one chromosome, as returned by regionsForChrom.
   */
  type ClassifNotesLists = Pair[ValuedRegionList[String], ValuedRegionList[Array[Note]]]

  /**
   * Columns are read back by position, 0 to 3, so reordering them breaks unzipping.
   */
  private val tableHeader = Header("start" -> new IntFormat(), "end" -> new IntFormat(),
                                   "Classif" -> new StringFormat(),
                                   "Notes" -> new StringFormat())

  def zipClassificationsAndNotes(classifications: ValuedGenome[String],
                                 notes: ValuedGenome[Array[Note]]): GenomeData = {
    var chrToTblMap = Map[String, Tbl]()
    // Union of the chromosome numbers in both genomes, so a chromosome that has only notes or only
    // classifications still gets a table.
    val jSet = new util.HashSet[Integer]()
    jSet.addAll(classifications.availableChromosomes())
    jSet.addAll(notes.availableChromosomes())
    import scala.collection.JavaConversions.asScalaSet
    val scalaSet: collection.mutable.Set[Integer] = jSet
    for (chr <- scalaSet) {
      // Tables are keyed by the organism's chromosome object rather than by its number.
      chrToTblMap += organism.getChromosomeByNumber(chr) ->
	tblForChromosome(classifications.get(chr), notes.get(chr))
    }
    new GenomeData(tableHeader, chrToTblMap)
  }

  def unzipClassificationsAndNotes(
      notesAndClassifications: GenomeData, calls: ValuedGenome[Integer]): 
  Pair[ValuedGenome[String], ValuedGenome[Array[Note]]] = {
    // Only chromosomes present in calls are rebuilt, and table entries for any other chromosome
    // are ignored.
    val allChroms = calls.availableChromosomes()
    
    val classifMap = new util.HashMap[Integer, ValuedRegionList[String]](allChroms.size * 2)
    val notesMap = new util.HashMap[Integer, ValuedRegionList[Array[Note]]](allChroms.size * 2)
    import scala.collection.JavaConversions.asScalaSet
    for (chr <- allChroms) {
      // A chromosome with no table gets an empty Tbl, so each of its call regions receives empty
      // values.
      val classifNotesFor = regionsForChrom(
        chr, notesAndClassifications.chroms.getOrElse(organism.getChromosomeByNumber(chr), new TblBuilder(tableHeader).extract()),
                                            calls.get(chr))
      classifMap.put(chr, classifNotesFor.first)
      notesMap.put(chr, classifNotesFor.second)
    }
    Pair.create(new ValuedGenome(organism, classifMap),
                new ValuedGenome(organism, notesMap))
  }
  
  def createEmpty(calls: ValuedGenome[Integer]): Pair[ValuedGenome[String],
      ValuedGenome[Array[Note]]] = 
    // With an empty GenomeData, every call region maps to an empty classification and an empty
    // note array.
    unzipClassificationsAndNotes(GenomeData.empty(), calls)
  
  private def tblForChromosome(classif: ValuedRegionList[String], 
      notes: ValuedRegionList[Array[Note]]): Tbl = {
    val tblBuilder = new TblBuilder(tableHeader)
    val iter = listsToIterator(classif, notes)
    while (iter.hasNext) {
      tblBuilder.add(iter.next())
    }
    tblBuilder.extract()
  }
  
  /**
   * Merges two lists ordered by start, like a merge sort. Regions with equal starts become one
   * row; otherwise the region with the smaller start is emitted alone, with "" or "[]" in the
   * other column. Example: classes (0,10,"A"),(20,30,"") and notes (0,10,[n]),(40,50,[]) give the
   * row (0,10,"A",json), then skip both empty regions and end.
   */
  private def listsToIterator(
      classList: ValuedRegionList[String], notesList: ValuedRegionList[Array[Note]]):
  Iterator[Tuple] = {
    var (classNext, notesNext) = (0, 0)
    // Returns null once both lists are used up; recursion skips empty regions, one stack frame per
    // skipped region.
    def getNextTuple(): ClassNoteRegionTuple = {
      val classRegion = 
	if (classList != null && classNext < classList.size()) 
	  classList.get(classNext)
	else
	  null
      val notesRegion = 
	if (notesList != null && notesNext < notesList.size())
	  notesList.get(notesNext)
	else
	  null
      if (classRegion == null) {
	if (notesRegion == null) null
	else {
	  notesNext += 1
	  if (notesRegion.getValue().length > 0) {
	    new ClassNoteRegionTuple(notesRegion.start.toInt, notesRegion.end.toInt, "",
	                             toJsonString(notesRegion.getValue()))
	  } else {
	    getNextTuple()
	  }
	}
      } else if (notesRegion == null) {
	classNext += 1
	if (!classRegion.getValue().isEmpty) {
	  new ClassNoteRegionTuple(classRegion.start.toInt, classRegion.end.toInt,
	                           classRegion.getValue(), "[]")
	} else {
	  getNextTuple()
	}
      } else if (classRegion.start() == notesRegion.start()) {
	// Matching starts are taken to mean the same region, so the ends must agree.
	assert(classRegion.end() == notesRegion.end())
	 
	classNext += 1
	notesNext += 1
        if (classRegion.getValue().isEmpty && notesRegion.getValue().length <= 0)
	  getNextTuple()
	else {
          new ClassNoteRegionTuple(classRegion.start.toInt, classRegion.end.toInt,
                                   classRegion.getValue(), toJsonString(notesRegion.getValue()))
        }
      } else if (classRegion.start < notesRegion.start) {
        classNext += 1
        if (!classRegion.getValue().isEmpty) {
          new ClassNoteRegionTuple(classRegion.start.toInt, classRegion.end.toInt,
                                   classRegion.getValue(), "[]")
        } else {
          getNextTuple()
        }
      } else {
	notesNext += 1
        if (notesRegion.getValue().length > 0) {
          new ClassNoteRegionTuple(
            notesRegion.start.toInt, notesRegion.end.toInt, "", toJsonString(notesRegion.getValue()))
        } else {
          getNextTuple()
        }
      }
    }
    // hasNext fetches and consumes the next row, and next returns that row, so hasNext must be
    // called once before each next, as tblForChromosome does.
    new Iterator[Tuple] {
      private var nextTuple: Tuple = null 
      override def hasNext: Boolean = {
	nextTuple = getNextTuple()
	nextTuple != null
      } 
      override def next(): Tuple = nextTuple
    }
  }

  // Each note becomes a map through Note.toMap, and the sequence is rendered by IData;
  // regionsForChrom reads it back with Note.parseNotes.
  private def toJsonString(notes: Array[Note]): String = {
    val dataSeq = for (n <- notes) yield Note.toMap(n)
    IData(dataSeq.toIndexedSeq).toString()
  }

  private def regionsForChrom(chr: Int, chromValues: Tbl,
                              calls: ValuedRegionList[Integer]): ClassifNotesLists =
    // Steps through calls and table rows together. A row starting after the current call leaves
    // that call empty, and a row starting exactly there must share its end and fills it. Example:
    // calls (0,10),(10,20),(20,30) with one row (10,20,"B",...) give "", "B", "". A row starting
    // before its call throws, and null or empty calls give a pair of nulls.
    if (calls != null && !calls.isEmpty) {
      val classifCreator = ValuedRegionLists.create[String](organism)
      val notesCreator = ValuedRegionLists.create[Array[Note]](organism)
      val iter = chromValues.iterator.iter
      var currentTuple = if (iter.hasNext) iter.next() else null
      import scala.collection.JavaConversions.iterableAsScalaIterable
      for (vr <- calls) {
        val (start, end) = (vr.start.toInt, vr.end.toInt)
        if (currentTuple == null || (currentTuple.d(0) > start)) {
          classifCreator.add(ValuedRegions.create(organism, chr, start, end, ""))
          notesCreator.add(ValuedRegions.create[Array[Note]](organism, chr, start,
                                                             end, Array.empty))
        } else if (currentTuple.d(0) < start) {
          throw new IllegalStateException(currentTuple.d(0) + " is smaller than " +
                                          start)
        } else if (currentTuple.d(1) != end) {
          throw new IllegalStateException(currentTuple.d(1) + " doesn't match to " +
                                          end)
        } else {
          classifCreator.add(ValuedRegions.create(organism, chr, start, end,
                                                  currentTuple.s(2)))
          val notes = Note.parseNotes(currentTuple.s(3))
          notesCreator.add(ValuedRegions.create[Array[Note]](organism, chr, start,
                                                             end, notes))
          currentTuple = if (iter.hasNext) iter.next() else null
        }
      }
      Pair.create(classifCreator.extract(), notesCreator.extract())
    } else {
      Pair.create(null, null)
    }
  
  // Row handed to TblBuilder; indexes 0 to 3 follow the tableHeader column order.
  private class ClassNoteRegionTuple(val start: Int, val end: Int, 
      classValue: String, noteValue: String) extends Tuple {
    override def apply(ind: Int): Any = ind match {
      case 0 => start
      case 1 => end
      case 2 => classValue
      case 3 => noteValue
      case _ => throw new IndexOutOfBoundsException(ind + " for 3")
    }
    override def length: Int = 4
  }

}
