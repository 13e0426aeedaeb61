package bd.kb

import java.net.URI

/** The knowledge base service at `kbUri`, reached with `restClient` as `userName`. Held by the user; no call is made here. */
class RemoteKb(restClient: java.net.http.HttpClient, kbUri: URI, userName: String, password: String)
