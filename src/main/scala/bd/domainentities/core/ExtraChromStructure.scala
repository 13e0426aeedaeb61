/*
 * Loads a genome's centromere regions and its telomeres, sorted into left-arm and right-arm sets.
 * The store-based load builds two paths from species and build, and returns None unless both the
 * centromere and the telomere resources are present. The stream-based load reads tab-split lines
 * of chromosome, start and end into regions with value 0. Centromeres are read first because each
 * telomere is placed on an arm by comparing its midpoint with the single centromere on its
 * chromosome.
 */
package bd.domainentities.core

import legacy.bd.cgh.{ValuedRegion, ValuedRegions, ValuedGenome}
import legacy.bd.cgh.model._
import legacy.bd.util.{CompletionException, TabbedReader}
import bd.common.io.Outputable
import bd.dbentities.core.ResourceStore

object ExtraChromStructure {
	
	val TELOMERES_FILE: String = "telomeres.txt"
	val CENTROMERES_FILE: String = "centromeres.txt"
	
	def load(organism: OrganismInfo, resourceStore: ResourceStore): Option[ExtraChromStructure ]= {
		val centFilePath = SimpleOrganismInfo.getPathString(organism.species, organism.build, CENTROMERES_FILE)
		val centStreamOpt = resourceStore.stream(centFilePath)
		val telFilePath = SimpleOrganismInfo.getPathString(organism.species, organism.build, TELOMERES_FILE)
		val telStreamOpt = resourceStore.stream(telFilePath)
		if (centStreamOpt.isDefined && telStreamOpt.isDefined) {
			Some(load(organism, centStreamOpt.get, telStreamOpt.get))
		} else {
			None
		}
	}
	
	def load(organism: OrganismInfo, centStream: Outputable, telStream: Outputable): ExtraChromStructure = {
		
		val centromeresBuilder = new DefaultValuedRegionListBuilder(organism)
		
		val centromereReader = centStream.toStreamable.reader()
		// The reader is closed in finally, so it is released even when parsing throws; the
		// telomere read below does the same.
		val centromereSplitLines = try {
			TabbedReader.getAll(centromereReader)
		}
		finally centromereReader.close()
		centromereSplitLines.foreach(
			line => centromeresBuilder.add(splitLineToValuedRegion(line, organism))
		)
			
			
		val centromeres = new ValuedGenome[Integer](centromeresBuilder.extract)
	
		//we do the telomeres file
		
		val leftBuilder = new DefaultValuedRegionListBuilder(organism)
		val rightBuilder = new DefaultValuedRegionListBuilder(organism)
		
		val telomereReader = telStream.toStreamable.reader()
		val telomereSplitLines = try {
			TabbedReader.getAll(telomereReader)
		} finally {
			telomereReader.close()
		}
		telomereSplitLines.foreach {
			line =>
				val telVr = splitLineToValuedRegion(line, organism)
				val chrCentromereList = centromeres.get(telVr.getRegion.chromName)
				// A chromosome with a telomere needs exactly one centromere; none or several
				// aborts the whole load with CompletionException.
				if (chrCentromereList.size != 1) {
					val msg = "Expected 1 centromere for " + telVr.getRegion.chromName + " but found " + chrCentromereList.size
					throw new CompletionException(msg)
				}
				// For a centromere midpoint of 150, a telomere with midpoint 5 goes to the left
				// builder, while one with midpoint 295, or exactly 150, goes to the right.
				val chrCentromere = chrCentromereList.iterator.next
				// telomeres before the centromere's midpoint are on the left arm
				if (telVr.midpoint < chrCentromere.midpoint) {
					leftBuilder.add(telVr)
				} else {
					rightBuilder.add(telVr)
				}
		}
		
		new ExtraChromStructure(
			centromeres, 
			new ValuedGenome[Integer](leftBuilder.extract), 
			new ValuedGenome[Integer](rightBuilder.extract)
		) 
	}

	private def splitLineToValuedRegion(splitLine: Array[String], organismInfo: OrganismInfo): ValuedRegion[Integer] = {
		// Columns 0 to 2 are chromosome, start and end, and any further columns are ignored; a
		// non-integer start or end throws NumberFormatException, and the value is always 0.
		ValuedRegions.create(organismInfo, splitLine(0), splitLine(1).toInt, splitLine(2).toInt, 0)
	}
	
}

class ExtraChromStructure(
	val centromeres: ValuedGenome[Integer],
	val leftTelomeres: ValuedGenome[Integer],
	val rightTelomeres: ValuedGenome[Integer]
) {
	
}
