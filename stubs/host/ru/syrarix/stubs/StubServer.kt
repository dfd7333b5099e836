// Stands in for the app's own server, which can't be had here: the endpoints of NativeApi
// (mobile-api.php and the dedicated files its `call` picks, mobile-upload.php, mobile-avatar.php,
// vehicle-specifications.php, search_suggest.php, chat-attachment.php), AccountApi
// (mobile-account-api.php), SyrarixApi (mobile-api.php) and the media fetches of AppMediaCache,
// ListingImage and ChatMedia. HTTP, routing and the {"ok":...} wrap live here; the routes live in
// StubCatalog, StubChat, StubMoney, StubWorkspace and StubAccount, over the data in StubData.
package ru.syrarix.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

/** A refusal: HTTP status, error code and message, plus optional fields put into the error object. */
class Fail(val status: Int, val code: String, message: String, val extra: JSONObject? = null) : Exception(message)

class Upload(val name: String, val mime: String, val bytes: ByteArray)

/** One parsed request: query, JSON/form body, multipart parts and the caller (from the bearer token). */
class Req(
    val method: String,
    val path: String,
    val query: Map<String, String>,
    val body: JSONObject,
    val file: Upload?,
    val token: String?,
    val cookie: String?,
    val data: StubData,
) {
    val route: String get() = query["route"].orEmpty()
    val user: User? get() = data.userForToken(token)

    /** The signed-in caller, or a 401 that the app turns into "session expired". */
    fun me(): User = user ?: throw Fail(401, "unauthorized", "Войдите в аккаунт, чтобы продолжить.")

    /** A field from the JSON body first, then from the query (the app sends some in either place). */
    fun str(key: String, fallback: String = ""): String = when {
        body.has(key) && !body.isNull(key) -> body.get(key).toString()
        query.containsKey(key) -> query.getValue(key)
        else -> fallback
    }
    fun long(key: String, fallback: Long = 0L) = str(key).toDoubleOrNull()?.toLong() ?: fallback
    fun int(key: String, fallback: Int = 0) = long(key, fallback.toLong()).toInt()
    fun bool(key: String) = str(key).lowercase() in setOf("1", "true", "yes", "on")
    fun has(key: String) = (body.has(key) && !body.isNull(key)) || query.containsKey(key)
    fun obj(key: String): JSONObject = body.optJSONObject(key) ?: runCatching { JSONObject(str(key)) }.getOrNull() ?: JSONObject()
    fun longs(key: String): List<Long> = body.optJSONArray(key)?.let { a -> (0 until a.length()).mapNotNull { a.opt(it)?.toString()?.toLongOrNull() } }
        ?: str(key).split(',').mapNotNull { it.trim().trim('[', ']', '"').toLongOrNull() }
}

typealias Route = (Req) -> JSONObject

class StubServer private constructor(private val http: HttpServer, private val pool: ExecutorService, val data: StubData) {
    val origin: String = "http://127.0.0.1:${http.address.port}"
    private val account = StubAccount(data)
    private val media = StubMedia(data)
    private val routes: Map<String, Route> = run {
        val catalog = StubCatalog(data)
        val money = StubMoney(data)
        catalog.routes() + StubChat(data).routes() + money.routes() + StubWorkspace(data, catalog, money).routes()
    }

    /** Billing stand-in: false (the default) answers every top-up as unpaid. Only tests set it. */
    var billingPaid: Boolean
        get() = data.billingPaid
        set(value) { data.billingPaid = value }

    /** The last e-mail code made for [email] (also printed to the log). */
    fun lastCode(email: String): String? = synchronized(data) { data.codes[email.trim().lowercase()] }

    /** The answer of a registration captcha (also shown by the plain page /captcha.php?id=...). */
    fun captchaAnswer(id: String): String? = synchronized(data) { data.captchas[id] }

    fun stop() {
        http.stop(0)
        pool.shutdownNow()
        if (System.getProperty(PROPERTY) == origin) System.clearProperty(PROPERTY)
    }

    private fun handle(exchange: HttpExchange) {
        try {
            val req = parse(exchange)
            when (req.path) {
                "/chat-attachment.php", "/public-image.php", "/image-preview.php", "/media.php", "/mobile-sticker-art.php" ->
                    return media.serve(exchange, req)
                "/captcha.php" -> return plain(exchange, 200, captchaAnswer(req.str("id")) ?: "")
            }
            if (req.path.startsWith("/uploads/")) return media.serve(exchange, req)
            val wrapped = req.path !in setOf("/vehicle-specifications.php", "/search_suggest.php")
            val result = try {
                synchronized(data) {
                    when (req.path) {
                        "/mobile-account-api.php" -> account.handle(req, exchange)
                        "/mobile-upload.php" -> media.upload(req)
                        "/mobile-avatar.php" -> if (req.file != null) media.saveAvatar(req) else dispatch(req)
                        "/vehicle-specifications.php" -> routes.getValue("vehicle.specifications")(req)
                        "/search_suggest.php" -> routes.getValue("search.suggest")(req)
                        "/mobile-api.php", "/mobile-device.php", "/mobile-listing-social.php", "/mobile-wallet-payments.php",
                        "/mobile-vin-reports.php", "/mobile-native-public.php", "/mobile-stickers.php" -> dispatch(req)
                        else -> throw Fail(404, "unknown_route", "Неизвестный адрес ${req.path}")
                    }
                }
            } catch (failure: Fail) {
                val error = JSONObject(failure.extra?.toString() ?: "{}").put("code", failure.code).put("message", failure.message)
                return json(exchange, failure.status, if (wrapped) JSONObject().put("ok", false).put("error", error) else JSONObject().put("error", failure.message))
            }
            json(exchange, 200, if (wrapped) JSONObject().put("ok", true).put("data", result) else result)
        } catch (error: Exception) {
            System.err.println("[stub-server] ${exchange.requestURI}: $error")
            runCatching {
                json(exchange, 500, JSONObject().put("ok", false).put("error", JSONObject().put("code", "server_error").put("message", "Внутренняя ошибка сервера")))
            }
        } finally {
            exchange.close()
        }
    }

    private fun dispatch(req: Req): JSONObject {
        val route = routes[req.route] ?: throw Fail(404, "unknown_route", "Неизвестный маршрут «${req.route}»")
        return route(req)
    }

    private fun parse(exchange: HttpExchange): Req {
        val uri = exchange.requestURI
        val query = decodeForm(uri.rawQuery.orEmpty())
        val type = exchange.requestHeaders.getFirst("Content-Type").orEmpty()
        val raw = exchange.requestBody.use { it.readBytes() }
        var body = JSONObject()
        var file: Upload? = null
        when {
            raw.isEmpty() -> Unit
            type.startsWith("multipart/form-data") -> {
                val parts = multipart(raw, type.substringAfter("boundary=").trim('"'))
                parts.forEach { (name, part) -> if (name == "file") file = part else body.put(name, String(part.bytes, Charsets.UTF_8)) }
            }
            type.startsWith("application/x-www-form-urlencoded") -> decodeForm(String(raw, Charsets.UTF_8)).forEach { (k, v) -> body.put(k, v) }
            else -> body = runCatching { JSONObject(String(raw, Charsets.UTF_8)) }.getOrElse { JSONObject() }
        }
        val auth = exchange.requestHeaders.getFirst("Authorization") ?: exchange.requestHeaders.getFirst("X-SyraRix-Authorization")
        val token = auth?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()
        return Req(exchange.requestMethod, uri.path, query, body, file, token, exchange.requestHeaders.getFirst("Cookie"), data)
    }

    private fun decodeForm(text: String): Map<String, String> = text.split('&').filter { it.isNotEmpty() }.associate { pair ->
        URLDecoder.decode(pair.substringBefore('='), "UTF-8") to URLDecoder.decode(pair.substringAfter('=', ""), "UTF-8")
    }

    /** Splits a multipart body into its named parts (file parts keep their name and type). */
    private fun multipart(raw: ByteArray, boundary: String): List<Pair<String, Upload>> {
        val text = String(raw, Charsets.ISO_8859_1)
        return text.split("--$boundary").mapNotNull { chunk ->
            val headerEnd = chunk.indexOf("\r\n\r\n").takeIf { it >= 0 } ?: return@mapNotNull null
            val headers = chunk.substring(0, headerEnd)
            val name = Regex("name=\"([^\"]*)\"").find(headers)?.groupValues?.get(1) ?: return@mapNotNull null
            val fileName = Regex("filename=\"([^\"]*)\"").find(headers)?.groupValues?.get(1).orEmpty()
            val mime = Regex("Content-Type: *([^\r\n]+)", RegexOption.IGNORE_CASE).find(headers)?.groupValues?.get(1)?.trim() ?: "text/plain"
            val content = chunk.substring(headerEnd + 4).removeSuffix("\r\n")
            name to Upload(fileName, mime, content.toByteArray(Charsets.ISO_8859_1))
        }
    }

    companion object {
        const val PROPERTY = "syrarix.server"

        /** Starts on 127.0.0.1 on a free port and points the app at it (system property syrarix.server). */
        fun start(): StubServer {
            val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            val pool = Executors.newFixedThreadPool(8) { r -> Thread(r, "stub-server").apply { isDaemon = true } }
            val server = StubServer(http, pool, StubData())
            http.createContext("/") { server.handle(it) }
            http.executor = pool
            http.start()
            System.setProperty(PROPERTY, server.origin)
            println("[stub-server] listening on ${server.origin}")
            return server
        }

        internal fun json(exchange: HttpExchange, status: Int, body: JSONObject) {
            val bytes = body.toString().toByteArray(Charsets.UTF_8)
            exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }

        internal fun plain(exchange: HttpExchange, status: Int, text: String) {
            val bytes = text.toByteArray(Charsets.UTF_8)
            exchange.responseHeaders.set("Content-Type", "text/plain; charset=utf-8")
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
        }
    }
}
