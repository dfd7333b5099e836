package ru.syrarix.android

import android.app.Application
import android.content.Context
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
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
    @get:Rule
    val compose = createEmptyComposeRule()
    @get:Rule
    val stub = StubServerRule()
    private val server get() = stub.server
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val wellFormed = "a".repeat(32) + "." + "b".repeat(64)

    private fun liveSession(token: String) = synchronized(server.data) { token in server.data.sessions }
    private val buyer get() = server.data.users.getValue(1L)

    /** Shows [target] in the signed-in MainActivity until [text] is on screen. */
    private fun NativeModel.showOnScreen(target: Destination, text: String) {
        navigate(target)
        compose.settleUntil { destination == target && text in compose.shownTexts() }
    }

    @Test
    fun signInWithTheEmailCodeIsKeptForTheNextStart() {
        val account = signIn(server)
        assertNotNull(account.credential())
        assertEquals(account.credential(), AccountVault(app).read())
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
        assertThrows(IllegalArgumentException::class.java) { vault.save(wellFormed.uppercase()) }
        assertEquals(wellFormed, vault.read())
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
        account.confirm(checkNotNull(server.lastCode("seller@syrarix.test")))
        waitUntil { !account.busy }
        assertEquals(AccountStep.Password, account.step)
        assertNull(account.credential())
    }

    @Test
    fun aSavedTokenTheServerRejectsSignsOut() {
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
        synchronized(server.data) {
            account.begin("nobody@syrarix.test")
            awaitRequestHeld()
            account.expireSession()
            shadowOf(Looper.getMainLooper()).idle()
        }
        awaitMainLooperWork() // the 404 is back and waits on the main thread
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
        account.logout()
        assertNull(account.credential())
        assertNull(AccountVault(app).read())
        assertEquals(listOf(SessionRevocation.forToken(token)), AccountVault(app).pendingRevocations())
        waitUntil { AccountVault(app).pendingRevocations().isEmpty() }
        assertFalse(liveSession(token))
    }

    @Test
    fun aRevocationThatCouldNotBeSentIsSentByTheJob() {
        val account = signIn(server)
        val token = checkNotNull(account.credential())
        val origin = server.origin
        server.stop()
        System.setProperty(StubServer.PROPERTY, origin) // calls are refused, as when offline
        account.logout()
        assertTrue(runJob(SessionRevocationJob::class.java, 1).isRescheduleNeeded)
        assertEquals(listOf(SessionRevocation.forToken(token)), AccountVault(app).pendingRevocations())
        stub.server = StubServer.start()
        synchronized(server.data) { server.data.sessions[token] = 1L } // the session lives on when the server is back
        assertFalse(runJob(SessionRevocationJob::class.java, 1).isRescheduleNeeded)
        assertTrue(AccountVault(app).pendingRevocations().isEmpty())
        assertFalse(liveSession(token))
    }

    @Test
    fun theProfileHubShowsTheBalanceAndItsSearchOpensTheRulesPage() {
        synchronized(server.data) { buyer.balance = 1250 }
        val (scenario, model) = compose.launchSignedIn(server)
        scenario.use {
            model.showOnScreen(Destination("profile"), money("1250"))
            compose.onNode(hasSetTextAction()).performTextInput("правила")
            compose.settleUntil { "Кошелёк KD" !in compose.shownTexts() }
            compose.onNodeWithText("Правила площадки").tap()
            compose.settleUntil { "Пользуясь сервисом, вы соглашаетесь с правилами размещения объявлений." in compose.shownTexts() }
            assertEquals(Destination("workspace", "terms"), model.destination)
        }
    }

    @Test
    fun theEmailSwitchesShowTheServersStateAndKeepAChange() {
        val (scenario, model) = compose.launchSignedIn(server)
        scenario.use {
            model.showOnScreen(Destination("workspace", "settings"), "Включено 2 из 2")
            compose.onNodeWithText("Включено 3 из 3").assertExists()
            compose.onNodeWithText("Кошелёк").tap()
            compose.onNodeWithText("Списания").tap()
            compose.onNodeWithText("Сохранить почтовые уведомления").tap()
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
            compose.onAllNodes(hasSetTextAction())[0].performTextInput("Вх")
            compose.onAllNodes(hasSetTextAction())[1].performTextInput("Не приходит код на почту")
            compose.onNodeWithText("Отправить обращение").tap()
            compose.settleUntil { "Укажите тему и опишите вопрос подробнее" in compose.shownTexts() && !model.working }
            compose.onAllNodes(hasSetTextAction())[0].performTextInput("од в аккаунт")
            compose.onNodeWithText("Отправить обращение").tap()
            compose.settleUntil { model.destination == Destination("workspace", "cases") && "Вход в аккаунт" in compose.shownTexts() }
        }
    }

    @Test
    fun anAppealWithAPhotoIsSentFromADecidedCaseAndShownOnIt() {
        // A picture under the app's own provider (named by hand: the provider keeps the first test's folders).
        val photo = Uri.parse("content://${app.packageName}.updates/chat-camera/appeal.png")
        shadowOf(app.contentResolver).registerInputStreamSupplier(photo) { ByteArrayInputStream(ByteArray(64) { 7 }) }
        val (scenario, model) = compose.launchSignedIn(server)
        scenario.use {
            model.showOnScreen(Destination("workspace", "cases"), "Жалоба на объявление №7")
            compose.onNodeWithText("Жалоба на объявление №7").tap()
            compose.onNodeWithText("Обжаловать").tap()
            compose.settleUntil { model.destination.section == "case-appeal" && "Отправить обжалование" in compose.shownTexts() }
            compose.onNode(hasSetTextAction()).performTextInput("Объявление повторяется каждый день")
            model.submitAppeal(model.content.rows("actions").single(), photo)
            compose.settleUntil { model.destination == Destination("workspace", "cases") && !model.loading && "Жалоба на объявление №7" in compose.shownTexts() }
            compose.onNodeWithText("Жалоба на объявление №7").tap()
            compose.settleUntil { "К обжалованию приложено фото." in compose.shownTexts() }
        }
    }

    @Test
    fun bookingsShowTheirDateTimeAndStatusAndCouponsTheirState() {
        val coupons = JSONArray().put(JSONObject().put("id", "1").put("title", "Бесплатное поднятие").put("coupon_state", "available"))
            .put(JSONObject().put("id", "2").put("title", "Выделение на день").put("coupon_state", "used"))
        synchronized(server.data) { buyer.settings.put("coupons", coupons) }
        val (scenario, model) = compose.launchSignedIn(server)
        scenario.use {
            model.showOnScreen(Destination("workspace", "booking", 1), "Комментарий")
            listOf("date" to "2025-07-01", "time" to "10:00", "comment" to "После обеда").forEach { (key, value) -> model.edit(key, value) }
            model.action(model.content.rows("actions").single())
            compose.settleUntil { model.notice == "Заявка на осмотр отправлена" && !model.loading }
            model.showOnScreen(Destination("workspace", "bookings"), "2025-07-01 10:00")
            compose.onNodeWithText("Ожидает подтверждения").assertExists()
            compose.onNodeWithText("После обеда").assertDoesNotExist()
            model.showOnScreen(Destination("workspace", "coupons"), "Бесплатное поднятие")
            compose.onNodeWithText("Выделение на день").assertDoesNotExist()
            compose.onNodeWithText("Использованные 1").tap()
            compose.settleUntil { "Выделение на день" in compose.shownTexts() }
        }
    }
}
