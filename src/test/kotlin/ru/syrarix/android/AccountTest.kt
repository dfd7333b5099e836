/*
 * Robolectric tests of sign-in, the stored token, session revocation and the account's workspace
 * pages, run against a stub server whose data every test reads or seeds under
 * synchronized(server.data). AccountModel and AccountVault are exercised directly, while
 * NativeModel pages are driven either through the model (open, then run, which waits for the page
 * to come back) or on screen in MainActivity through launchSignedIn and showOnScreen. Each check
 * against the server reads its user and session tables after the model has gone idle, so a test
 * first waits for working and loading to clear and only then asserts.
 */
package ru.syrarix.android

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayInputStream
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.syrarix.stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * The empty rule launches no activity of its own; UI tests start theirs with launchSignedIn
     * and close it through scenario.use.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    @get:Rule
    val stub = StubServerRule()
    /**
     * A getter, so that a server started by a test in place of a stopped one is the one read from
     * then on.
     */
    private val server get() = stub.server
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * Lowercase letters in two parts of 32 and 64 characters joined by a dot; the vault test also
     * uses its uppercase form, which the vault refuses.
     */
    private val wellFormed = "a".repeat(32) + "." + "b".repeat(64)

    /**
     * Reads the stub's session table under the same lock the tests use everywhere else for
     * server.data.
     */
    private fun liveSession(token: String) = synchronized(server.data) { token in server.data.sessions }
    /**
     * User 1 is the account signIn signs into; the deletion test matches its sessions by the same
     * id.
     */
    private val buyer get() = server.data.users.getValue(1L)

    private fun signedIn(): NativeModel = NativeModel(app).also { it.bindSession(signIn(server)) }

    /**
     * Waiting for the content's own section as well keeps the previous page's rows from being read
     * after navigate.
     */
    private fun NativeModel.open(target: Destination) {
        navigate(target)
        waitUntil { destination == target && !loading && content.text("section") == target.section }
    }

    /** Runs the page's action [name] (or [action]) as its button does, until the page is back. */
    private fun NativeModel.run(name: String, confirm: Any? = null, action: JSONObject = content.rows("actions").first { it.text("action") == name }) {
        action(action, confirm)
        waitUntil { !working && !loading }
        // An action that fails fills error instead of throwing, so a failure shows up here.
        assertEquals("", error)
    }

    /** Shows [target] in the signed-in MainActivity until [text] is on screen. */
    private fun NativeModel.showOnScreen(target: Destination, text: String) {
        navigate(target)
        compose.settleUntil { destination == target && text in compose.shownTexts() }
    }

    @Test
    fun signInWithTheEmailCodeIsKeptForTheNextStart() {
        // signIn goes through the email code and password, so the credential is already stored
        // when it returns.
        val account = signIn(server)
        assertNotNull(account.credential())
        assertEquals(account.credential(), AccountVault(app).read())
        // A fresh model with no session reaches the profile only by reading the vault.
        val next = AccountModel(app)
        next.open()
        waitUntil { next.step == AccountStep.Profile && !next.busy }
        assertEquals("buyer@syrarix.test", next.profile?.email)
    }

    @Test
    fun theVaultKeepsOnlyTokensOfTheTokenFormat() {
        val vault = AccountVault(app)
        vault.save(wellFormed)
        assertEquals(wellFormed, vault.read())
        // A refused token leaves the stored one in place.
        assertThrows(IllegalArgumentException::class.java) { vault.save(wellFormed.uppercase()) }
        assertEquals(wellFormed, vault.read())
        // Unreadable stored data is read back as no token rather than as an error.
        app.getSharedPreferences("syrarix_secure_account", Context.MODE_PRIVATE).edit().putString("data", "AAAA").commit()
        assertNull(vault.read())
    }

    @Test
    fun aWrongCodeKeepsTheCodeStepAndTheRightOneAsksForThePassword() {
        val account = AccountModel(app)
        account.begin("seller@syrarix.test")
        waitUntil { account.step == AccountStep.Code && !account.busy }
        account.confirm("wrong")
        waitUntil { !account.busy }
        assertEquals(AccountStep.Code, account.step)
        assertTrue(account.error.isNotBlank())
        // The stub keeps the last code it sent to each address.
        account.confirm(checkNotNull(server.lastCode("seller@syrarix.test")))
        waitUntil { !account.busy }
        assertEquals(AccountStep.Password, account.step)
        // The code step alone gives no credential; a password is still required.
        assertNull(account.credential())
    }

    @Test
    fun aSavedTokenTheServerRejectsSignsOut() {
        // Well-formed but unknown to the server, so opening must drop it from the vault as well.
        val vault = AccountVault(app)
        vault.save(wellFormed)
        val account = AccountModel(app)
        account.open()
        waitUntil { !account.busy }
        assertEquals(AccountStep.Email, account.step)
        assertNull(account.credential())
        assertNull(vault.read())
    }

    @Test
    fun anOperationCancelledByExpiryLeavesTheNextOneAlone() {
        val account = AccountModel(app)
        account.open()
        waitUntil { !account.busy }
        // Holding the lock keeps the stub from answering, so begin's request is still in flight
        // when the session expires.
        synchronized(server.data) {
            account.begin("nobody@syrarix.test")
            awaitRequestHeld()
            account.expireSession()
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Outside the lock the stub answers, and the reply to the cancelled begin is queued on the
        // main thread.
        awaitMainLooperWork() // the 404 is back and waits on the main thread
        // loadRegistration starts while that stale reply is still pending; idling the looper
        // delivers it, and the new operation must stay busy with no error.
        synchronized(server.data) {
            account.loadRegistration()
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(account.busy)
            assertEquals("", account.error)
        }
        waitUntil { account.registration != null && !account.busy }
        assertEquals("", account.error)
    }

    @Test
    fun signOutQueuesTheRevocationAndEndsTheServerSession() {
        val account = signIn(server)
        val token = checkNotNull(account.credential())
        // Logout clears the local token at once and queues the revocation; sending it happens
        // later.
        account.logout()
        assertNull(account.credential())
        assertNull(AccountVault(app).read())
        assertEquals(listOf(SessionRevocation.forToken(token)), AccountVault(app).pendingRevocations())
        // Once the queue is empty the server session is expected gone.
        waitUntil { AccountVault(app).pendingRevocations().isEmpty() }
        assertFalse(liveSession(token))
    }

    @Test
    fun aRevocationThatCouldNotBeSentIsSentByTheJob() {
        val account = signIn(server)
        val token = checkNotNull(account.credential())
        val origin = server.origin
        server.stop()
        // The property keeps pointing at the stopped server's origin, so the revocation cannot be
        // sent.
        System.setProperty(StubServer.PROPERTY, origin) // calls are refused, as when offline
        account.logout()
        // A failed send leaves the revocation queued and asks for the job to run again.
        assertTrue(runJob(SessionRevocationJob::class.java, 1).isRescheduleNeeded)
        assertEquals(listOf(SessionRevocation.forToken(token)), AccountVault(app).pendingRevocations())
        // A freshly started server knows no sessions, so the token is put back by hand before the
        // job runs.
        stub.server = StubServer.start()
        synchronized(server.data) { server.data.sessions[token] = 1L } // the session lives on when the server is back
        assertFalse(runJob(SessionRevocationJob::class.java, 1).isRescheduleNeeded)
        assertTrue(AccountVault(app).pendingRevocations().isEmpty())
        assertFalse(liveSession(token))
    }

    @Test
    fun theProfileHubShowsTheBalanceAndItsSearchOpensTheRulesPage() {
        // Seeded before launch so the hub's first load already shows it.
        synchronized(server.data) { buyer.balance = 1250 }
        val (scenario, model) = compose.launchSignedIn(server)
        scenario.use {
            model.showOnScreen(Destination("profile"), money("1250"))
            // The hub's only text field is its search; once "правила" is typed, the wallet item is
            // expected to leave the list.
            compose.onNode(hasSetTextAction()).performTextInput("правила")
            compose.settleUntil { "Кошелёк KD" !in compose.shownTexts() }
            compose.onNodeWithText("Правила площадки").tap()
            compose.settleUntil { "Пользуясь сервисом, вы соглашаетесь с правилами размещения объявлений." in compose.shownTexts() }
            assertEquals(Destination("workspace", "terms"), model.destination)
        }
    }

    @Test
    fun personalDataKeepsTheNameTheAddressThePhoneConfirmedByCodeAndTheAvatar() {
        val model = signedIn()
        model.open(Destination("workspace", "profile"))
        model.edit("name", "Анна Орлова")
        model.run("name.begin")
        model.setProfileAddress("Светлогорск, ул. Морская, 3", 54.94, 20.15)
        model.edit("precision_mode", "city_only")
        model.run("address.save")
        model.open(Destination("workspace", "phone"))
        model.edit("phone", "+79115550101")
        model.run("account.phone.start")
        model.edit("code", checkNotNull(server.lastCode("buyer@syrarix.test")))
        model.run("account.phone.email-confirm")
        // The avatar goes through launchWork rather than an action, so the test waits for the
        // model to go idle itself.
        model.launchWork { saveAvatarRequest(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888), "0", 1.5f, 0.4f, 0.6f) {} }
        waitUntil { !model.working && !model.loading }
        synchronized(server.data) {
            assertEquals("Анна Орлова", buyer.name)
            assertEquals("Светлогорск, ул. Морская, 3", buyer.address)
            assertEquals("city_only", buyer.settings.getJSONObject("address").getString("precision_mode"))
            assertEquals("+79115550101", buyer.phone)
            // The stored path is expected to end in the user's id and a revision suffix.
            assertTrue(buyer.avatar.endsWith("/uploads/avatars/1-r1.jpg"))
            assertEquals(buyer.avatar, model.profileAvatar)
        }
    }

    @Test
    fun securityGivesARecoveryCodeAndEndsAnotherSession() {
        // A second session of the same user, the one revoked below.
        val other = checkNotNull(signIn(server).credential())
        val model = signedIn()
        model.open(Destination("workspace", "security"))
        model.run("account.security.recovery")
        assertTrue(synchronized(server.data) { buyer.recoveryCodes.single() } in model.notice)
        model.open(Destination("workspace", "security-devices"))
        // The device page has one entry whose own entries are the sessions; the one not marked
        // current is the other.
        val session = model.content.rows("entries").single().rows("entries").single { !it.optBoolean("current") }
        // The confirmation is the session id and "yes", separated by a newline.
        model.run("account.security.revoke", "${session.text("session_id")}\nyes")
        assertFalse(liveSession(other))
        // Revoking the other session keeps the model's own.
        assertTrue(liveSession(checkNotNull(model.token)))
    }

    @Test
    fun aConsentIsGivenFromItsEntry() {
        val model = signedIn()
        model.open(Destination("workspace", "consents"))
        val entry = model.content.rows("entries").first()
        // The consent's button belongs to its entry, not to the page's actions.
        model.run("", action = entry.rows("actions").single())
        assertTrue(synchronized(server.data) { buyer.settings.getJSONObject("consents").getBoolean("marketing.email") })
        // The reloaded page shows the new state in the entry's body.
        assertEquals("Показ разрешён", model.content.rows("entries").first().text("body"))
    }

    @Test
    fun theAccountIsDeletedWithTheEmailCode() {
        val model = signedIn()
        model.open(Destination("workspace", "delete"))
        model.edit("understand", true)
        model.run("delete.begin")
        model.edit("code", checkNotNull(server.lastCode("buyer@syrarix.test")))
        model.edit("final_confirm", true)
        // Called directly instead of through run, so no error check follows the deletion.
        model.action(model.content.rows("actions").single { it.text("action") == "delete.confirm" })
        waitUntil { !model.working && !model.loading }
        // Deletion marks the user deleted and ends every session of user 1.
        assertTrue(synchronized(server.data) { buyer.deleted && server.data.sessions.none { it.value == 1L } })
    }

    @Test
    fun theEmailSwitchesShowTheServersStateAndKeepAChange() {
        val (scenario, model) = compose.launchSignedIn(server)
        scenario.use {
            // The page opens with all switches of both groups on.
            model.showOnScreen(Destination("workspace", "settings"), "Включено 2 из 2")
            compose.onNodeWithText("Включено 3 из 3").assertExists()
            compose.onNodeWithText("Кошелёк").tap()
            compose.onNodeWithText("Списания").tap()
            compose.onNodeWithText("Сохранить почтовые уведомления").tap()
            // Saving shows a notice; the forced reload then proves the change came from the
            // server.
            compose.settleUntil { model.notice == "Настройки писем сохранены" && !model.loading }
            model.reload(force = true)
            compose.settleUntil { !model.loading && "Включено 1 из 2" in compose.shownTexts() }
            assertFalse(synchronized(server.data) { buyer.settings.getJSONObject("mail").getBoolean("mail_wallet_debit") })
        }
    }

    @Test
    fun aSupportRequestOpensFromTheBannerIsRefusedWhenTooShortAndIsListed() {
        val (scenario, model) = compose.launchSignedIn(server)
        scenario.use {
            model.showOnScreen(Destination("workspace", "cases"), "Новое обращение")
            compose.onNodeWithText("Новое обращение").tap()
            compose.settleUntil { model.destination.section == "support-request" && "Отправить обращение" in compose.shownTexts() }
            // The subject field comes first; two letters are too short for the request to go out.
            compose.onAllNodes(hasSetTextAction())[0].performTextInput("Вх")
            compose.onAllNodes(hasSetTextAction())[1].performTextInput("Не приходит код на почту")
            compose.onNodeWithText("Отправить обращение").tap()
            compose.settleUntil { "Укажите тему и опишите вопрос подробнее" in compose.shownTexts() && !model.working }
            // The typed text is appended, so the subject becomes "Вход в аккаунт".
            compose.onAllNodes(hasSetTextAction())[0].performTextInput("од в аккаунт")
            compose.onNodeWithText("Отправить обращение").tap()
            compose.settleUntil { model.destination == Destination("workspace", "cases") && "Вход в аккаунт" in compose.shownTexts() }
        }
    }

    @Test
    fun anAppealWithAPhotoIsSentFromADecidedCaseAndShownOnIt() {
        // A picture under the app's own provider; Robolectric's resolver hands over its bytes.
        val photo = Uri.parse("content://${app.packageName}.updates/chat-camera/appeal.png")
        // Sixty-four bytes are enough for the appeal; the content is never checked.
        shadowOf(app.contentResolver).registerInputStreamSupplier(photo) { ByteArrayInputStream(ByteArray(64) { 7 }) }
        val (scenario, model) = compose.launchSignedIn(server)
        scenario.use {
            model.showOnScreen(Destination("workspace", "cases"), "Жалоба на объявление №7")
            compose.onNodeWithText("Жалоба на объявление №7").tap()
            compose.onNodeWithText("Обжаловать").tap()
            compose.settleUntil { model.destination.section == "case-appeal" && "Отправить обжалование" in compose.shownTexts() }
            compose.onNode(hasSetTextAction()).performTextInput("Объявление повторяется каждый день")
            // The photo is passed straight to the model, as the picker would hand it over.
            model.submitAppeal(model.content.rows("actions").single(), photo)
            compose.settleUntil { model.destination == Destination("workspace", "cases") && !model.loading && "Жалоба на объявление №7" in compose.shownTexts() }
            compose.onNodeWithText("Жалоба на объявление №7").tap()
            compose.settleUntil { "К обжалованию приложено фото." in compose.shownTexts() }
        }
    }

    @Test
    fun connectionsEndWithAnUnfollowAndDealsListThePaidServices() {
        // A paid promotion tied to listing 4 gives the deals page its one entry.
        synchronized(server.data) { server.data.walletOp(buyer, -49, "promotion", "Поднятие объявления").listingId = 4 }
        val model = signedIn()
        // The kind param picks the followed sellers; the buyer follows exactly one.
        model.open(Destination("workspace", "connections", params = """{"kind":"following"}"""))
        val seller = model.content.rows("entries").single()
        assertEquals("Игорь Петров", seller.text("title"))
        model.run("", action = seller.rows("actions").single { it.text("action") == "seller.unfollow" })
        assertTrue(model.content.rows("entries").isEmpty())
        assertTrue(synchronized(server.data) { server.data.following[1L].orEmpty().isEmpty() })
        model.open(Destination("workspace", "deals"))
        assertEquals("Поднятие объявления", model.content.rows("entries").single().text("title"))
    }

    @Test
    fun bookingsShowTheirDateTimeAndStatusAndCouponsTheirState() {
        // One coupon is available and one used, so each tab of the coupons page has one.
        val coupons = JSONArray().put(JSONObject().put("id", "1").put("title", "Бесплатное поднятие").put("coupon_state", "available"))
            .put(JSONObject().put("id", "2").put("title", "Выделение на день").put("coupon_state", "used"))
        synchronized(server.data) { buyer.settings.put("coupons", coupons) }
        val (scenario, model) = compose.launchSignedIn(server)
        scenario.use {
            model.showOnScreen(Destination("workspace", "booking", 1), "Комментарий")
            // Empty, the booking is stopped by the screen's check and refused by the server as well.
            compose.scrollTo("Забронировать осмотр")
            compose.onNode(hasText("Забронировать осмотр") and hasClickAction()).tap()
            compose.settleUntil { "Заполните поле «Дата»." in compose.shownTexts() }
            // The same action sent without the screen's check reaches the server, which refuses it
            // as well.
            model.action(model.content.rows("actions").single())
            compose.settleUntil { model.error == "Укажите дату и время осмотра" }
            // Neither refusal may store a booking.
            synchronized(server.data) { assertEquals(0, buyer.settings.optJSONObject("bookings")?.length() ?: 0) }
            listOf("date" to "2025-07-01", "time" to "10:00", "comment" to "После обеда").forEach { (key, value) -> model.edit(key, value) }
            model.action(model.content.rows("actions").single())
            compose.settleUntil { model.notice == "Заявка на осмотр отправлена" && !model.loading }
            model.showOnScreen(Destination("workspace", "bookings"), "2025-07-01 10:00")
            compose.onNodeWithText("Ожидает подтверждения").assertExists()
            // The bookings list shows date, time and status, but not the comment.
            compose.onNodeWithText("После обеда").assertDoesNotExist()
            model.showOnScreen(Destination("workspace", "coupons"), "Бесплатное поднятие")
            compose.onNodeWithText("Выделение на день").assertDoesNotExist()
            // Used coupons sit under their own tab, labelled with their count.
            compose.onNodeWithText("Использованные 1").tap()
            compose.settleUntil { "Выделение на день" in compose.shownTexts() }
        }
    }
}
