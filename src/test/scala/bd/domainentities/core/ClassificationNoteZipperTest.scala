/*
 * Zips per-region classifications and notes into one genome table, then unzips them against a set
 * of calls and checks that each call region gets back its own classification and notes. Regions
 * with neither are left out of the zipped table and are refilled with an empty string and no
 * notes. Calls that do not match the zipped rows are rejected.
 */
package bd.domainentities.core

import java.util.Date

import legacy.bd.cgh.model.{ValuedRegionList, ValuedRegionLists}
import legacy.bd.cgh.{ValuedGenome, ValuedRegions}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.collection.JavaConverters._

class ClassificationNoteZipperTest {
  @Test def zipThenUnzipGivesValuesBack(): Unit = {
    val m = Tiny.load("u37")
    def genome[T](vals: (String, Int, Int, T)*): ValuedGenome[T] = {
      val b = ValuedRegionLists.create[T](m)
      for ((c, s, e, v) <- vals) b.add(ValuedRegions.create[T](m, m.getChromosomeIndex(c), s, e, v))
      new ValuedGenome[T](b.extract())
    }
    def show[T](g: ValuedGenome[T]) = g.availableChromosomes.asScala.toSeq.flatMap(c => g.get(c.intValue).asScala.map { vr =>
      // Arrays are turned into lists so that note arrays can be compared as text.
      vr.getRegion.serialize + "=" + (vr.getValue match { case a: Array[_] => a.toList; case v => v }) })
    val calls = genome[Integer](("chr1", 1, 50, 1), ("chr1", 60, 100, 2), ("chr2", 10, 20, 3), ("chrX", 5, 9, 1))
    val note = Note("alice", new Date(1234567L), "<b>check</b>")
    val classif = genome(("chr1", 1, 50, "Pathogenic"), ("chr1", 60, 100, ""), ("chr2", 10, 20, ""))
    val notes = genome[Array[Note]](("chr1", 60, 100, Array(note)), ("chr2", 10, 20, Array()))
    val z = new ClassificationNoteZipper(m)
    // chr1 keeps both rows because one has a classification and the other a note; chr2 has
    // neither, so it has no rows.
    val zipped = z.zipClassificationsAndNotes(classif, notes)
    // rows only for regions with a classification or a note
    assertEquals(Map("chr1" -> 2, "chr2" -> 0), zipped.chroms.mapValues(_.rowCount))
    val back = z.unzipClassificationsAndNotes(zipped, calls)
    // Unzipping follows the calls, so chrX, absent from both inputs, gets an empty classification
    // and no notes.
    assertEquals(Seq("chr1:1-50=Pathogenic", "chr1:60-100=", "chr2:10-20=", "chrX:5-9="), show(back.first))
    assertEquals(Seq("chr1:1-50=List()", "chr1:60-100=" + Seq(note), "chr2:10-20=List()", "chrX:5-9=List()"), show(back.second))

    // createEmpty gives every call region an empty classification and an empty note array.
    val empty = z.createEmpty(calls)
    assertEquals(Seq("chr1:1-50=", "chr1:60-100=", "chr2:10-20=", "chrX:5-9="), show(empty.first))
    assertTrue(empty.second.get("chr2").asScala.forall(_.getValue.isEmpty))
    // A call set whose region differs from the zipped rows is rejected.
    assertThrows(classOf[IllegalStateException], () => z.unzipClassificationsAndNotes(zipped, genome[Integer](("chr1", 1, 40, 1))))
  }
}
