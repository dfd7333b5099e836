// Stands in for the account server (mobile-account-api.php, called by AccountApi): sign-in with an
// e-mail code (codes are made here and printed to the log; StubServer.lastCode hands them to tests),
// an optional second password, registration with a plain local captcha (its answer is shown by the
// plain page /captcha.php?id=...), account restore, password recovery, and the tokens it issues
// and checks for every other route.
package ru.syrarix.stubs

import com.sun.net.httpserver.HttpExchange
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

internal class StubAccount(private val data: StubData) {
    /** One login or registration flow, found by its challenge cookie. */
    private class Challenge(val csrf: String, val form: String) {
        var email = ""
        var step = "email"
        var name = ""
        var registering = false
    }

    private val challenges = mutableMapOf<String, Challenge>()
    private val random = SecureRandom()

    fun handle(req: Req, exchange: HttpExchange): JSONObject = when (req.query["route"].orEmpty()) {
        "form" -> newChallenge(exchange, false)
        "register-form" -> newChallenge(exchange, true)
        "begin" -> begin(req)
        "register" -> register(req)
        "code" -> code(req)
        "password" -> password(req)
        "restore" -> restore(req)
        "recover-password" -> recoverPassword(req)
        "profile" -> jo("user" to req.me().let { jo("id" to it.id, "name" to it.name, "email" to it.email, "verified" to it.verified) })
        "logout" -> { req.me(); data.endSession(req.token); jo("signed_out" to true) }
        "revoke-session" -> revoke(req)
        else -> throw Fail(404, "unknown_route", "Неизвестный маршрут «${req.route}»")
    }

    private fun newChallenge(exchange: HttpExchange, registering: Boolean): JSONObject {
        val cookie = hex(24)
        val challenge = Challenge(hex(16), hex(16)).also { it.registering = registering }
        challenges[cookie] = challenge
        exchange.responseHeaders.add("Set-Cookie", "SYRARIX_MOBILE_CHALLENGE=$cookie; Path=/; HttpOnly")
        val result = jo("csrf" to challenge.csrf, "_form" to challenge.form)
        if (!registering) return result
        val id = hex(8)
        val answer = (1..5).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"[random.nextInt(32)] }.joinToString("")
        data.captchas[id] = answer
        println("[stub-server] captcha $id answer: $answer (also at /captcha.php?id=$id)")
        val image = Base64.getEncoder().encodeToString(StubImages.png(150, 50, answer.hashCode().toLong()))
        return result.put("terms_version", "2024-06").put("captcha", jo("provider" to "local", "image" to image, "challenge" to jo("id" to id, "proof" to proof(id))))
    }

    private fun challenge(req: Req): Challenge {
        val cookie = req.cookie.orEmpty().split(';').map { it.trim() }.firstOrNull { it.startsWith("SYRARIX_MOBILE_CHALLENGE=") }?.substringAfter('=')
        val challenge = cookie?.let { challenges[it] } ?: throw Fail(419, "challenge_expired", "Сессия входа устарела. Начните заново.")
        if (req.str("csrf") != challenge.csrf) throw Fail(419, "csrf", "Форма устарела. Обновите страницу входа.")
        return challenge
    }

    private fun begin(req: Req): JSONObject {
        val challenge = challenge(req)
        if (req.str("_form") != challenge.form) throw Fail(419, "csrf", "Форма устарела. Обновите страницу входа.")
        val email = req.str("email").trim().lowercase()
        if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) throw Fail(422, "invalid_email", "Укажите адрес электронной почты.")
        data.users.values.firstOrNull { it.email == email } ?: throw Fail(404, "account_not_found", "Аккаунт с этой почтой не найден. Зарегистрируйтесь.")
        challenge.email = email; challenge.step = "code"
        data.sendCode(email)
        return jo("sent" to true)
    }

    private fun register(req: Req): JSONObject {
        val challenge = challenge(req)
        if (!challenge.registering || req.str("_form") != challenge.form) throw Fail(419, "csrf", "Форма устарела. Обновите страницу.")
        val id = req.str("challenge_id")
        val expected = data.captchas.remove(id)
        if (expected == null || req.str("challenge_proof") != proof(id) || !req.str("captcha_answer").equals(expected, ignoreCase = true)) {
            throw Fail(422, "captcha_failed", "Код с картинки не совпал. Получите новую проверку.")
        }
        val email = req.str("email").trim().lowercase()
        val name = req.str("name").trim()
        if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) throw Fail(422, "invalid_email", "Укажите адрес электронной почты.")
        if (name.length < 2) throw Fail(422, "invalid_name", "Укажите имя.")
        if (!req.bool("adult_attestation") || !req.bool("terms")) throw Fail(422, "terms_required", "Подтвердите возраст и примите условия.")
        if (data.users.values.any { it.email == email }) throw Fail(409, "email_taken", "Эта почта уже зарегистрирована. Войдите.")
        challenge.email = email; challenge.name = name; challenge.step = "code"
        data.sendCode(email)
        return jo("sent" to true)
    }

    private fun code(req: Req): JSONObject {
        val challenge = challenge(req)
        if (challenge.step != "code") throw Fail(409, "wrong_step", "Сначала укажите почту.")
        if (req.str("code").trim() != data.codes[challenge.email]) throw Fail(422, "invalid_code", "Неверный код. Проверьте письмо.")
        data.codes.remove(challenge.email)
        val user = data.users.values.firstOrNull { it.email == challenge.email }
            ?: User(data.id(), challenge.email, challenge.name).also { data.users[it.id] = it; data.notify(it.id, "Добро пожаловать", "Аккаунт создан.") }
        return when {
            user.deleted -> { challenge.step = "restore"; jo("step" to "restore", "deadline" to SimpleDateFormat("d MMMM yyyy", Locale.forLanguageTag("ru")).format(Date(System.currentTimeMillis() + 30 * DAY))) }
            user.password != null -> { challenge.step = "password"; jo("step" to "password") }
            else -> done(challenge, user)
        }
    }

    private fun password(req: Req): JSONObject {
        val challenge = challenge(req)
        val user = data.users.values.firstOrNull { it.email == challenge.email }
        if (challenge.step != "password" || user == null) throw Fail(409, "wrong_step", "Сначала подтвердите почту.")
        if (req.str("password") != user.password) throw Fail(422, "invalid_password", "Неверный пароль.")
        return done(challenge, user)
    }

    private fun restore(req: Req): JSONObject {
        val challenge = challenge(req)
        val user = data.users.values.firstOrNull { it.email == challenge.email }
        if (challenge.step != "restore" || user == null) throw Fail(409, "wrong_step", "Сначала подтвердите почту.")
        user.deleted = false
        return done(challenge, user)
    }

    private fun done(challenge: Challenge, user: User): JSONObject {
        challenge.step = "done"
        val token = "${hex(16)}.${hex(32)}"
        data.sessions[token] = user.id
        data.sessionStarted[token] = System.currentTimeMillis()
        return jo("step" to "done", "token" to token, "user" to jo("id" to user.id, "name" to user.name, "email" to user.email, "verified" to user.verified))
    }

    private fun recoverPassword(req: Req): JSONObject {
        challenge(req)
        val code = req.str("code").trim()
        val user = data.users.values.firstOrNull { code in it.recoveryCodes } ?: throw Fail(422, "invalid_code", "Код восстановления не подходит.")
        val password = req.str("password")
        if (password.length < 12 || password != req.str("confirm")) throw Fail(422, "invalid_password", "Пароль должен быть не короче 12 символов и совпадать с повтором.")
        user.recoveryCodes.remove(code)
        user.password = password
        data.sessions.entries.removeAll { it.value == user.id }
        return jo("message" to "Пароль изменён. Войдите с новым паролем.")
    }

    /** Background revocation of a signed-out session, checked by the token-derived proof. */
    private fun revoke(req: Req): JSONObject {
        val session = req.str("session")
        val token = data.sessions.keys.firstOrNull { it.substringBefore('.') == session } ?: return jo("signed_out" to true)
        val key = MessageDigest.getInstance("SHA-256").digest(token.toByteArray(Charsets.US_ASCII))
        val expected = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }
            .doFinal("syrarix/mobile-session/logout/v1:$session".toByteArray(Charsets.US_ASCII)).joinToString("") { "%02x".format(it) }
        if (req.str("proof") != expected) throw Fail(403, "invalid_proof", "Подпись выхода не подходит.")
        data.endSession(token)
        return jo("signed_out" to true)
    }

    private val secret = hex(16)
    private fun proof(id: String) = MessageDigest.getInstance("SHA-256").digest("$secret:$id".toByteArray()).joinToString("") { "%02x".format(it) }.take(32)
}
