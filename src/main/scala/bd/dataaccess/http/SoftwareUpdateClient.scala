package bd.dataaccess.http

/** Software update checks against the server. */
trait SoftwareUpdateClient
