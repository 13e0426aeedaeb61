/*
 * Builds BamReference objects of one entity type from a DataStore. loadAllRefsHeaders reads one
 * nested map under the entity type and SPECIES, keyed by build and then by reference name, and
 * attaches each reference's attributes taken from that same map. loadRef instead creates one
 * reference and has it fetch its own attributes.
 */
package bd.domainentities.core

import bd.dbentities.core._
import CnRefBase._

class BamReferenceLoader(entityType: String) {

  def loadAllRefsHeaders(sysDataStore: DataStore): Array[BamReference] = {

    def getForBuild(build: String, bm: Map[String, Any]): Iterable[BamReference] =
      // A build whose value is absent or not a map contributes no references.
      bm.getOrElse(build, Iterable.empty) match {
        case refs: Map[String, Any] @unchecked =>
          refs.keys map { refName =>
            // Missing attributes for any single name abort the whole load.
            new BamReference(sysDataStore, entityType, build, refName)
              .withAttributes(extractAttributeFromRefMap(refs, refName).
                getOrElse(throw new IllegalStateException("Missing attributes for BAM Reference " + build + ", " + refName)))
              .asInstanceOf[BamReference]
          }
        case _ => Iterable.empty
      }

    val data = sysDataStore(Path.toPath(Seq(entityType, SPECIES)))
    data match {
      case IData.empty => Array.empty[BamReference]
      case _ =>
        IData.normalize(data) match {
          case bm: Map[String, Any] @unchecked =>
            bm.keys.flatMap { build =>
              getForBuild(build, bm)
            }.toArray
        }
    }
  }

  def loadRef(sysDataStore: DataStore, build: String, name: String): BamReference = {
    val result = new BamReference(sysDataStore, entityType, build, name)
    result.retrieveAttributes()
    result
  }

  def getEntityType = entityType
}
