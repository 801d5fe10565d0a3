/**
 * Stand-in for the Galvevan media server: a small HTTP server (the JDK's com.sun.net.httpserver,
 * Gson) answering the GalvevanApi endpoints that the app's jobs call, on 127.0.0.1 only, from the
 * in-memory [StubState]. In-process for tests (`StubServer().start()`), standalone through [main].
 */
package com.galvevan.stub

import com.galvevan.mobile.data.AppSignature
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** An answer with an HTTP status; thrown by handlers to stop with that status. */
class HttpError(val status: Int, val error: String) : RuntimeException(error)

/** One API request being answered. */
class Call(val ex: HttpExchange, val state: StubState, val baseUrl: String, val params: List<String>) {
    val method: String = ex.requestMethod.uppercase()
    val path: String = ex.requestURI.rawPath
    val query: Map<String, String> = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { p -> p.substringBefore('=').let(::decode) to decode(p.substringAfter('=', "")) }
    val body: String by lazy { ex.requestBody.readBytes().toString(Charsets.UTF_8) }
    val bearer: String? = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
    val deviceId: String? = ex.requestHeaders.getFirst("X-Galvevan-Device-Id")
    val client: String = ex.requestHeaders.getFirst("X-Galvevan-Client") ?: ""
    val session: TokenSession? = bearer?.let { state.tokens[it] }

    fun long(i: Int): Long = params[i].toLongOrNull() ?: throw HttpError(404, "not_found")
    fun json(): JsonObject = runCatching { Gson().fromJson(body, JsonObject::class.java) }.getOrNull()
        ?: throw HttpError(400, "bad_body")

    /** The signed-in account; 401 without a valid token or for a blocked/expired/deleted account. */
    val account: Account by lazy {
        val a = session?.let { state.account(it.accountId) } ?: throw HttpError(401, "unauthorized")
        if (a.blocked || a.expiresAt?.let { it < System.currentTimeMillis() } == true) throw HttpError(401, "unauthorized")
        a
    }

    /** The token's profile, or the account's owner profile when none was selected. */
    val profile: AccountProfile by lazy {
        session?.profileId?.let { state.profile(it) }?.takeIf { it.accountId == account.id }
            ?: state.ownerProfile(account.id) ?: throw HttpError(404, "no_profile")
    }

    fun admin(): Account = account.also { if (!it.isAdmin) throw HttpError(403, "forbidden") }

    private companion object {
        fun decode(s: String): String = URLDecoder.decode(s, "UTF-8")
    }
}

private class Route(val method: String, val pattern: Regex, val public: Boolean, val handler: (Call) -> Any?)

class StubServer(val state: StubState = StubState.seeded()) {
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null
    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private val routes = mutableListOf<Route>()
    lateinit var baseUrl: String
        private set

    /** Adds a route; `{}` in [path] matches one path segment, handed to the handler in order. */
    internal fun route(method: String, path: String, public: Boolean = false, handler: (Call) -> Any?) {
        val regex = Regex("^/" + path.split("{}").joinToString("([^/]+)") { Regex.escape(it) } + "$")
        routes += Route(method, regex, public, handler)
    }

    init {
        Api(this).register()
    }

    fun start(port: Int = 0): StubServer {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        pool = Executors.newCachedThreadPool { r -> Thread(r, "galvevan-stub").apply { isDaemon = true } }
        s.executor = pool
        s.createContext("/") { ex -> runCatching { handle(ex) }; ex.close() }
        s.start()
        server = s
        baseUrl = "http://127.0.0.1:${s.address.port}/"
        return this
    }

    fun stop() {
        server?.stop(0)
        pool?.shutdownNow()
        server = null
    }

    private fun handle(ex: HttpExchange) {
        val h = ex.requestHeaders
        val path = ex.requestURI.rawPath
        val method = ex.requestMethod.uppercase()
        val log = RequestLog(method, path, ex.requestURI.rawQuery, h.getFirst("X-Galvevan-Client"),
            h.getFirst("X-Galvevan-Device-Id"), h.getFirst("X-Galvevan-Caps"),
            h.getFirst("Authorization")?.removePrefix("Bearer ")?.trim())
        state.requests += log
        val status = try {
            state.holdPaths.entries.firstOrNull { path.startsWith(it.key) }?.value?.await()
            if (state.failPaths.any { f -> f.contains(' ') && "$method $path".startsWith(f) || path.startsWith(f) }) {
                throw HttpError(500, "failure_injected")
            }
            // Media is fetched by players and renderers, without the app's headers.
            if (Media.serve(ex, state, baseUrl)) ex.responseCode
            else answerApi(ex, method, path, log)
        } catch (e: HttpError) {
            sendJson(ex, log, e.status, mapOf("error" to e.error))
        } catch (e: Exception) {
            sendJson(ex, log, 500, mapOf("error" to (e.message ?: e.javaClass.simpleName)))
        }
        log.status = status
    }

    private fun answerApi(ex: HttpExchange, method: String, path: String, log: RequestLog): Int {
        val h = ex.requestHeaders
        val ts = h.getFirst("X-Galvevan-Timestamp")?.toLongOrNull()
        val sig = h.getFirst("X-App-Signature")
        if (log.client.isNullOrBlank() || ts == null || sig == null || sig != AppSignature.sign(ts, method, path)) {
            throw HttpError(401, "bad_signature")
        }
        val matches = routes.filter { it.pattern.matches(path) }
        val route = matches.firstOrNull { it.method == method }
            ?: throw HttpError(if (matches.isEmpty()) 404 else 405, "no_route")
        val params = route.pattern.find(path)!!.groupValues.drop(1)
        val call = Call(ex, state, baseUrl, params)
        if (!route.public) call.account
        log.deviceId?.let { id -> seeDevice(id, call) }
        val result = synchronized(state) { route.handler(call) }
        return sendJson(ex, log, 200, result ?: emptyMap<String, Any>())
    }

    private fun seeDevice(id: String, call: Call) {
        val d = state.devices.getOrPut(id) { SeenDevice(id, null, "Dispositivo ${id.take(6)}", null, 0) }
        d.lastSeen = System.currentTimeMillis()
        d.client = call.client
        call.session?.let { d.accountId = it.accountId }
    }

    private fun sendJson(ex: HttpExchange, log: RequestLog, status: Int, body: Any): Int {
        val bytes = gson.toJson(body).toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        // Recorded before the answer goes out, so whoever has the answer also sees its status.
        log.status = status
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
        return status
    }
}

/** Standalone: `main [port]` (default 8099), on 127.0.0.1 only. */
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toIntOrNull() ?: 8099
    val stub = StubServer().start(port)
    println("Galvevan stub server at ${stub.baseUrl}")
    Thread.currentThread().join()
}
