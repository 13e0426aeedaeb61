package bd.dataaccess.http

import bd.common.io.Outputable
import bd.dbentities.core.ResourceStore

/** The server's resource files (e.g. `Organisms/<org>/<build>/<file>`), downloaded whole from `resource?path=`. */
class HttpResourceStoreClient(client: HttpClient) extends ResourceStore {
  def stream(path: String): Option[Outputable] =
    client.getBytes("resource", Map("path" -> path)).map(Outputable.fromBytes)
}
