/*
 * Copies per-sample factor values from a tab-separated table into a project. The header's first
 * cell must be "Sample" or "Sample Name", and its other cells name the factors. Each data row
 * whose first cell names an existing sample becomes a map of its nonempty values, which is passed
 * to the sample's updateFactors inside the project's sample transaction. The result is an error
 * message, or None when the rows were processed.
 */
package bd.domainentities.core

import bd.common.io.IOUtil
import java.io.File
import scala.collection.mutable

class Factors(private val project: Project) {


	def updateFromFile(file: File): Option[String] = {
		IOUtil.processTabbedLines[Option[String]](
			file, updateFromIterator
		)
	}
	
	def updateFromIterator(iterator: Iterator[Array[String]]): Option[String] = {
		if (!iterator.hasNext) {
			Some("The file is empty.")
		} else {
		val first = iterator.next()
		
		// && binds tighter than ||, so the header is rejected when it is empty or its first cell
		// is neither label.
		if (first.length < 1 || first(0) != "Sample" && first(0) != "Sample Name") {
			//the file does not have the proper format.
			Some("Wrong file format.")
		} else {
			iterator.foreach(
				strings => {
					if (strings.length > 0) {
						val sampleNameElement = strings(0)
						// Empty rows and rows for unknown samples are skipped without any message.
						project.existingSample(sampleNameElement) match {
							case Some(sample) => {
								val valueMap = new mutable.HashMap[String, String]
								// With header Sample, Dose, "", Time and row S1, 5, x, the map is
								// {Dose -> 5}: the blank header column is skipped, and the row has
								// no Time cell.
								for (column <- 1 until first.length) {
									val factorNameElement = first(column)
									if (factorNameElement.length > 0) {
										if (strings.length > column) {
											val factorValueElement = strings(column)
											if (factorValueElement.length > 0) {
												//TODO: Consider eliminating superfluous whitespace
												valueMap(factorNameElement) = factorValueElement
											}
										}
									}
								}
								project.transactSampleWithThrowRuntime[Unit](sample, () => sample.updateFactors(valueMap.toMap))
							}
							case None => {
								//we ignore this line.
							}
						}
					}
				}
			)
			
			None
		}				
		}

	}
	
	
	
}
