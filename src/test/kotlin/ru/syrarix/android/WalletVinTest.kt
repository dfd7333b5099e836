/*
 * Tests the wallet, top-ups, VIN check packages, the VIN report library, payment links, the award
 * showcase and the gift profile against the stub server under Robolectric. Some tests drive a
 * NativeModel of their own, bound to an AccountModel signed in through the e-mail code, and poll
 * the main looper with waitUntil. Others launch MainActivity signed in through its own models, tap
 * the composed screen and wait with settleUntil. Payments stay unpaid until a test sets
 * server.billingPaid, and server.data is read or written only inside synchronized(server.data).
 */
package ru.syrarix.android

import android.app.Application
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.syrarix.stubs.VinReport

@RunWith(RobolectricTestRunner::class)
class WalletVinTest {
    /**
     * Empty rule: launchSignedIn starts the activity, so tests that never show a screen launch
     * none.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    @get:Rule
    val stub = StubServerRule()
    /**
     * A getter, because StubServerRule sets its server in before(), which runs after this class's
     * fields are built.
     */
    private val server get() = stub.server
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    /**
     * bindSession takes the session of an AccountModel that signIn took through the e-mail and
     * code steps; no activity or screen is involved.
     */
    private fun signedIn(): NativeModel = NativeModel(app).also { it.bindSession(signIn(server)) }

    /**
     * Navigates and polls until the model shows [target], has stopped loading, and its content
     * passes [loaded]. The route and loading flag alone do not show whether the expected content
     * has arrived.
     */
    private fun NativeModel.show(target: Destination, loaded: (JSONObject) -> Boolean) {
        navigate(target)
        waitUntil { destination == target && !loading && loaded(content) }
    }

    /**
     * Needs content holding "offer", as a top-up page gives. It creates a payment for [amount]
     * against that offer's quote, with consent given and a person as payer, then waits until the
     * model stops working.
     */
    private fun NativeModel.topUp(amount: String) {
        val offer = content.getJSONObject("offer")
        walletPayment("create", JSONObject().put("amount", amount).put("quote", offer.text("quote")).put("consent", true).put("payer_kind", "person"))
        waitUntil { !working }
    }

    /**
     * A new user's wallet: balance 0 and no rows.
     */
    @Test
    fun theWalletOpensWithTheServersEmptyBalance() {
        val model = signedIn()
        model.show(Destination("wallet")) { it.has("balance") }
        assertEquals(0L, model.content.getLong("balance"))
        assertTrue(model.content.rows().isEmpty())
    }

    /**
     * The top-up is created through the screen. Its status stays "Создан" until the stub's billing
     * is marked paid, and only then does the wallet hold the 500.
     */
    @Test
    fun aTopUpStaysUnpaidUntilTheBillingPaysItAndThenFillsTheWallet() {
        val (scenario, model) = compose.launchSignedIn(server)
        scenario.use {
            model.navigate(paymentPage())
            compose.settleUntil { "Создать платёж" in compose.shownTexts() }
            compose.onNode(hasSetTextAction()).performTextInput("500")
            // An amount alone is not enough: the terms box is still unticked.
            compose.onNodeWithText("Создать платёж").assertIsNotEnabled()
            compose.onNodeWithText("Принимаю условия пополнения").tap()
            compose.onNodeWithText("Создать платёж").tap()
            compose.settleUntil { "Оплата №10001" in compose.shownTexts() && !model.working }
            val order = model.content.getJSONObject("order").text("id")
            // The destination's params are a JSON string whose "order" must be the created order's
            // id.
            assertEquals(order, JSONObject(model.destination.params).text("order"))
            compose.onNodeWithText("Обновить статус").tap()
            compose.settleUntil { !model.working }
            compose.onNodeWithText("Создан").assertExists()
            // Until this flag is set, refreshing keeps the order created, as checked just above.
            server.billingPaid = true
            compose.onNodeWithText("Обновить статус").tap()
            compose.settleUntil { "Оплачено" in compose.shownTexts() }
            // Once paid, the page shows a receipt and no longer offers a status refresh.
            compose.onNodeWithText("Чек").assertExists()
            compose.onNodeWithText("Обновить статус").assertDoesNotExist()
            model.navigate(Destination("wallet"))
            compose.settleUntil { !model.loading && model.content.has("balance") }
            assertEquals(500L, model.content.getLong("balance"))
        }
    }

    /**
     * A VIN package bought with an empty wallet is refused quietly. A top-up made for it, once
     * paid, returns to the checkout with the balance to buy it.
     */
    @Test
    fun aVinPackageIsRefusedOnTheEmptyWalletAndBoughtAfterATopUpMadeForIt() {
        val model = signedIn()
        model.show(Destination("vin.checkout", id = 1)) { it.has("plans") }
        model.launchWork { purchaseVinPackage(1, 199, manual = false) }
        waitUntil { !model.working }
        assertEquals(0, model.content.getInt("credits"))
        // Error and notice are joined, so both must be empty: the refusal sets no message.
        assertEquals("", model.error + model.notice)
        // Opens a top-up page for VIN package 1; its content carries the offer that topUp reads.
        model.topUpForVin(1, null)
        waitUntil { model.content.has("offer") && !model.loading }
        model.topUp("199")
        server.billingPaid = true
        model.walletPayment("refresh")
        // The refresh of the paid top-up leads back to vin.checkout rather than to the payment
        // page. Its params carry count 1, which the next line checks.
        waitUntil { model.destination.route == "vin.checkout" && !model.working && !model.loading && model.content.has("plans") }
        assertEquals(1, JSONObject(model.destination.params).getInt("count"))
        // The paid top-up goes back to the check: back from there leads where the check was opened from.
        assertEquals(listOf(Destination("home")), model.trail)
        assertEquals(199L, model.content.getLong("balance"))
        // Same purchase as before; now 199 − 199 leaves a balance of 0 and one credit.
        model.launchWork { purchaseVinPackage(1, 199, manual = false) }
        waitUntil { !model.working }
        assertEquals(1, model.content.getInt("credits"))
        assertEquals(0L, model.content.getLong("balance"))
        assertEquals("Пакет добавлен. Доступно проверок: 1.", model.notice)
    }

    @Test
    fun aSavedVinReportMovesToTheArchive() {
        // Puts a report straight into the stub's data under the same lock the stub server takes.
        synchronized(server.data) { server.data.vinReports["r1"] = VinReport("r1", 1, 1, "JTNB11HK503012345") }
        val model = signedIn()
        model.show(Destination("vin.library")) { it.has("library_filter") }
        assertEquals(listOf("r1"), model.content.rows().map { it.text("id") })
        model.setVinReportArchived("r1", true)
        // Waits for the counts to show one archived report; the active list is then empty.
        waitUntil { !model.working && model.content.optJSONObject("counts")?.optInt("archived") == 1 }
        assertTrue(model.content.rows().isEmpty())
        assertEquals("Отчёт перенесён в архив.", model.notice)
        // Opens page 1 of the archived filter with no query, so the archived list can be read
        // back.
        openPage(archived = true, query = "", model = model, page = 1)
        waitUntil { !model.loading && model.content.text("library_filter") == "archived" }
        assertEquals(listOf("r1"), model.content.rows().map { it.text("id") })
    }

    /**
     * paymentLink accepts https links whose host is exactly one of the given hosts. With its
     * default hosts argument, it accepts the receipt link.
     */
    @Test
    fun onlyPlainHttpsLinksOnTheAllowedHostsAreOpenedForPayments() {
        val shops = setOf("yoomoney.ru", "yookassa.ru")
        assertNotNull(paymentLink("https://yoomoney.ru/checkout/payments/v2/contract?orderId=1", shops))
        assertNotNull(paymentLink("https://receipts.example/1"))
        // Plain http is refused.
        assertNull(paymentLink("http://yoomoney.ru/checkout", shops))
        // The host only starts with an allowed one, so it is refused.
        assertNull(paymentLink("https://yoomoney.ru.example/checkout", shops))
        // Links with user info are refused, as are links with an explicit port.
        assertNull(paymentLink("https://user@yoomoney.ru/checkout", shops))
        assertNull(paymentLink("https://yoomoney.ru:8443/checkout", shops))
        // A space leaves no valid host, so the link is refused.
        assertNull(paymentLink("https://yoomoney ru/checkout", shops))
    }

    /**
     * The second e-mail signs in as stub user 3, who has three earned awards. The first toggle on
     * an award's page puts it on the showcase, and saving stores it in that user's featuredAwards.
     */
    @Test
    fun anEarnedAwardIsPutOnTheShowcase() {
        val (scenario, model) = compose.launchSignedIn(server, "maria@syrarix.test")
        scenario.use {
            model.navigate(Destination("workspace", "achievements"))
            compose.settleUntil { "Полученные 3" in compose.shownTexts() }
            compose.onNodeWithText("Веерный предпросмотр").tap()
            compose.settleUntil { "Витрина профиля" in compose.shownTexts() }
            compose.onAllNodes(isToggleable())[0].tap()
            compose.onNodeWithText("Сохранить").tap()
            compose.settleUntil { model.notice == "Витрина сохранена" && !model.loading && "На витрине" in compose.shownTexts() }
            assertEquals("[\"first_listing\"]", synchronized(server.data) { server.data.users.getValue(3L).featuredAwards.toString() })
        }
    }

    /**
     * The birthday page first asks for the e-mail code. After that, a date that does not exist is
     * refused and a valid one is saved. The gifts page then shows both the saved date and the
     * chosen gender.
     */
    @Test
    fun theBirthdayIsSavedAfterTheEmailCodeAndTheGiftsPageNamesTheGender() {
        val (scenario, model) = compose.launchSignedIn(server)
        scenario.use {
            model.navigate(Destination("workspace", "gifts-birthday"))
            compose.settleUntil { "Подтвердить почтой" in compose.shownTexts() }
            compose.onNodeWithText("Подтвердить почтой").tap()
            compose.settleUntil { "Подтвердить код" in compose.shownTexts() && !model.loading }
            // The code the stub sent to the signed-in address.
            compose.onNode(hasSetTextAction()).performTextInput(checkNotNull(server.lastCode("buyer@syrarix.test")))
            compose.onNodeWithText("Подтвердить код").tap()
            compose.settleUntil { "Сохранить дату" in compose.shownTexts() && !model.loading }
            // Written into the model's form directly, not typed, so only the date check decides
            // whether saving is enabled.
            listOf("birth_day" to "31", "birth_month" to "4", "birth_date_consent" to true).forEach { (key, value) -> model.edit(key, value) }
            compose.onNodeWithText("Сохранить дату").assertIsNotEnabled() // April has no 31st
            listOf("birth_day" to "5", "birth_month" to "6").forEach { (key, value) -> model.edit(key, value) }
            compose.onNodeWithText("Сохранить дату").tap()
            compose.settleUntil { model.notice == "Дата сохранена" && !model.loading }
            model.navigate(Destination("workspace", "gifts-gender"))
            compose.settleUntil { "Женщины" in compose.shownTexts() }
            compose.onNodeWithText("Женщины").tap()
            compose.onNodeWithText("Согласен на подбор подарков").tap()
            compose.onNodeWithText("Сохранить").tap()
            compose.settleUntil { model.notice == "Сохранено" && !model.loading }
            model.navigate(Destination("workspace", "gifts"))
            compose.settleUntil { "Женский" in compose.shownTexts() && "Дата сохранена" in compose.shownTexts() }
        }
    }
}
