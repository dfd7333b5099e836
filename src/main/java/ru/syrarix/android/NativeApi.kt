/*
 * Talks to the app's HTTP backend from coroutines on the IO dispatcher: route-based JSON calls,
 * search suggestions, vehicle specifications and multipart uploads. Each request is opened by
 * connect, which sets timeouts, disables caches and redirects and attaches the token. All but
 * suggestions then pass through response, which caps and parses the body. It throws NativeFailure
 * for a failed status or unparseable body or, when wrapped, a false ok.
 */
package ru.syrarix.android

import android.content.Context
import android.net.Network
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Objects of the array under [key]; a missing array gives an empty list. */
fun JSONObject.rows(key: String = "items"): List<JSONObject> =
    optJSONArray(key)?.let { nested -> (0 until nested.length()).mapNotNull(nested::optJSONObject) }.orEmpty()

/** A missing or null value yields [fallback] instead of the literal "null". */
fun JSONObject.text(key: String, fallback: String = ""): String =
    if (isNull(key)) fallback else optString(key, fallback)

/**
 * Deep copy by reparsing the serialised text, so edits to the copy never reach the source.
 */
fun JSONObject.copyJson(): JSONObject = JSONObject(toString())

/** The same helpers called with the object as the first argument. */
@JvmName("rowsOf") fun rows(obj: JSONObject, key: String = "items"): List<JSONObject> = obj.rows(key)
/**
 * Without these JvmName renames each function would share a JVM signature with its extension,
 * which is a static method taking the receiver first.
 */
@JvmName("textOf") fun text(obj: JSONObject, key: String, fallback: String = ""): String = obj.text(key, fallback)
@JvmName("copyJsonOf") fun copyJson(obj: JSONObject): JSONObject = obj.copyJson()
internal fun objects(obj: JSONObject, key: String): List<JSONObject> = obj.objects(key)

/** Random 32-byte key as lowercase hex. */
fun requestKey(): String = ByteArray(32).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }

class NativeApi {
    /**
     * Uses the unwrapped response form: the whole JSON root is returned, not a data member, and no
     * ok flag is required.
     */
    suspend fun vehicleSpecifications(listingId: Long): JSONObject = withContext(Dispatchers.IO) {
        require(listingId > 0)
        val url = Uri.parse("https://app.example/vehicle-specifications.php").buildUpon()
            .appendQueryParameter("listing", listingId.toString()).build()
        val c = connect(url.toString(), null)
        try { response(c, wrapped = false) } finally { c.disconnect() }
    }

    suspend fun suggestions(query: String, city: String = WHOLE_REGION): List<JSONObject> = withContext(Dispatchers.IO) {
        val cleanQuery = query.trim()
        // Queries outside 2..100 characters after trimming return an empty list without a request;
        // for example " a " trims to one character.
        if (cleanQuery.length !in 2..100) return@withContext emptyList()
        val url = Uri.parse("https://app.example/search_suggest.php").buildUpon()
            .appendQueryParameter("q", cleanQuery)
            .also { if (city != WHOLE_REGION) it.appendQueryParameter("locality", city) }
            .build()
            .toString()
        val c = connect(url, null)
        try {
            // A shorter read timeout than connect's default, set before responseCode starts the
            // request.
            c.readTimeout = 6_000
            // Any non-200 status, even another 2xx, yields an empty list rather than a
            // NativeFailure.
            if (c.responseCode != HttpURLConnection.HTTP_OK) return@withContext emptyList()
            val body = c.inputStream.use { input ->
                val output = ByteArrayOutputStream()
                val buf = ByteArray(4096)
                // The loop stops once more than 65,536 bytes are buffered, so at most one extra 4
                // KiB chunk arrives before the check below.
                while (output.size() <= 65_536) {
                    val n = input.read(buf)
                    if (n < 0) break
                    output.write(buf, 0, n)
                }
                output.toByteArray()
            }
            // A body of exactly 65,536 bytes passes; one byte more returns empty.
            if (body.size > 65_536) return@withContext emptyList()
            // Malformed JSON throws here instead of returning an empty list.
            val data = JSONObject(String(body, Charsets.UTF_8))
            data.rows().take(8)
        } finally {
            c.disconnect()
        }
    }

    /**
     * Sends GET with query parameters, or POST with a JSON body when payload is given. The route
     * chooses the endpoint file and is also sent as a parameter.
     */
    suspend fun call(
        route: String,
        query: JSONObject? = JSONObject(),
        payload: JSONObject? = null,
        token: String? = null,
        network: Network? = null,
        requestTimeoutMs: Int? = null,
    ): JSONObject = withContext(Dispatchers.IO) {
        val query = query ?: JSONObject()
        // Known routes go to their dedicated endpoint; everything else goes to the general API.
        val file = when (route) {
            "localities" -> "mobile-device.php"
            "category.feed", "seller.profile" -> "mobile-listing-social.php"
            "listing.social" -> "mobile-listing-social.php"
            "wallet.payments", "wallet.payment" -> "mobile-wallet-payments.php"
            "vin.purchase", "vin.library" -> "mobile-vin-reports.php"
            "vin.create", "vin.report", "vin.archive", "vin.run", "vin.checkout" -> "mobile-vin-reports.php"
            "alerts" -> "mobile-device.php"
            "native.public" -> "mobile-native-public.php"
            "avatar.source" -> "mobile-avatar.php"
            "seller.follow" -> "mobile-listing-social.php"
            "listing.report" -> "mobile-listing-social.php"
            "stickers.catalog", "stickers.purchase", "stickers.send" -> "mobile-stickers.php"
            "push.register" -> "mobile-device.php"
            else -> "mobile-api.php"
        }
        val url = Uri.parse("https://app.example/$file").buildUpon()
            .appendQueryParameter("route", route).apply {
                // Null values are skipped; the rest go through toString, so nested objects or
                // arrays are sent as JSON text.
                query.keys().forEach { key -> if (!query.isNull(key)) appendQueryParameter(key, query[key].toString()) }
            }.build().toString()
        val connection = connect(url, token, network)
        try {
            // A custom timeout replaces both connect and read timeouts; for example 5000 gives
            // five seconds for each.
            requestTimeoutMs?.let {
                connection.connectTimeout = it
                connection.readTimeout = it
            }
            // VIN runs keep a separate, longer read timeout.
            if (route == "vin.run") connection.readTimeout = 110_000
            // Without a payload the request stays at the GET default and nothing is written.
            payload?.let {
                // Validate against UTF-8 bytes, not the UTF-16 character count.
                val body = it.toString().toByteArray(Charsets.UTF_8)
                // For example 40,000 Cyrillic characters encode to 80,000 bytes and are rejected.
                if (body.size > 65_536) throw IllegalArgumentException("Форма слишком большая")
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.setFixedLengthStreamingMode(body.size)
                connection.outputStream.use { out -> out.write(body) }
            }
            response(connection)
        } finally { connection.disconnect() }
    }

    /**
     * Checks the URI, media kind, MIME type and size before building a multipart request.
     * Rejections throw IllegalArgumentException with a user-facing message; an unopenable stream
     * throws IllegalStateException.
     */
    suspend fun upload(context: Context, uri: Uri, fields: JSONObject, token: String?): JSONObject = withContext(Dispatchers.IO) {
        // Only content URIs are accepted, so file paths and web links are refused.
        if (uri.scheme != "content") throw IllegalArgumentException("Выберите файл из галереи")
        val media = fields.text("kind").let { chatKind ->
            if (chatKind == "chat") fields.text("media", "photo") else "photo"
        }
        // Voice notes are accepted only from the app's own chat-files provider and are sent as audio/mp4.
        val detectedMime = context.contentResolver.getType(uri).orEmpty()
        // For voice the resolver's reported type is discarded once the URI shape passes.
        val mime = if (media == "voice") {
            val name = uri.lastPathSegment.orEmpty()
            // Accepted example: authority <package>.updates, path chat-files/voice-12.m4a; a
            // deeper path or a name like voice-a.m4a fails.
            val own = uri.authority == "${context.packageName}.updates" &&
                uri.pathSegments.size == 2 && uri.pathSegments[0] == "chat-files" &&
                Regex("""voice-[0-9]+[.]m4a""").matches(name)
            if (!own) throw IllegalArgumentException("Не удалось открыть голосовую запись")
            "audio/mp4"
        } else detectedMime
        // Non-chat uploads were forced to photo above, so they accept only JPEG, PNG or WebP, as
        // do unknown chat media names.
        val allowed = when (media) {
            "voice" -> setOf("audio/mp4")
            "video" -> setOf("video/mp4")
            "file" -> ChatDocumentFormat.entries.map { it.mime }.toSet()
            else -> setOf("image/jpeg", "image/png", "image/webp")
        }
        if (mime !in allowed) throw IllegalArgumentException("Этот формат вложения не поддерживается")
        // Chat photos get 5 MiB; every other upload, including non-chat photos, gets 8 MiB.
        val limit = if (fields.text("kind") == "chat" && media == "photo") 5 * 1024 * 1024 else 8 * 1024 * 1024
        val bytes = context.contentResolver.openInputStream(uri)?.use { input ->
            val output = ByteArrayOutputStream(); val buf = ByteArray(16 * 1024)
            // The limit is checked before each write, so a 5 MiB plus one byte chat photo throws
            // mid-read.
            while (true) { val n = input.read(buf); if (n < 0) break; if (output.size() + n > limit) throw IllegalArgumentException("Файл должен быть не больше ${limit / 1024 / 1024} МБ"); output.write(buf, 0, n) }
            output.toByteArray()
        } ?: throw IllegalStateException("Не удалось прочитать файл")
        if (bytes.isEmpty()) throw IllegalArgumentException("Пустой файл")
        multipart("mobile-upload.php", fields, bytes, mime, token)
    }

    /**
     * A null file sends only the form fields, with no file part.
     */
    suspend fun saveAvatar(fields: JSONObject, file: ByteArray?, token: String?): JSONObject = withContext(Dispatchers.IO) {
        multipart("mobile-avatar.php", fields, file, "image/jpeg", token)
    }

    suspend fun uploadChatSticker(context: Context, sticker: ChatSticker, fields: JSONObject, token: String?): JSONObject = withContext(Dispatchers.IO) {
        multipart("mobile-upload.php", fields, context.resources.openRawResource(sticker.drawable).use { it.readBytes() }, "image/webp", token)
    }

    /**
     * Builds the whole multipart body in memory first, so its length is known for fixed-length
     * streaming.
     */
    private fun multipart(path: String, fields: JSONObject, file: ByteArray?, mime: String, token: String?): JSONObject {
        val boundary = "kd${requestKey()}"; val output = ByteArrayOutputStream()
        fun write(value: String) = output.write(value.toByteArray(Charsets.UTF_8))
        // Field names must match letters, digits or underscore, or require throws; values are
        // written as their toString text.
        fields.keys().forEach { key -> require(key.matches(Regex("[a-zA-Z0-9_]+"))); write("--$boundary\r\nContent-Disposition: form-data; name=\"$key\"\r\n\r\n${fields[key]}\r\n") }
        file?.let {
            val ext = when (mime) { "image/webp" -> "webp"; "image/png" -> "png"; "application/pdf" -> "pdf"; "text/plain" -> "txt"; "audio/mp4" -> "m4a"; "video/mp4" -> "mp4"; ChatDocumentFormat.DOCX.mime -> "docx"; else -> "jpg" }
            write("--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"photo.$ext\"\r\nContent-Type: $mime\r\n\r\n"); output.write(it); write("\r\n")
        }
        write("--$boundary--\r\n")
        val c = connect("https://app.example/$path", token)
        try {
            c.requestMethod = "POST"; c.doOutput = true; c.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            c.setFixedLengthStreamingMode(output.size())
            c.outputStream.use { output.writeTo(it) }
            return response(c)
        } finally { c.disconnect() }
    }

    /**
     * Binds to the given Network only for https URLs; http requests and a null network use the
     * default route.
     */
    private fun connect(url: String, token: String?, network: Network? = null) = URL(serverUrl(url)).let { target -> if (network != null && target.protocol == "https") network.openConnection(target) else target.openConnection() }.let { it as HttpURLConnection }.apply {
        // Redirects are not followed, so a 3xx status reaches response and becomes a
        // NativeFailure.
        connectTimeout = 10_000; readTimeout = 25_000; useCaches = false; instanceFollowRedirects = false
        setRequestProperty("Accept", "application/json")
        setRequestProperty("X-SyraRix-App-Version", "106")
        token?.let { setRequestProperty("Authorization", "Bearer $it"); setRequestProperty("X-SyraRix-Authorization", "Bearer $it") }
    }

    /**
     * When wrapped, success needs a 2xx status, parseable JSON and ok true, and data is returned.
     * Unwrapped skips the ok check and returns the root.
     */
    private fun response(c: HttpURLConnection, wrapped: Boolean = true): JSONObject {
        val code = c.responseCode
        // On errors the body comes from errorStream, which may be null; that becomes an empty
        // string.
        val text = (if (code in 200..299) c.inputStream else c.errorStream)?.use { input ->
            val output = ByteArrayOutputStream(); val buf = ByteArray(16 * 1024)
            // Responses over 4 MiB abort with IllegalStateException rather than NativeFailure.
            while (true) { val n = input.read(buf); if (n < 0) break; if (output.size() + n > 4 * 1024 * 1024) throw IllegalStateException("Ответ сервера слишком большой"); output.write(buf, 0, n) }
            String(output.toByteArray(), Charsets.UTF_8)
        }.orEmpty()
        // Unparseable text, including an empty body, gives a null root instead of an exception.
        val root = runCatching { JSONObject(text) }.getOrNull()
        // A 200 reply with ok false still throws, carrying status 200.
        if (code !in 200..299 || root == null || wrapped && !root.optBoolean("ok")) {
            val err = root?.optJSONObject("error")
            // Wrapped errors read message from an error object; unwrapped errors expect error to
            // be a plain string.
            val message = if (wrapped) err?.text("message") else root?.opt("error") as? String
            throw NativeFailure(
                code,
                err?.text("code").orEmpty(),
                message?.ifBlank { null }?.take(400) ?: "Не удалось связаться с SyraRix. Попробуйте ещё раз.",
                err,
            )
        }
        return if (wrapped) root.getJSONObject("data") else root
    }
}
