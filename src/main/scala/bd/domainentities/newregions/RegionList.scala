package bd.domainentities.newregions

import bd.dbentities.core.LPath
import bd.domainentities.core.NexusUser

/**
 * Where region lists live in the system data: `<kind>/<organism>/<build>/<region path>`, the kind
 * being one of REGION, BDI_REGION, CUSTOM_REGION and the region path "/"-separated. A node holding
 * ATTRIBUTES is one region list; its attributes map holds VERSION and DESCRIPTION.
 */
object RegionList {
  /** Region lists kept for backwards compatibility. */
  val REGION = "regions"
  /** Read-only region lists shipped with the product. */
  val BDI_REGION = "bdi_regions"
  /** Region lists made at the site. */
  val CUSTOM_REGION = "custom_regions"

  val ATTRIBUTES = "attributes"
  val VERSION = "version"
  val DESCRIPTION = "description"

  /** The system data store of the current user. */
  def systemData = NexusUser.user.systemStore().systemData

  /**
   * The path of region list `name` of `kind` for `buildPath` (organism, build); with a null name,
   * the folder holding all of them.
   */
  def path(kind: String, buildPath: Array[String], name: String): LPath =
    new LPath((kind +: buildPath.toIndexedSeq) ++ Option(name).toIndexedSeq.flatMap(_.split("/")))
}
