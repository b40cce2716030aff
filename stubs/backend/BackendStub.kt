/*
 * Stand-in for the app's backend, which can't be had here: the social REST API (JSON and protobuf bodies),
 * the chat server's auth API, the storage uploads and the statistics page. A small HTTP server on
 * 127.0.0.1 (storage also over HTTPS as localhost, with a self-signed certificate made at start) that keeps
 * its state in memory and answers each call the app makes from that state. Started
 * by the tests and by the start command (StartApp); the app reaches it through the base-URL settings
 * (system properties, see [pointAppAtThis]).
 */
package backend.stub

import com.google.gson.Gson
import com.squareup.wire.Message
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

class BackendStub : AutoCloseable {
  class User(val id: Int, val uuid: String, val phone: String, var name: String, var username: String) {
    var avatar: String? = null
    /** The chat-server password the account signs in with (basic auth `aci.deviceId:password`). */
    var password: String = UUID.randomUUID().toString()
    /** The account's phone-number identity on the chat server. */
    val pni: String = UUID.randomUUID().toString()
    var storageCapable: Boolean = false
    val following: MutableSet<Int> = ConcurrentHashMap.newKeySet()
  }

  /** One request: its path parameters, query, body and the user its bearer token names. */
  class Call(val exchange: HttpExchange, val params: List<String>, val user: User?) {
    val query: Map<String, String> = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
      .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
    val body: ByteArray by lazy { exchange.requestBody.readBytes() }
    fun me(): User = user ?: throw Status(401, "no valid token")
  }

  class Reply(val status: Int, val type: String, val body: ByteArray)
  class Status(val code: Int, message: String) : RuntimeException(message)

  private class Route(val method: String, val pattern: Regex, val handler: (Call) -> Reply)

  val users = ConcurrentHashMap<Int, User>()
  val tokens = ConcurrentHashMap<String, Int>()
  /** The chat server's auth v2 state (AuthV2Routes). */
  val authV2 = AuthV2State()
  val posts: MutableList<StoredPost> = java.util.concurrent.CopyOnWriteArrayList()
  private val areas = ConcurrentHashMap<Class<*>, Any>()
  private val ids = AtomicInteger(1000)
  private val routes = mutableListOf<Route>()
  private companion object {
    val PASSWORD = "stub-tls".toCharArray()
    /** One key for every stand-in of this JVM, so that the trust store the JVM read first stays valid. */
    val KEYS: KeyStore by lazy { selfSignedLocalhost() }

    /** A key and self-signed certificate for localhost, made by the JDK's keytool. */
    fun selfSignedLocalhost(): KeyStore {
      val file = File.createTempFile("stub-tls", ".p12").apply { delete(); deleteOnExit() }
      val keytool = File(System.getProperty("java.home"), "bin/keytool").path
      val p = ProcessBuilder(keytool, "-genkeypair", "-alias", "localhost", "-keyalg", "EC", "-dname", "CN=localhost",
        "-ext", "SAN=dns:localhost", "-validity", "2", "-storetype", "PKCS12", "-keystore", file.path,
        "-storepass", String(PASSWORD), "-keypass", String(PASSWORD)).redirectErrorStream(true).start()
      val out = p.inputStream.readBytes()
      check(p.waitFor() == 0) { "keytool: ${String(out)}" }
      return KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, PASSWORD) } }
    }
  }
  private val gson = Gson()
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

  private val keys = KEYS
  private val tls = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)

  val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"
  /** The same server over HTTPS by host name (the app uploads only to such addresses). */
  val tlsUrl: String get() = "https://localhost:${tls.address.port}"

  init {
    server.executor = Executors.newFixedThreadPool(4)
    server.createContext("/") { exchange -> exchange.use { serve(it) } }
    tls.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply {
      init(KeyManagerFactory.getInstance("SunX509").apply { init(keys, PASSWORD) }.keyManagers, null, null)
      createSSLEngine() // sets up the JDK's TLS tables now: once Robolectric puts Conscrypt first, they can't be made
    })
    tls.executor = server.executor
    tls.createContext("/") { exchange -> exchange.use { serve(it) } }
    tls.start()
    accountRoutes()
    profileRoutes()
    feedRoutes()
    authV2Routes()
    socialGraphRoutes()
    postRoutes()
    commentRoutes()
    storiesRoutes()
    paymentsRoutes()
    chatAccountRoutes()
    uploadRoutes()
    blockReportRoutes()
    shareRoutes()
    giftRoutes()
    superLikeRoutes()
    stickerRoutes()
    storyListRoutes()
    targetingRoutes()
    businessRoutes()
    eventsRoutes()
    activitiesRoutes()
    miniAppRoutes()
    profileEditRoutes()
    recommendationRoutes()
    preAuthPremiumRoutes()
    cloudBackupRoutes()
    messageRequestRoutes()
    pushRoutes()
    accountCardRoutes()
    profileListRoutes()
    notificationsRoutes()
    contactsRoutes()
    profileTabsRoutes()
    server.start()
  }

  /**
   * Adds a route; `{}` in the path matches one segment, handed to the handler in [Call.params]. A route added
   * later (e.g. by a test) answers before an earlier one for the same path.
   */
  fun route(method: String, path: String, handler: (Call) -> Reply) {
    routes += Route(method, Regex(path.split("{}").joinToString("([^/]+)") { Regex.escape(it) }), handler)
  }

  fun json(value: Any?, status: Int = 200) = Reply(status, "application/json", gson.toJson(value).toByteArray())

  fun proto(message: Message<*, *>) = Reply(200, "application/x-protobuf", message.encode())

  /** The JSON request body as [type]. */
  fun <T> read(call: Call, type: Class<T>): T = gson.fromJson(String(call.body), type)
    ?: throw Status(400, "no body")

  /** An area's in-memory state, made on first use and kept while this server lives. */
  @Suppress("UNCHECKED_CAST")
  fun <T : Any> state(type: Class<T>, create: () -> T): T = areas.computeIfAbsent(type) { create() } as T

  /** A fresh numeric id (the app keeps post, comment and story ids as numbers). */
  fun nextId(): Int = ids.incrementAndGet()

  /** A user with a session token, as sign-in leaves them. */
  fun createUser(phone: String, name: String = ""): Pair<User, String> {
    val existing = users.values.firstOrNull { it.phone == phone }
    val user = existing ?: User(ids.incrementAndGet(), UUID.randomUUID().toString(), phone, name, "user${ids.get()}")
      .also { users[it.id] = it }
    val token = UUID.randomUUID().toString()
    tokens[token] = user.id
    return user to token
  }

  /** The code of the last OTP request for [phone] that is still pending (the stand-in delivers none). */
  fun lastOtp(phone: String): String? = authV2.otps[phone]?.code

  /**
   * Points the app's base URLs at this server, makes this JVM's default trust store (which the app's OkHttp
   * reads when a client is built) this server's certificate, and gives the app the keystore stand-in it needs.
   */
  fun pointAppAtThis() {
    System.setProperty("elvefen.social.baseUrl", baseUrl)
    System.setProperty("elvefen.chat.baseUrl", baseUrl)
    System.setProperty("elvefen.webstats.baseUrl", "$baseUrl/webstats")
    val trust = File.createTempFile("stub-trust", ".p12").apply { deleteOnExit() }
    KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("stub", keys.getCertificate("localhost")) }
      .let { ks -> trust.outputStream().use { ks.store(it, PASSWORD) } }
    System.setProperty("javax.net.ssl.trustStore", trust.path)
    System.setProperty("javax.net.ssl.trustStorePassword", String(PASSWORD))
    System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
    keystore.stub.installAndroidKeyStoreStandIn()
  }

  private fun serve(exchange: HttpExchange) {
    val path = exchange.requestURI.rawPath
    val user = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { tokens[it] }?.let { users[it] }
    val reply = try {
      val route = routes.lastOrNull { it.method == exchange.requestMethod && it.pattern.matches(path) }
        ?: throw Status(404, "no route for ${exchange.requestMethod} $path")
      route.handler(Call(exchange, route.pattern.matchEntire(path)!!.groupValues.drop(1), user))
    } catch (e: Status) {
      json(mapOf("error" to e.message), e.code)
    }
    exchange.responseHeaders.add("Content-Type", reply.type)
    exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
    if (reply.body.isNotEmpty()) exchange.responseBody.write(reply.body)
  }

  override fun close() {
    tls.stop(0)
    server.stop(0)
    (server.executor as java.util.concurrent.ExecutorService).shutdownNow()
  }
}
