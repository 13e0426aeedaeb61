/*
 * Wraps a named project entity in a DataStore and answers sample queries against the "sample"
 * subtree under its path. Some methods return sample names straight from store lookups by path or
 * value; others load whole Sample objects and filter them in memory. Locking, staging and
 * transactions are handed to Sample and its companion object. SampleQuery gathers path-to-value
 * conditions through its add methods, and invoke passes them to the project returned by
 * NexusUser.user.systemProject(), so conditions must be added before invoke is called.
 */
package bd.domainentities.core

import java.util.concurrent.Callable

import bd.dbentities.DomainConstants
import bd.dbentities.core._

import scala.collection.mutable
import scala.util.Try

class Project(dataStore: DataStore, name: String) extends BdJsonEntity(dataStore, "project", Some(name)) {

	def setDescription(description: String) = {
		data("descr") = description
	}

	def getDescription() = {
		data("descr")
	}

	def sample(sampleName: String) = new Sample(data, sampleName)

	/**
	 * Builds a Sample only to test exists(), then loads it separately through Sample.loadSample; a
	 * missing sample gives None.
	 */
	def existingSample(sampleName: String) = {
		val s = sample(sampleName)
		if (s.exists()) Some(Sample.loadSample(data, sampleName)) else None
	}

	def reload(existingSample: Sample): Unit = {
		Sample.updateFromStore(existingSample, data)
	}

	def sampleNames() = sampleNamesSeq().toArray

	private def sampleNamesSeq() = dataStore.keys(path ++ Seq("sample"))

	def dnaSampleNames() = {
		dataStore.listHavingPath(path ++ Seq("sample"), Seq("DNAData"))
	}

	import DNASampleData._

	/**
	 * Any null argument or an empty stages array gives an empty result. Candidates come from a
	 * store lookup on ORG and are then filtered in memory. A build of "*" accepts any build, and
	 * stages of exactly ["*"] accepts any stage. For example, build "b" with stages ["*"] keeps
	 * every sample of the organism whose BUILD is "b".
	 */
	def orgBuildStageMatchedSamples(org: String, build: String, stages: Array[String]): Array[Sample] = {
		if (org == null || build == null || stages == null || stages.length == 0) return Array[Sample]()
		val withOrg = sampleNamesWithDNAAttributeValue(ORG, org).map(Sample.loadSample(data, _))
		withOrg.filter(s => {
			if (build != "*" && s.dnaData.getAttributeVal(BUILD) != build) false
			else if (stages.length == 1 && "*" == stages(0)) true
			else stages.contains(s.dnaData.getAttributeVal(WF_STAGE))
		})
	}

	def sampleNamesWithFactorValue(factor: String, value: String): Array[String] = {
		dataStore.listHavingValue(path ++ Seq("sample"), Seq(Sample.FACTORS, factor), value).toArray
	}

	def sampleNamesWithDisplayName(sampleNames: Seq[String]) = {
		dataStore.valuesByEntriesAtPath(path ++ Seq(Sample.ENTITY), sampleNames, Seq(Sample.FACTORS, DomainConstants.SAMPLE_DISPLAY_NAME))
	}

	def sampleNamesWithDNAAttributeValue(attributeName: String, attributeValue: String): Array[String] = {
		dataStore.listHavingValue(path ++ Seq("sample"), Seq(DNA_DATA_PATH, ATTRIBUTES, attributeName), attributeValue).toArray
	}

	def samples: Array[Sample] = {
		// Loads every sample under the project in parallel, including samples that have no DNA
		// data.
		sampleNamesSeq().par.map(Sample.loadSample(data, _)).toArray
	}

	def dnaProcessedSamples: Array[Sample] = {
		samplesWithDNAData.filter(_.dnaData.isProcessed)
	}

	def samplesWithDNAData: Array[Sample] = dnaSampleNames().par.map(Sample.loadSample(data, _)).toArray

	def orgBuildSamples(organism: String, build: String) = samplesWithDNAData.filter(_.dnaData.hasOrganismBuild(organism, build)).toArray

	/**
	 * Only a SubDataStore can yield an owner: the owner is the path key just before "project".
	 * Entries ["x", "u", "project", "p"] give Some("u"). If "project" is missing (index -1) or
	 * first (index 0), the result is None.
	 */
	def owner(): Option[String] = dataStore match {
		case substore: SubDataStore => {
			println(substore.fullLPath(path));
			val fullPathKeys = substore.fullLPath(path).entries
			val ind = fullPathKeys.indexOf("project")
			if (ind > 0) Option(fullPathKeys(ind - 1)) else None
		}
		case _ => None
	}

	def loadFactors(): Unit = {

	}

	/**
	 * An empty sampleType or stages array drops that condition rather than matching nothing. This
	 * differs from orgBuildStageMatchedSamples, which returns nothing for empty stages. The logged
	 * time uses integer division, so anything under one second prints 0.
	 */
	def sampleTypeStageMatchedProcessedSamples(sampleType: Array[String], stages: Array[String]): Array[Sample] = {
		if (sampleType == null || stages == null) return Array[Sample]()
		val currentTime: Long = System.currentTimeMillis
		val processedSamples: Array[Sample] = dnaProcessedSamples
		println("time to retrieve processed samples: " + ((System.currentTimeMillis - currentTime) / 1000L))
		processedSamples.filter(s => {
			(sampleType.length == 0 || sampleType.contains(s.sampleType)) && (stages.length == 0 || stages.contains(s.dnaData.getAttributeVal(DNASampleData.WF_STAGE)))
		})
	}

	/**
	 * Uses the same filter as above but over every sample with DNA data, processed or not.
	 */
	def sampleTypeStageMatchedSamples(sampleType: Array[String], stages: Array[String]): Array[Sample] = {
		if (sampleType == null || stages == null) return Array[Sample]()
		val currentTime: Long = System.currentTimeMillis
		val dnaSamples: Array[Sample] = samplesWithDNAData
		println("time to retrieve processed samples: " + ((System.currentTimeMillis - currentTime) / 1000L))
		dnaSamples.filter(s => {
			(sampleType.length == 0 || sampleType.contains(s.sampleType)) && (stages.length == 0 || stages.contains(s.dnaData.getAttributeVal(DNASampleData.WF_STAGE)))
		})
	}

	def samplesWithSampleType(sampleType: String) = dataStore.listHavingValue(path ++ Seq(Sample.ENTITY), Seq(SampleType.ENTITY_TYPE), sampleType)

	def samplesWithSampleType(sampleTypes: Seq[String]) = dataStore.listHavingValues(path ++ Seq(Sample.ENTITY), Seq(SampleType.ENTITY_TYPE), IData(sampleTypes))

	def duplicateSamples() = {
		dataStore.listHavingPath(path ++ Seq(Sample.ENTITY), Seq(Sample.ATTRIBUTES, DomainConstants.SAMPLE_DUPLICATE_OF))
	}

	def samplesWithRef(refName: String, refType: String) = dataStore.listHavingValue(path ++ Seq(Sample.ENTITY), Seq(DNASampleData.DNA_DATA_PATH, DNASampleData.ATTRIBUTES, refType), refName)

	def samplesWithHrd() = dataStore.listHavingPath(path ++ Seq(Sample.ENTITY), Seq(DNASampleData.DNA_DATA_PATH, HRDData.HRD_DATA))

	/**
	 * Each attribute name becomes the path DNA_DATA_PATH / ATTRIBUTES / name. A given sampleType
	 * adds a condition on SampleType.ENTITY_TYPE. map builds a new mutable map, so put does not
	 * change the caller's map. The store receives all conditions in a single call.
	 */
	def sampleNamesWithDNAAttributeValues(attributeValues: mutable.Map[String, String], sampleType: Option[String] = None) = {
		val pathValueMap = attributeValues.map(x => (LPath(DNA_DATA_PATH, ATTRIBUTES, x._1): Path, x._2))
		if (sampleType.isDefined) pathValueMap.put(LPath(SampleType.ENTITY_TYPE), sampleType.get)
		dataStore.listHavingValues(path ++ Seq(Sample.ENTITY), pathValueMap.toMap)
	}

	def sampleNamesWithPathValues(pathToValue: Map[Path, String]) = {
		dataStore.listHavingValues(path ++ Seq(Sample.ENTITY), pathToValue)
	}

	/**
	 * Factor paths sit under Sample.FACTORS and DNA attribute paths under DNA_DATA_PATH /
	 * ATTRIBUTES. Because the prefixes differ, a factor and an attribute with the same name do not
	 * overwrite each other.
	 */
	def sampleNamesWithValues(sampleFactors: mutable.Map[String, String] = mutable.Map.empty, dnaAttributes: mutable.Map[String, String] = mutable.Map.empty[String, String], sampleType: Option[String] = None) = {
		val pathValueMap = sampleFactors.map(x => (LPath(Sample.FACTORS, x._1): Path, x._2))
		pathValueMap ++= dnaAttributes.map(x => (LPath(DNA_DATA_PATH, ATTRIBUTES, x._1): Path, x._2))
		if (sampleType.isDefined) pathValueMap.put(LPath(SampleType.ENTITY_TYPE), sampleType.get)
		dataStore.listHavingValues(path ++ Seq(Sample.ENTITY), pathValueMap.toMap)
	}

	def sampleNamesHavingFactor(sampleFactor: String) = {
		dataStore.listHavingPath(path ++ Seq(Sample.ENTITY), LPath(Sample.FACTORS, sampleFactor))
	}

	def lockSample(sample: Sample, user: String): Unit = {
		// Passes a callback that does nothing, so locking here has no side effect beyond the lock
		// itself.
		sample.lock(user, () => Unit)
	}

	def isSampleLocked(sample: Sample) = {
		sample.isLocked
	}

	def unlockSample(sample: Sample, locker: String) = {
		sample.unlock(locker)
	}

	def stagedSampleNames() = data.subDataStore(BdJsonEntity.STAGING_PATH).keys(Seq("sample")).toArray

	def stageSample(sample: Sample, user: String, host: String): Unit = {
		Sample.stageSample(sample, user, host)
	}

	private def unStageSample(sample: Sample, rollback: Boolean): Unit = {
		Sample.unStageSample(sample, rollback)
	}

	/**
	 * Returns (false, "", "") when no one has staged the sample, otherwise (true, user, host).
	 */
	def isSampleStaged(sample: Sample) = {
		sample.isStagedBySomebody() match {
			case None => (false, "", "")
			case Some((user: String, host: String)) => (true, user, host)
		}
	}

	def setStagedSampleIfExistsForSample(sample: Sample, user: String) = {
		sample.reStage(user)
	}

	/**
	 * The public variant always unstages without rollback.
	 */
	def unStageSample(sample: Sample): Unit = {
		unStageSample(sample, rollback = false)
	}

	def transactSample[R](sample: Sample, callable: Callable[R], user: String, host: String): Try[R] = {
		Sample.transactSample(sample, callable, user, host)
	}

	def transactSampleWithThrowRuntime[R](sample: Sample, callable: Callable[R], user: String, host: String): R = {
		Sample.transactSampleWithThrowRuntime(sample, callable, user, host)
	}

	/**
	 * Takes user and host from NexusUser rather than from the caller.
	 */
	def transactSampleWithThrowRuntime[R](sample: Sample, callable: Callable[R]): R = {
		Sample.transactSampleWithThrowRuntime(sample, callable, NexusUser.user.name, NexusUser.hostAddress())
	}

}

object Project {
	/**
	 * The system project is the project named "default" in the given store.
	 */
	def systemProject(systemDataStore: DataStore) = new Project(systemDataStore, "default")
}

class SampleQuery {
	/**
	 * Each add replaces this immutable map with an extended copy. A later condition on the same
	 * path overrides the earlier value.
	 */
	private var queryMap: Map[Path, String] = Map()

	/**
	 * Appends the key to the prefix. Prefix [DNA_DATA_PATH, ATTRIBUTES] with key "k" gives a
	 * three-element path.
	 */
	private def toPath(prefix: IndexedSeq[String], key: String): Path = new LPath(prefix) :+ key

	def setSampleType(sampleType: String): Unit = {
		queryMap = queryMap + ((Seq(Sample.SAMPLE_TYPE): Path) -> sampleType)
	}

	def addSampleAttributes(attributes: Map[String, String]): Unit = {
		// Sample attribute conditions are keyed under Sample.ATTRIBUTES. DNA attribute, DNA data
		// and seqvar conditions sit under DNA_DATA_PATH.
		queryMap = queryMap ++ attributes.map(x => toPath(Array(Sample.ATTRIBUTES), x._1) -> x._2)
	}

	def addDNAAttributes(attributes: scala.collection.Map[String, String]): Unit = {
		queryMap = queryMap ++ attributes.map(x => toPath(Array(DNASampleData.DNA_DATA_PATH, DNASampleData.ATTRIBUTES), x._1) -> x._2)
	}

	def addDNAData(d: scala.collection.Map[String, String]): Unit = {
		queryMap = queryMap ++ d.map(x => toPath(Array(DNASampleData.DNA_DATA_PATH), x._1) -> x._2)
	}

	def addSeqVar(attributes: scala.collection.Map[String, String]): Unit = {
		queryMap = queryMap ++ attributes.map(x => toPath(Array(DNASampleData.DNA_DATA_PATH, DomainConstants.SEQVAR_KEY), x._1) -> x._2)
	}

	/**
	 * Builds a one-pair map that can be passed to the add methods. It does not touch queryMap.
	 */
	def singleEntryMap(key: String, value: String) = {
		Map((key, value))
	}

	/**
	 * Reads queryMap as it stands at the moment of the call and does not clear it, so repeated
	 * calls run the accumulated conditions again.
	 */
	def invoke = {
		NexusUser.user.systemProject().sampleNamesWithPathValues(queryMap)
	}

}
