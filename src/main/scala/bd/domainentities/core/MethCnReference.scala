/*
 * Models "meth-ref" references on CnRefBase and loads them from a system data store.
 * loadAllRefsHeaders reads the tree under meth-ref/species, treating its top-level keys as builds
 * and each build's keys as reference names, and builds one reference per name with attributes
 * taken from that map. loadRef builds a single reference and fetches its attributes from the
 * store.
 */
package bd.domainentities.core

import bd.dbentities.core._

class MethCnReference(dataStore:DataStore, build:String, name:String) extends CnRefBase(dataStore, MethCnReference.ENTITY_TYPE, build, name) {
  def getHeaderJson:String = getIData(MethCnReference.HEADER_DATA).toExtendedJson
}

object MethCnReference {
  val ENTITY_TYPE = "meth-ref"
  val HEADER_DATA = "header-data"
  
  def loadAllRefsHeaders(sysDataStore:DataStore):Array[MethCnReference] = {
    def getForBuild(build:String, bm:Map[String,Any]):Iterable[MethCnReference] = {
      bm.getOrElse(build, Iterable.empty) match {
        case map: Map[String,Any] @unchecked => {
          map.keys.map(refName =>
            (new MethCnReference(sysDataStore, build, refName)).withAttributes(
                CnRefBase.extractAttributeFromRefMap(map, refName).
                  getOrElse(throw new IllegalStateException(s"Missing attributes for BAM Reference $build, $refName"))).asInstanceOf[MethCnReference])
        }
        // A build whose value is not a map contributes no references.
        case _ => Iterable.empty
      }
    }

    val data = sysDataStore.apply(Path.toPath(Seq(ENTITY_TYPE, CnRefBase.SPECIES)))
    // An empty tree gives an empty array without normalizing.
    if(IData.empty == data) Array() else {
      IData.normalize(data) match {
        case bm: Map[String,Any] @unchecked =>
          bm.keys.flatMap(getForBuild(_, bm)).toArray
      }
    }
  }
  
  def loadRef(sysDataStore:DataStore, build:String, name:String):MethCnReference = {
    val result = new MethCnReference(sysDataStore, build, name)
    result.retrieveAttributes
    result
  }
}
