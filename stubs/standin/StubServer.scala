/*
 * A STAND-IN FOR THE SERVER, for the tests and the example only; it is not the real host program.
 * A loopback (127.0.0.1) HTTP server on the JDK's com.sun.net.httpserver that speaks the wire format of
 * bd.dataaccess.http (see HttpClient and DataStoreClient) and keeps everything in memory:
 *  - the data tree (read, replace, put-if-absent, remove, keys, copy, move, copy-if-absent) and uploaded files,
 *    each file node holding a FileReference(Seq(format, blobId)); streams can start inside IVG records;
 *  - the clock: a read whose last path entry is that of DataReadable.TIME_MILLS_PATH answers the current time
 *    (Long ms), DATE_PATH's answers the date text, at any depth;
 *  - the users it is started with, their records at users/<name> (realname, email, privileges, status), login
 *    refusing a wrong password, sessions (X-Session header) and the admin calls;
 *  - resource files served from a folder (paths like Organisms/<org>/<build>/<file>);
 *  - further endpoints added with addHandler (the query service registers its own).
 */
package standin

import java.io.{ File, IOException }
import java.net.{ InetAddress, InetSocketAddress, URLDecoder }
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files
import java.text.DateFormat
import java.util.{ Date, UUID }
import java.util.concurrent.{ ConcurrentHashMap, ExecutorService, Executors }

import scala.collection.JavaConverters._
import scala.collection.immutable.TreeMap

import com.google.gson.{ JsonObject, JsonParser }
import com.sun.net.httpserver.{ HttpExchange, HttpServer }

import bd.dbentities.core.{ DataReadable, FileReference, IData }

/** A user the stand-in is started with. */
case class StubUser(name: String, password: String, privileges: Seq[String])

/**
 * The stand-in server. `requestedPort` 0 picks a free port; `port` tells which once started.
 * `resources` may be null (no resource files).
 */
class StubServer(requestedPort: Int, resources: File, users: Seq[StubUser]) {
  import StubServer._

  private var server: HttpServer = null
  private var executor: ExecutorService = null

  private val passwords = new ConcurrentHashMap[String, String]
  private val sessions = new ConcurrentHashMap[String, String]
  private val grants = ConcurrentHashMap.newKeySet[String]
  private val blobs = new ConcurrentHashMap[String, Array[Byte]]
  private val handlers = new ConcurrentHashMap[String, (String, String) => String]
  private var root: Map[String, Any] = TreeMap.empty

  users.foreach { u =>
    val name = u.name.toLowerCase
    passwords.put(name, u.password)
    root = setAt(root, Seq(USERS, name), TreeMap[String, Any](
      REALNAME -> u.name, EMAIL -> "", PRIVILEGES -> u.privileges.toVector, STATUS -> "0"))
  }
  QueryService.register(this)

  /** The port listened on (the requested one before start). */
  def port: Int = if (server == null) requestedPort else server.getAddress.getPort

  def start(): Unit = {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress, requestedPort), 0)
    executor = Executors.newCachedThreadPool(new java.util.concurrent.ThreadFactory {
      def newThread(r: Runnable) = { val t = new Thread(r, "stub-server"); t.setDaemon(true); t }
    })
    server.setExecutor(executor)
    server.createContext("/", (ex: HttpExchange) => handle(ex))
    server.start()
  }

  def stop(): Unit = if (server != null) {
    server.stop(0)
    executor.shutdownNow()
    server = null
  }

  /** The whole current data tree (root). */
  def tree: IData = synchronized(IData(root))

  /** Serves `endpoint` (POST, after login): the handler gets the session's user name and the request body. */
  def addHandler(endpoint: String)(h: (String, String) => String): Unit = handlers.put(endpoint, h)

  /** Grants admin rights to `user` (as the host's own console would); false when the user lacks AdminPrivilege. */
  def grantAdmin(user: String): Boolean = isAdmin(user.toLowerCase) && grants.add(user.toLowerCase)

  /** Whether `user` holds granted admin rights. */
  def adminGranted(user: String): Boolean = grants.contains(user.toLowerCase)

  // ---- dispatch

  private def handle(ex: HttpExchange): Unit = try {
    val endpoint = ex.getRequestURI.getPath.stripPrefix("/")
    val body = ex.getRequestBody.readAllBytes()
    if (endpoint == "session/login") login(ex, json(body))
    else Option(ex.getRequestHeaders.getFirst("X-Session")).flatMap(t => Option(sessions.get(t))) match {
      case None => reply(ex, 401, "Not logged in")
      case Some(user) =>
        val params = query(ex)
        endpoint match {
          case "session/pwdMatches" => reply(ex, 200, (passwords.get(user) == str(json(body), "password")).toString)
          case "session/logout" => sessions.remove(ex.getRequestHeaders.getFirst("X-Session")); reply(ex, 200, "")
          case "data/upload" => reply(ex, 200, upload(pathParam(params), params.getOrElse("format", ""), body))
          case "data/stream" => stream(pathParam(params), params) match {
            case Some(bytes) => reply(ex, 200, bytes)
            case None => reply(ex, 404, "Not found")
          }
          case "resource" => resource(params.getOrElse("path", "")) match {
            case Some(bytes) => reply(ex, 200, bytes)
            case None => reply(ex, 404, "Not found")
          }
          case e if e.startsWith("data/") => reply(ex, 200, data(e.stripPrefix("data/"), json(body)))
          case e if e.startsWith("admin/") => admin(ex, user, e.stripPrefix("admin/"), json(body))
          case e if handlers.containsKey(e) => reply(ex, 200, handlers.get(e)(user, new String(body, UTF_8)))
          case _ => reply(ex, 404, "Unknown endpoint " + endpoint)
        }
    }
  } catch {
    case e: Throwable => reply(ex, 500, String.valueOf(if (e.getMessage == null) e.toString else e.getMessage))
  } finally ex.close()

  private def login(ex: HttpExchange, req: JsonObject): Unit = {
    val user = str(req, "user").toLowerCase
    if (passwords.containsKey(user) && passwords.get(user) == str(req, "password")) {
      val token = UUID.randomUUID.toString
      sessions.put(token, user)
      reply(ex, 200, token)
    } else reply(ex, 401, "Login refused: wrong user name or password")
  }

  // ---- data tree

  private def data(op: String, req: JsonObject): String = synchronized {
    def value = IData.parse(str(req, "value")).get()
    op match {
      case "read" =>
        val path = pathOf(req, "path")
        if (path.nonEmpty && path.last == TIME_ENTRY) IData(java.lang.Long.valueOf(System.currentTimeMillis)).toString
        else if (path.nonEmpty && path.last == DATE_ENTRY)
          IData(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(new Date)).toString
        else text(getAt(root, path))
      case "write" => put(pathOf(req, "path"), value); ""
      case "writeIfAbsent" =>
        val path = pathOf(req, "path")
        if (getAt(root, path).isDefined) "false" else { put(path, value); "true" }
      case "remove" => root = removeAt(root, pathOf(req, "path")); ""
      case "keys" =>
        val a = new com.google.gson.JsonArray
        getAt(root, pathOf(req, "path")) match {
          case Some(m: Map[String, Any] @unchecked) => m.keys.foreach(a.add(_))
          case _ =>
        }
        a.toString
      case "copy" => getAt(root, pathOf(req, "from")).foreach(v => put(pathOf(req, "to"), Some(v))); ""
      case "move" =>
        val from = pathOf(req, "from")
        getAt(root, from).foreach { v => root = removeAt(root, from); put(pathOf(req, "to"), Some(v)) }
        ""
      case "copyIfAbsent" =>
        val to = pathOf(req, "to")
        getAt(root, to) match {
          case Some(existing) => text(Some(existing))
          case None => getAt(root, pathOf(req, "from")).foreach(v => put(to, Some(v))); ""
        }
      case "streamLength" => blob(pathOf(req, "path")).map(_.length.toLong).getOrElse(0L).toString
      case _ => throw new IllegalArgumentException("Unknown data call " + op)
    }
  }

  /** Replaces the node at `path` (creating parents); no value removes it. */
  private def put(path: Seq[String], v: Option[Any]): Unit = v match {
    case Some(x) => root = setAt(root, path, x)
    case None => root = removeAt(root, path)
  }

  private def upload(path: Seq[String], format: String, bytes: Array[Byte]): String = {
    val id = UUID.randomUUID.toString
    blobs.put(id, bytes)
    synchronized(put(path, Some(FileReference(Seq(format, id)))))
    ""
  }

  /** The bytes of the file node at `path`; with `startChr`/`startPos` they start at the first IVG record at or after that position. */
  private def stream(path: Seq[String], params: Map[String, String]): Option[Array[Byte]] =
    synchronized(blob(path)).map { bytes =>
      (params.get("startChr"), params.get("startPos")) match {
        case (Some(c), Some(p)) => bytes.drop(ivgStart(bytes, c.toInt, p.toInt))
        case _ => bytes
      }
    }

  private def blob(path: Seq[String]): Option[Array[Byte]] = getAt(root, path) match {
    case Some(f: FileReference) => f.entries.lastOption.flatMap(id => Option(blobs.get(id)))
    case _ => None
  }

  // ---- admin calls, on the user records at users/<name>

  private def admin(ex: HttpExchange, caller: String, op: String, req: JsonObject): Unit = {
    val target = Option(str(req, "user")).map(_.toLowerCase).orNull
    if (op != "listUsers" && !passwords.containsKey(target)) reply(ex, 404, "No such user " + target)
    else if (!isAdmin(caller) && (op == "listUsers" || op == "updatePrivileges" || caller != target))
      reply(ex, 403, "Admin privilege required")
    else op match {
      case "listUsers" =>
        val records = synchronized {
          passwords.keySet.asScala.toSeq.map { name =>
            val rec = getAt(root, Seq(USERS, name)) match { case Some(m: Map[String, Any] @unchecked) => m; case _ => Map[String, Any]() }
            name -> TreeMap[String, Any](REALNAME -> rec.getOrElse(REALNAME, ""), EMAIL -> rec.getOrElse(EMAIL, ""),
              PRIVILEGES -> rec.getOrElse(PRIVILEGES, Vector()), STATUS -> rec.getOrElse(STATUS, "0"))
          }
        }
        reply(ex, 200, IData(TreeMap(records: _*)).toString)
      case "updatePrivileges" =>
        val a = req.getAsJsonArray("privileges")
        val privileges = (0 until a.size).map(a.get(_).getAsString).toVector
        synchronized(put(Seq(USERS, target, PRIVILEGES), Some(privileges)))
        reply(ex, 200, "")
      case "updateUser" =>
        Option(str(req, "password")).filter(_.nonEmpty).foreach(passwords.put(target, _))
        IData.parse(str(req, "attributes")).get() match {
          case Some(m: Map[String, Any] @unchecked) => synchronized(m.foreach { case (k, v) => put(Seq(USERS, target, k), Some(v)) })
          case _ =>
        }
        reply(ex, 200, "")
      case "unlockAdminFunctions" => reply(ex, 200, grants.remove(target).toString)
      case _ => reply(ex, 404, "Unknown admin call " + op)
    }
  }

  private def isAdmin(user: String): Boolean = synchronized(getAt(root, Seq(USERS, user, PRIVILEGES))) match {
    case Some(s: Seq[_]) => s.contains(ADMIN)
    case _ => false
  }

  // ---- resources

  private def resource(path: String): Option[Array[Byte]] = Option(resources).flatMap { dir =>
    val base = dir.getCanonicalFile
    val f = new File(base, path).getCanonicalFile
    if (f.isFile && f.toPath.startsWith(base.toPath)) Some(Files.readAllBytes(f.toPath)) else None
  }
}

object StubServer {
  private val USERS = "users"
  private val REALNAME = "realname"
  private val EMAIL = "email"
  private val PRIVILEGES = "privileges"
  private val STATUS = "status"
  private val ADMIN = "AdminPrivilege"
  private val IVG_RECORD = 20
  private lazy val TIME_ENTRY = DataReadable.TIME_MILLS_PATH.entries.last
  private lazy val DATE_ENTRY = DataReadable.DATE_PATH.entries.last

  /** Runs the stand-in alone: `main PORT RESOURCES_DIR name:password[:priv1,priv2] ...` */
  def main(args: Array[String]): Unit = {
    if (args.length < 2) {
      System.err.println("usage: StubServer PORT RESOURCES_DIR name:password[:priv1,priv2] ...")
      sys.exit(1)
    }
    val users = args.drop(2).toSeq.map { a =>
      a.split(":", 3) match {
        case Array(n, p) => StubUser(n, p, Seq())
        case Array(n, p, privs) => StubUser(n, p, privs.split(",").toSeq.filter(_.nonEmpty))
        case _ => throw new IllegalArgumentException("user must be name:password[:privileges]: " + a)
      }
    }
    val s = new StubServer(args(0).toInt, new File(args(1)), users)
    s.start()
    println("Stand-in server listening on 127.0.0.1:" + s.port)
  }

  private def reply(ex: HttpExchange, code: Int, body: String): Unit = reply(ex, code, body.getBytes(UTF_8))

  private def reply(ex: HttpExchange, code: Int, body: Array[Byte]): Unit = {
    ex.sendResponseHeaders(code, if (body.isEmpty) -1 else body.length)
    if (body.nonEmpty) ex.getResponseBody.write(body)
  }

  private def json(body: Array[Byte]): JsonObject =
    if (body.isEmpty) new JsonObject else JsonParser.parseString(new String(body, UTF_8)).getAsJsonObject

  private def str(o: JsonObject, key: String): String =
    if (o.has(key) && !o.get(key).isJsonNull) o.get(key).getAsString else null

  private def pathOf(o: JsonObject, key: String): IndexedSeq[String] =
    if (!o.has(key)) IndexedSeq() else { val a = o.getAsJsonArray(key); (0 until a.size).map(a.get(_).getAsString) }

  private def pathParam(params: Map[String, String]): IndexedSeq[String] = {
    val a = JsonParser.parseString(params.getOrElse("path", "[]")).getAsJsonArray
    (0 until a.size).map(a.get(_).getAsString)
  }

  private def query(ex: HttpExchange): Map[String, String] =
    Option(ex.getRequestURI.getRawQuery).toSeq.flatMap(_.split("&")).filter(_.nonEmpty).map { kv =>
      val i = kv.indexOf('=')
      if (i < 0) URLDecoder.decode(kv, UTF_8) -> ""
      else URLDecoder.decode(kv.substring(0, i), UTF_8) -> URLDecoder.decode(kv.substring(i + 1), UTF_8)
    }.toMap

  private def text(v: Option[Any]): String = v.map(IData(_).toString).getOrElse("")

  /** Index of the first 20-byte record (int chr, int start, int end, double value) with chr > c, or chr == c and start >= p. */
  private def ivgStart(bytes: Array[Byte], c: Int, p: Int): Int = {
    val buf = ByteBuffer.wrap(bytes)
    val n = bytes.length / IVG_RECORD
    val i = (0 until n).indexWhere { r =>
      val chr = buf.getInt(r * IVG_RECORD)
      chr > c || (chr == c && buf.getInt(r * IVG_RECORD + 4) >= p)
    }
    (if (i < 0) n else i) * IVG_RECORD
  }

  private def getAt(node: Any, path: Seq[String]): Option[Any] =
    if (path.isEmpty) Some(node)
    else node match {
      case m: Map[String, Any] @unchecked => m.get(path.head).flatMap(getAt(_, path.tail))
      case _ => None
    }

  private def setAt(node: Map[String, Any], path: Seq[String], v: Any): Map[String, Any] =
    if (path.isEmpty) v match {
      case m: Map[String, Any] @unchecked => m
      case _ => throw new IllegalArgumentException("The root must be a map")
    }
    else if (path.tail.isEmpty) node.updated(path.head, v)
    else {
      val child = node.get(path.head) match {
        case Some(m: Map[String, Any] @unchecked) => m
        case _ => TreeMap.empty[String, Any]
      }
      node.updated(path.head, setAt(child, path.tail, v))
    }

  private def removeAt(node: Map[String, Any], path: Seq[String]): Map[String, Any] =
    if (path.isEmpty) TreeMap.empty
    else if (path.tail.isEmpty) node - path.head
    else node.get(path.head) match {
      case Some(m: Map[String, Any] @unchecked) => node.updated(path.head, removeAt(m, path.tail))
      case _ => node
    }
}
