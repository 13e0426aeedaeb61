package bd.dataaccess.http

import java.io.IOException
import java.net.{ URI, URLEncoder }
import java.net.http.{ HttpRequest, HttpResponse }
import java.nio.charset.StandardCharsets.UTF_8

import com.google.gson.JsonObject

import bd.common.io.Outputable

/**
 * The session with the server, shared by every client class of one login.
 *
 * Wire format: every call is an HTTP request to `<protocol>://<server>:<port>/<endpoint>`.
 *  - `session/login` (POST, JSON `{"user", "password", "agent"}`) answers the session token as plain text;
 *    every later request carries it in the `X-Session` header.
 *  - `post` sends and receives JSON text; `postBytes` sends raw bytes with its parameters in the query string;
 *    `getBytes` reads raw bytes (404 means missing).
 *  - Any other non-2xx answer becomes an IOException carrying the server's text.
 *
 * Nothing is opened until `login`, so one instance can live for the whole process and be reused by each login.
 */
class HttpClient {
  import HttpClient._

  private var jdkClient: java.net.http.HttpClient = null
  private var baseUri: URI = null
  private var session: String = null

  /** Opens a session as `userName`; throws an IOException when the server refuses it. */
  @throws(classOf[IOException])
  def login(httpClient: java.net.http.HttpClient, bdAgent: Option[String], protocol: String, server: String,
            port: Int, userName: String, password: String): Unit = {
    val base = new URI(protocol, null, server, port, "/", null, null)
    val body = new JsonObject
    body.addProperty("user", userName)
    body.addProperty("password", password)
    bdAgent.foreach(body.addProperty("agent", _))
    val request = HttpRequest.newBuilder(base.resolve("session/login"))
      .POST(HttpRequest.BodyPublishers.ofString(body.toString, UTF_8)).build()
    val token = text(check(
      try httpClient.send(request, HttpResponse.BodyHandlers.ofByteArray())
      catch { case e: InterruptedException => throw new IOException(e) }))
    jdkClient = httpClient
    baseUri = base
    session = token
  }

  /** Asks the server whether `password` is the session user's current password. */
  def pwdMatches(password: String): Boolean = {
    val body = new JsonObject
    body.addProperty("password", password)
    post("session/pwdMatches", body.toString).trim.toBoolean
  }

  /** Closes the session on the server; does nothing when no session is open. */
  def logout(): Unit = if (session != null) {
    try post("session/logout", "{}") finally session = null
  }

  /** POSTs JSON text to `endpoint` within the session and answers the server's JSON text. */
  @throws(classOf[IOException])
  def post(endpoint: String, body: String): String =
    text(send(builder(endpoint, Map.empty).POST(HttpRequest.BodyPublishers.ofString(body, UTF_8))))

  /** POSTs the bytes of `content` to `endpoint?params` and answers the server's text. */
  @throws(classOf[IOException])
  def postBytes(endpoint: String, params: Map[String, String], content: Outputable): String = {
    val streamable = content.toStreamable
    val publisher = HttpRequest.BodyPublishers.ofInputStream(new java.util.function.Supplier[java.io.InputStream] {
      def get() = streamable.inputStream()
    })
    text(send(builder(endpoint, params).POST(publisher)))
  }

  /** GETs the bytes at `endpoint?params`; None when the server answers 404. */
  @throws(classOf[IOException])
  def getBytes(endpoint: String, params: Map[String, String]): Option[Array[Byte]] = {
    val response = rawSend(builder(endpoint, params).GET())
    if (response.statusCode == 404) None else Some(check(response).body)
  }

  private def builder(endpoint: String, params: Map[String, String]): HttpRequest.Builder = {
    if (session == null) throw new IOException("Not logged in")
    val query = params.map { case (k, v) => enc(k) + "=" + enc(v) }.mkString("&")
    val uri = baseUri.resolve(endpoint + (if (query.isEmpty) "" else "?" + query))
    HttpRequest.newBuilder(uri).header(SESSION_HEADER, session)
  }

  private def rawSend(b: HttpRequest.Builder): HttpResponse[Array[Byte]] =
    try jdkClient.send(b.build(), HttpResponse.BodyHandlers.ofByteArray())
    catch { case e: InterruptedException => throw new IOException(e) }

  private def send(b: HttpRequest.Builder): HttpResponse[Array[Byte]] = check(rawSend(b))
}

object HttpClient {
  /** The request header carrying the session token. */
  val SESSION_HEADER = "X-Session"

  private def enc(s: String) = URLEncoder.encode(s, UTF_8)

  private def text(r: HttpResponse[Array[Byte]]) = new String(r.body, UTF_8)

  private def check(r: HttpResponse[Array[Byte]]): HttpResponse[Array[Byte]] =
    if (r.statusCode / 100 == 2) r else throw new IOException(text(r))
}
