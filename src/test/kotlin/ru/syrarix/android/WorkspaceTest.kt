/*
 * Tests the workspace. It covers promoting a listing with a coupon, coupon prices for promotion
 * plans, publishing a listing through the composer screen with photos and VIN data, and
 * isWorkspaceValid's stage checks. The screen tests launch MainActivity signed in against the stub
 * server, tap through it and then check the stub's data under its lock. The others call
 * PromotionCoupon, PromotionOrder and isWorkspaceValid directly with hand-made JSON. The
 * validation tests share this class's stage, formError and invalidField states, which
 * isWorkspaceValid writes. JUnit builds a new instance for each test, so each starts at stage 1
 * with empty texts.
 */
package ru.syrarix.android

import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayInputStream
import kotlinx.coroutines.MainScope
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WorkspaceTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    @get:Rule
    val stub = StubServerRule()
    private val server get() = stub.server
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Test
    fun aListingIsPromotedWithACouponWhileTheEmptyWalletCannotPayTheListPrice() {
        // Stub user 3, the one the second test e-mail signs in as.
        val maria = synchronized(server.data) { server.data.users.getValue(3L) }
        val coupon = JSONObject().put("id", "77").put("title", "Бесплатное поднятие").put("service", "bump").put("days", 1).put("coupon_state", "available")
        synchronized(server.data) { maria.settings.put("coupons", JSONArray().put(coupon)) }
        val (scenario, model) = compose.launchSignedIn(server, "maria@syrarix.test")
        scenario.use {
            // The promotion packages for listing 5: a one-day bump costs 49 KD, which the empty
            // wallet cannot pay.
            model.navigate(Destination("workspace", "promote-packages", 5))
            compose.settleUntil { "К оплате 49 KD" in compose.shownTexts() }
            compose.onNodeWithText("Недостаточно KD в кошельке.").assertExists()
            compose.onNodeWithText("К оплате 49 KD").assertIsNotEnabled()
            compose.onNodeWithText("Применить купон").tap()
            compose.onNodeWithText("Бесплатное поднятие").tap()
            compose.settleUntil { "К оплате 0 KD" in compose.shownTexts() }
            // The coupon covers the whole 49, so the total falls to 0 and the pay button becomes
            // enabled.
            compose.onNodeWithText("Скидка 49 KD").assertExists()
            compose.onNodeWithText("К оплате 0 KD").performClick() // a real touch: the pay bar lies above the tab bar
            // The purchase is confirmed in the dialog; the "Купить" text is matched only inside
            // it.
            compose.onNode(hasText("Купить") and hasAnyAncestor(isDialog())).tap()
            compose.settleUntil { model.notice.isNotBlank() && !model.working && !model.loading }
            assertEquals("", model.error)
            synchronized(server.data) {
                assertEquals("used", coupon.getString("coupon_state"))
                // Paid by the coupon alone: the balance stays 0, the coupon is used and listing 5
                // has a bump time.
                assertEquals(0L, maria.balance)
                assertTrue(server.data.listings.getValue(5L).bumpedAt > 0)
            }
        }
    }

    @Test
    fun aCouponPriceMustBeBelowTheListPriceAndGoesIntoACopyOfThePlansAction() {
        // The coupon holds prices by service and then by days. A price counts only if it is below
        // the plan's list price.
        val action = JSONObject().put("action", "promotion.buy").put("data", JSONObject().put("service", "bump"))
        val plan = PromotionPackage(PromotionService.Bump, 3, 129, 3, 24, "", action)
        val coupon = PromotionCoupon("7", "Купон", "q7", JSONObject().put("bump", JSONObject().put("3", 100).put("7", 249)))
        // 3 days: the coupon's 100 is below the list price of 129.
        assertEquals(100L, coupon.priceFor(plan))
        // 7 days: the coupon's 249 equals the list price, so there is no coupon price.
        assertNull(coupon.priceFor(plan.copy(days = 7, price = 249)))
        // 1 day: the coupon has no entry for 1 day.
        assertNull(coupon.priceFor(plan.copy(days = 1, price = 49)))
        // With a coupon, the order's action carries the coupon's id and quote in its data. The
        // plan's own action stays unchanged.
        val bought = checkNotNull(PromotionOrder(plan, coupon, 100).purchaseAction())
        assertEquals("7", bought.getJSONObject("data").text("coupon_id"))
        assertEquals("q7", bought.getJSONObject("data").text("coupon_quote"))
        assertFalse(action.getJSONObject("data").has("coupon_id"))
        // Without a coupon, the plan's action object itself is returned.
        assertSame(action, PromotionOrder(plan, null, 129).purchaseAction())
        assertEquals("100 KD", PromotionOrder(plan, coupon, 100).total)
    }

    @Test
    fun aListingWithTwoPhotosCategoryVinDataAndPriceIsPublishedAmongTheSellersListings() {
        // Publishing goes through the composer: category, two picked photos, title, price, VIN
        // data, description, then publish. The stub's stored listing must then have all of these.
        val (scenario, model) = compose.launchSignedIn(server)
        scenario.use {
            lateinit var activity: MainActivity
            scenario.onActivity { activity = it }
            compose.onNodeWithText("Подать").tap()
            compose.settleUntil { "Добавить фото" in compose.shownTexts() && !model.loading }
            compose.onNodeWithText("Категория *").tap()
            compose.onNodeWithText("Седаны").tap()
            // The sedan category is stored in the form as id 11.
            compose.settleUntil { model.form.text("category_id") == "11" && !model.loading }
            // Two images come back from the system photo picker.
            compose.onNodeWithText("Добавить фото").tap()
            // The app's own provider names the type (from the name); Robolectric's resolver hands over the bytes.
            val photos = (1..2).map { n ->
                Uri.parse("content://${app.packageName}.updates/chat-camera/car$n.jpg")
                    .also { uri -> shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(ByteArray(64) { n.toByte() }) } }
            }
            val picked = Intent().apply { clipData = ClipData.newRawUri("", photos[0]).apply { addItem(ClipData.Item(photos[1])) } }
            // Answers the picker intent the tap started with two URIs, as a successful pick would.
            shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, picked)
            compose.settleUntil { model.form.rows("photos").size == 2 && !model.working }
            // Scrolls the list first, because the field may not be composed yet.
            val type = { label: String, text: String -> compose.scrollTo(label); compose.onNodeWithText(label).performTextInput(text) }
            type("Название *", "Toyota Camry 2.5")
            type("Цена, ₽ *", "2300000")
            type("VIN", "JTNB11HK503012345")
            compose.onNodeWithText("Заполнить по VIN").tap()
            compose.settleUntil { "Подставить данные" in compose.shownTexts() }
            compose.onNodeWithText("Подставить данные").tap()
            // Applying the VIN data fills the form's car_year with the stub's 2019.
            compose.settleUntil { model.form.text("car_year") == "2019" && !model.loading }
            // Real touches: the composer's bar lies above the tab bar.
            compose.onNodeWithText("Далее — описание и цена").performClick()
            type("Описание *", "Один владелец, вся история обслуживания.")
            compose.onNodeWithText("Далее — проверка перед публикацией").performClick()
            compose.onNodeWithText("Опубликовать").performClick()
            // After publishing, the app opens the listing page.
            compose.settleUntil { model.destination.route == "listing" && !model.loading }
            model.navigate(Destination("own-listings"))
            compose.settleUntil { "Toyota Camry 2.5" in compose.shownTexts() }
            // Own listings has exactly one row, and its id picks the stub's stored listing.
            val listing = synchronized(server.data) { server.data.listings.getValue(model.content.rows().single().optLong("id")) }
            assertEquals(Triple(11L, 2300000L, 2), Triple(listing.categoryId, listing.price, listing.photos.size))
            assertTrue(Triple("year", "Год выпуска", "2019") in listing.specs)
        }
    }

    /**
     * Fields default to the first stage and are required.
     */
    private fun field(key: String, label: String, stage: Int = 0, required: Boolean = true) =
        JSONObject().put("key", key).put("label", label).put("stage", stage).put("required", required)

    /**
     * Five stage-0 fields, where only "note" is optional, and two stage-1 fields.
     */
    private val fields = listOf(
        field("title", "Название"), field("title_en", "Название латиницей"), field("photos", "Фотографии"),
        field("price", "Цена"), field("note", "Заметка", required = false),
        field("city", "Город", stage = 1), field("street", "Улица", stage = 1),
    )
    /**
     * Groups where one filled field is enough: a title in either form, and either part of the
     * address.
     */
    private val titles = setOf("title", "title_en")
    private val address = setOf("city", "street")
    /**
     * Starts at 1; a failed check moves it to the stage of the invalid field.
     */
    private val stage = mutableIntStateOf(1)
    private val formError = mutableStateOf("")
    private val invalidField = mutableStateOf("")

    /**
     * Passes the stage-0 fields as the current stage's fields, whatever stage holds. With final
     * set, every field is checked, and failures write formError, invalidField and stage.
     */
    private fun valid(model: NativeModel, final: Boolean = false) = isWorkspaceValid(
        true, model, MainScope(), fields, fields.filter { it.optInt("stage") == 0 }, titles, address,
        stage, formError, invalidField, LazyListState(), final,
    )

    @Test
    fun aStageNeedsItsRequiredFieldsAndOneFieldOfAGroup() {
        val model = NativeModel(app)
        // The blank title is covered by title_en, the empty note is optional, and the empty photo
        // list fails.
        model.form = JSONObject().put("title", " ").put("title_en", "Camry").put("photos", JSONArray()).put("price", "100").put("note", "")
        assertFalse(valid(model))
        assertEquals("photos", invalidField.value)
        assertEquals("Заполните поле «Фотографии».", formError.value)
        // The missing photos are on stage 0, so the check moves back there.
        assertEquals(0, stage.intValue)
        // A JSON null counts as missing, just as an empty list does.
        model.form = model.form.put("photos", JSONArray().put(JSONObject().put("id", "p1"))).put("price", JSONObject.NULL)
        assertFalse(valid(model))
        assertEquals("price", invalidField.value)
        model.form = model.form.put("price", "100")
        assertTrue(valid(model))
        // A passing check clears both the message and the field key.
        assertEquals("", formError.value + invalidField.value)
    }

    @Test
    fun theFinalCheckCoversEveryStageAndGoesBackToTheMissingOnesStage() {
        val model = NativeModel(app)
        // The stage-0 fields are filled, but neither address field on stage 1 is.
        model.form = JSONObject().put("title", "Camry").put("photos", JSONArray().put("p1")).put("price", "100")
        stage.intValue = 2
        assertTrue(valid(model))
        // The final check also covers stage 1. It marks the group's first field, city, with the
        // address message and moves back to stage 1.
        assertFalse(valid(model, final = true))
        assertEquals("city", invalidField.value)
        assertEquals("Укажите адрес.", formError.value)
        assertEquals(1, stage.intValue)
        // The street alone fills the address group.
        model.form = model.form.put("street", "Горького, 10")
        assertTrue(valid(model, final = true))
    }
}
