package bd.dataaccess.http

import bd.dbentities.core.UsageAPI

/** The server's usage reports, reached through the session. Held by the user; no call is made here. */
class HttpUsageReportStore(client: HttpClient) extends UsageAPI
