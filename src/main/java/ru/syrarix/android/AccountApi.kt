/*
 * AccountApi runs a stateful account flow against one JSON HTTP endpoint: prepare() or
 * prepareRegistration() stores a csrf value and a form token, and the later login, registration
 * and recovery calls send those values back. Every call goes through request, which does the
 * blocking I/O on Dispatchers.IO. request returns the response's "data" object or throws
 * AccountFailure. On anonymous calls it also stores the challenge cookie so the next call can send
 * it. reset() clears all four stored values and starts the flow over.
 */
package ru.syrarix.android

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class AccountApi {
    private var csrf: String? = null
    private var formToken: String? = null
    private var registrationToken: String? = null
    private var challengeCookie: String? = null
    /**
     * This must run before begin, code or password, because challenge throws "Login not
     * initialized" while csrf is null.
     */
    suspend fun prepare() { val r = request("form"); csrf = r.getString("csrf"); formToken = r.getString("_form") }
    suspend fun begin(email: String) = challenge("begin", "email", email)
    suspend fun prepareRegistration(): RegistrationForm { val r = request("register-form"); csrf = r.getString("csrf"); registrationToken = r.getString("_form"); return RegistrationForm(r.getString("terms_version"), r.getJSONObject("captcha")) }
    /**
     * The captcha provider decides the extra fields: "yandex" sends answer as captcha_token,
     * "local" copies the challenge id and proof and adds the answer, "off" sends only the base
     * body, and any other provider throws before a request is made.
     */
    suspend fun register(email: String, name: String, form: RegistrationForm, answer: String): JSONObject { val body = JSONObject().put("csrf", csrf ?: error("Required value was null.")).put("_form", registrationToken ?: error("Required value was null.")).put("email", email.trim()).put("name", name.trim()).put("adult_attestation", true).put("terms", true).put("terms_version", form.termsVersion); return when (form.captcha.optString("provider")) { "yandex" -> request("register", body.put("captcha_token", answer)); "local" -> request("register", form.captcha.getJSONObject("challenge").let { body.put("challenge_id", it.getString("id")).put("challenge_proof", it.getString("proof")).put("captcha_answer", answer) }); "off" -> request("register", body); else -> error("Unsupported registration verification") } }
    suspend fun code(value: String) = challenge("code", "code", value)
    suspend fun password(value: String) = challenge("password", "password", value)
    suspend fun restore() = request("restore", JSONObject().put("csrf", csrf ?: error("Required value was null.")))
    suspend fun recoverPassword(code: String, password: String, confirm: String) = request("recover-password", JSONObject().put("csrf", csrf ?: error("Required value was null.")).put("code", code).put("password", password).put("confirm", confirm))
    suspend fun profile(token: String) = request("profile", token = token).getJSONObject("user").toProfile()
    suspend fun logout(token: String) { request("logout", JSONObject(), token) }
    /**
     * No token is passed, so the stored challenge cookie goes with this call; a reply without
     * signed_out set to true is treated as a failure.
     */
    suspend fun revoke(entry: SessionRevocation) { val r = request("revoke-session", JSONObject().put("session", entry.session).put("proof", entry.proof)); if (!r.optBoolean("signed_out")) error("Check failed.") }
    fun reset() { csrf = null; formToken = null; registrationToken = null; challengeCookie = null }

    /**
     * Only the "begin" route attaches formToken; code and password send just csrf plus the single
     * named field.
     */
    private suspend fun challenge(route: String, name: String, value: String): JSONObject { val body = JSONObject().put("csrf", csrf ?: error("Login not initialized")).put(name, value); if (route == "begin") body.put("_form", formToken); return request(route, body) }
    private suspend fun request(route: String, body: JSONObject? = null, token: String? = null): JSONObject = withContext(Dispatchers.IO) {
        val url = URL(serverUrl("https://accounts.example/mobile-account-api.php?route=$route"))
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.apply {
                // Redirects are not followed, so a 3xx reply fails later, because only 200 counts
                // as success.
                connectTimeout = 10_000; readTimeout = 20_000; instanceFollowRedirects = false; useCaches = false
                setRequestProperty("Accept", "application/json")
                setRequestProperty("X-SyraRix-App-Version", "106")
                setRequestProperty("X-SyraRix-Account-Restore", "1")
                // Authenticated calls send the bearer token; anonymous ones carry the challenge cookie instead.
                token?.let {
                    setRequestProperty("Authorization", "Bearer $it")
                    setRequestProperty("X-SyraRix-Authorization", "Bearer $it")
                } ?: challengeCookie?.let { setRequestProperty("Cookie", it) }
            }
            // A body makes the call a POST, and no body leaves the default method; logout
            // therefore POSTs "{}".
            val payload = body?.toString()?.toByteArray(Charsets.UTF_8)
            if (payload != null) {
                connection.requestMethod = "POST"; connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.setFixedLengthStreamingMode(payload.size)
                connection.outputStream.use { it.write(payload) }
            }
            // The request is sent here, so the outgoing headers and body must already be set.
            val code = connection.responseCode
            // Keep the last valid challenge cookie the server sets; otherwise retain the previous one.
            if (token == null) challengeCookie = connection.headerFields.entries
                .filter { it.key.equals("Set-Cookie", ignoreCase = true) }
                .flatMap { it.value }
                .map { it.substringBefore(';') }
                .lastOrNull { it.matches(Regex("SYRARIX_MOBILE_CHALLENGE=[a-zA-Z0-9,-]{16,256}")) }
                ?: challengeCookie
            // Bodies filling the whole buffer are treated as oversized and read as empty.
            val text = (if (code in 200..299) connection.inputStream else connection.errorStream)
                ?.use { input -> val buffer = ByteArray(32_769); var used = 0; val size = buffer.size; while (used < size) { val read = input.read(buffer, used, size - used); if (read < 0) break; used += read }; if (used == size) "" else String(buffer, 0, used, Charsets.UTF_8) }.orEmpty()
            val json = runCatching { JSONObject(text) }.getOrNull()
            // Success needs exactly 200, a parseable body and "ok" set to true; a 201 with ok true
            // still throws.
            if (code == HttpURLConnection.HTTP_OK && json != null && json.optBoolean("ok")) {
                json.getJSONObject("data")
            } else {
                val error = json?.optJSONObject("error")
                // The server's message is used only when it is non-blank and at most 240
                // characters; otherwise the fixed fallback text applies.
                val message = error?.optString("message").orEmpty().takeUnless { it.isBlank() || it.length > 240 }
                    ?: "Не удалось связаться с SyraRix. Попробуйте ещё раз."
                // The error code is empty when the server sent no error object.
                throw AccountFailure(code, error?.optString("code").orEmpty(), message)
            }
        } finally { connection.disconnect() }
    }
}
