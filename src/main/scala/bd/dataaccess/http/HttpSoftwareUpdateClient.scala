package bd.dataaccess.http

/** The software update client of a session. Held by the user; no call is made here. */
class HttpSoftwareUpdateClient(client: HttpClient) extends SoftwareUpdateClient
