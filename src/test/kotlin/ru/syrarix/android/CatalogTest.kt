/*
 * Robolectric tests that drive NativeModel, MarketplaceViewModel and MainActivity against the
 * server held by StubServerRule, then compare what the model or screen shows with the server's
 * data. Each test first reads or changes `server.data` inside `synchronized(server.data)`, then
 * acts through the model or the Compose UI, then waits for loading or working to end before
 * asserting. The private helpers build that order. homeLoaded waits for the first feed, signedIn
 * binds a session on top of it, visit navigates and waits for the page, and onScreen launches the
 * signed-in activity at a destination.
 */
package ru.syrarix.android

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CatalogTest {
    /**
     * Starts no activity of its own, so each screen test gets its activity from launchSignedIn,
     * which uses this rule for waiting and node lookups.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    @get:Rule
    val stub = StubServerRule()
    /**
     * A getter, so each test reads the server of its own StubServerRule instance rather than a
     * value captured earlier.
     */
    private val server get() = stub.server
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    /**
     * A new model loads the home feed without being asked, so tests wait until rows are present
     * and loading is off before they read `content`.
     */
    private fun homeLoaded(): NativeModel = NativeModel(app).also { model ->
        waitUntil { model.content.rows().isNotEmpty() && !model.loading }
    }

    /**
     * The session is bound only after the anonymous feed has settled, so the feed rows come from
     * before sign-in.
     */
    private fun signedIn(): NativeModel = homeLoaded().also { it.bindSession(signIn(server)) }

    /**
     * navigate returns before the page arrives, so this waits for non-empty content with loading
     * off; an empty page would make it wait until it gives up.
     */
    private fun NativeModel.visit(target: Destination) {
        navigate(target)
        waitUntil { content.length() > 0 && !loading }
    }

    /**
     * A row without an "id" yields 0 here, not an exception.
     */
    private fun ids(rows: List<JSONObject>) = rows.map { it.optLong("id") }

    /** Opens [target] in MainActivity, signed in as the buyer, and runs [block] on the settled screen. */
    private fun onScreen(target: Destination, block: (MainActivity, NativeModel) -> Unit) {
        // launchSignedIn returns both the scenario and the model bound to that activity, so
        // navigation goes through the same model the screen renders.
        val (scenario, model) = compose.launchSignedIn(server)
        // `use` closes the scenario even when the block's assertions throw, so the next test
        // starts with no activity.
        scenario.use {
            model.navigate(target)
            compose.settleUntil { !model.loading && model.content.length() > 0 }
            lateinit var activity: MainActivity
            // onActivity runs the lambda right away with the live activity, which sets the
            // lateinit before block reads it.
            scenario.onActivity { activity = it }
            block(activity, model)
        }
    }

    @Test
    fun theHomeFeedAndACategoryComeFromTheServer() {
        val model = homeLoaded()
        // The seeded feed gives ids 1 to 10 in order, the "vip_items" section holds only 1 and 9,
        // and category 12 holds 2, 3 and 11.
        assertEquals((1L..10L).toList(), ids(model.content.rows()))
        assertEquals(listOf(1L, 9L), ids(model.content.rows("vip_items")))
        model.visit(Destination("listings", params = """{"category":12}"""))
        assertEquals(listOf(2L, 3L, 11L), ids(model.content.rows()))
    }

    @Test
    fun theNextCatalogPageIsAppendedWithoutRepeatingShiftedRows() {
        val model = homeLoaded()
        model.visit(Destination("listings"))
        assertEquals(2, model.content.optInt("pages"))
        // A listing put on top meanwhile shifts row 10 onto page 2.
        synchronized(server.data) { server.data.listings.getValue(12L).apply { status = "active"; bumpedAt = System.currentTimeMillis() } }
        // Page 2 has to be merged with page 1. The expected 1..11 lists row 10 once, even though
        // after the bump the server also puts row 10 on page 2.
        model.loadMore()
        waitUntil { model.page == 2 && !model.loading }
        assertEquals((1L..11L).toList(), ids(model.content.rows()))
    }

    @Test
    fun aFreshSnapshotComesBackAsItWasAndAnOldOneIsLoadedAgain() {
        val model = homeLoaded()
        val title = model.content.rows().first().text("title")
        synchronized(server.data) { server.data.listings.getValue(1L).title = "$title, торг" }
        model.visit(Destination("listing", id = 2))
        // Going back straight away restores the feed without a load (loading is already false) and
        // with the old title, even though the server's title has changed.
        model.back()
        assertFalse(model.loading)
        assertEquals(title, model.content.rows().first().text("title"))
        model.navigate(Destination("listing", id = 2))
        // Moves the main looper's clock 31 seconds ahead and runs what falls due, so the feed
        // saved when leaving counts as old. The next back then loads again and the new title
        // appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        model.back()
        waitUntil { model.content.rows().first().text("title") == "$title, торг" }
    }

    @Test
    fun aFavoriteFromTheFeedReachesTheServerAndTheListingPage() {
        val model = signedIn()
        // Also waits for a non-null token, so the favorite call below is made with the session in
        // place.
        waitUntil { model.token != null && model.content.rows().isNotEmpty() && !model.loading }
        model.visit(Destination("listing", id = 1))
        assertFalse(model.content.optBoolean("favorite"))
        model.back()
        model.favorite(model.content.rows().first { it.optLong("id") == 1L })
        waitUntil { !model.working }
        assertTrue(model.content.rows().first { it.optLong("id") == 1L }.optBoolean("favorite"))
        // The server's favorites for user 1 must read 1, 4, 2, with the new favorite first.
        assertEquals(listOf(1L, 4L, 2L), synchronized(server.data) { server.data.favorites(1L).toList() })
        model.visit(Destination("listing", id = 1))
        assertTrue(model.content.optBoolean("favorite"))
    }

    @Test
    fun followingASellerShowsOnHisProfileOnTheServerAndOnHisListing() {
        val model = signedIn()
        model.visit(Destination("listing", id = 4))
        assertFalse(model.content.getJSONObject("seller").optBoolean("following"))
        model.visit(Destination("seller.profile", id = 3))
        // Passes the seller id 3 of the profile shown and the listing id 4 visited before, with
        // true to follow.
        model.followSeller(3, 4, true)
        waitUntil { !model.working }
        assertTrue(model.content.getJSONObject("seller").optBoolean("following"))
        assertTrue(synchronized(server.data) { 3L in server.data.following.getValue(1L) })
        model.back()
        // Back lands on listing 4 again. The test waits for that listing to settle and then
        // expects `following` to be true there too.
        waitUntil { model.content.optLong("id") == 4L && !model.loading }
        assertTrue(model.content.getJSONObject("seller").optBoolean("following"))
    }

    @Test
    fun ownListingsAreSplitByTheTabs() {
        val model = signedIn()
        synchronized(server.data) {
            // Listing 1 becomes user 1's pending listing and listing 2 becomes user 1's listing
            // with an expiry of 0, so each tab should show exactly one of them.
            server.data.listings.getValue(1L).apply { sellerId = 1L; status = "pending" }
            server.data.listings.getValue(2L).apply { sellerId = 1L; expiresAt = 0L }
        }
        model.visit(Destination("own-listings", params = OwnerListingTab.Pending.params()))
        assertEquals(listOf(1L), ids(model.content.rows()))
        model.visit(Destination("own-listings", params = OwnerListingTab.Archive.params()))
        assertEquals(listOf(2L), ids(model.content.rows()))
    }

    @Test
    fun anArchivedNotificationMovesToTheArchiveAndBack() {
        val model = signedIn()
        model.visit(Destination("notifications"))
        val id = model.content.rows().first().optLong("id")
        var done = emptySet<Long>()
        // The callback receives the set of ids the model reports as handled, and is compared below
        // with the id that was sent.
        model.changeNotifications(NotificationAction.Archive, setOf(id)) { done = it }
        waitUntil { !model.working }
        assertEquals(setOf(id), done)
        // The archived notice leaves the current list at once, and the server records a non-zero
        // archivedAt.
        assertFalse(id in ids(model.content.rows()))
        assertTrue(synchronized(server.data) { server.data.notices.single { it.id == id }.archivedAt > 0 })
        model.visit(Destination("notifications", params = """{"notice_filter":"archived"}"""))
        assertEquals(listOf(id), ids(model.content.rows()))
        model.changeNotifications(NotificationAction.Restore, setOf(id)) {}
        waitUntil { !model.working }
        // After Restore the "archived" filter stays selected, and the restored notice drops out of
        // that list.
        assertEquals("archived", model.content.text("notice_filter"))
        assertEquals(emptyList<Long>(), ids(model.content.rows()))
    }

    @Test
    fun aNoticeIsMarkedReadFromItsCard() {
        val model = signedIn()
        model.visit(Destination("notifications"))
        val unread = model.notificationsUnread
        val id = model.content.rows().first { it.text("read_at").isBlank() }.optLong("id")
        model.changeNotifications(NotificationAction.Read, setOf(id)) {}
        waitUntil { !model.working }
        assertEquals("", model.error)
        assertEquals(unread - 1, model.notificationsUnread)
    }

    @Test
    fun moreThanAHundredSelectedNotificationsGoInChunksTheServerTakes() {
        val model = signedIn()
        // Adds 150 notices, so user 1's set, together with those already seeded, goes above 100
        // ids in one changeNotifications call.
        synchronized(server.data) { repeat(150) { server.data.notify(1L, "Уведомление $it", "") } }
        model.visit(Destination("notifications"))
        val all = synchronized(server.data) { server.data.notices.filter { it.userId == 1L }.map { it.id }.toSet() }
        var done = emptySet<Long>()
        model.changeNotifications(NotificationAction.Archive, all) { done = it }
        waitUntil { !model.working }
        assertEquals("", model.error)
        assertEquals(all, done)
        // The archived counter must equal the full set size, so every chunk was applied and none
        // twice.
        assertEquals(all.size, model.content.getJSONObject("notice_counts").getInt("archived"))
    }

    @Test
    fun aListingKeepsOnlyPhotosFromTheSite() {
        // The http photo and the photo on another host are dropped: `photo` ends up null and the
        // gallery keeps the two https site images in order.
        val listing = JSONObject().put("id", 7).put("title", "Lada Vesta").put("photo", "http://syrarix.ru/1.jpg")
            .put("photos", JSONArray(listOf("https://syrarix.ru/1.jpg", "https://cdn.example/2.jpg", "https://www.syrarix.ru/3.jpg")))
            .toListing()
        assertNull(listing.photo)
        assertEquals(listOf("https://syrarix.ru/1.jpg", "https://www.syrarix.ru/3.jpg"), listing.gallery)
    }

    @Test
    fun theMarketplaceCatalogAsksForMoreOnlyWhenIdleAndBeforeTheLastPage() {
        // Loads its first page on creation, which is why the test waits for listings before asking
        // for another order.
        val market = MarketplaceViewModel(app)
        waitUntil { market.page.listings.isNotEmpty() && !market.loading }
        // Expected order: every active listing sorted by ascending price. The first page takes 10
        // and page 2 must complete the list, so there are between 11 and 20 of them.
        val cheapest = synchronized(server.data) { server.data.listings.values.filter { it.status == "active" }.sortedBy { it.price }.map { it.id } }
        market.loadCatalog(Filters(order = Order.Cheap))
        market.loadCatalog(more = true) // still loading: ignored
        waitUntil { !market.loading }
        assertEquals(cheapest.take(10), market.page.listings.map { it.id })
        market.loadCatalog(more = true)
        waitUntil { market.page.number == 2 && !market.loading }
        assertEquals(cheapest, market.page.listings.map { it.id })
        market.loadCatalog(more = true) // last page: nothing asked
        // loading stays false, so no request was started past the last page.
        assertFalse(market.loading)
    }

    @Test
    fun theSearchPageFiltersNarrowTheListingsAndAnEmptyFieldSetsNothing() {
        val model = homeLoaded()
        model.visit(Destination("workspace", "search"))
        // Price 1 000 000–2 300 000 and year 2018 leave the Tiguan alone; the blank query sets no "q".
        listOf("price_from" to "1000000", "price_to" to "2300000", "year_from" to "2018", "year_to" to "2018").forEach { (key, value) -> model.edit(key, value) }
        // The search page has exactly one action, and it applies the edited fields.
        model.action(model.content.rows("actions").single())
        waitUntil { model.destination.route == "listings" && !model.loading }
        assertEquals(listOf(3L), ids(model.content.rows()))
        // The blank query field adds no "q" key to the listings destination's params.
        assertFalse(JSONObject(model.destination.params).has("q"))
    }

    @Test
    fun eachFavoritesChipShowsItsOwnListAndAFavoriteOpensItsListing() {
        synchronized(server.data) { server.data.favorites(1L) += 12L } // archived: «Завершённые»
        onScreen(Bottom.Favorites.destination) { _, model ->
            compose.onNodeWithText("Завершённые 1").tap()
            compose.settleUntil { model.content.text("favorite_filter") == "closed" && !model.loading }
            assertEquals(listOf(12L), ids(model.content.rows()))
            compose.onNodeWithText("Открыть").tap()
            compose.settleUntil { model.content.optLong("id") == 12L && !model.loading }
            assertEquals(Destination("listing", id = 12), model.destination)
        }
    }

    @Test
    fun aListingShowsAllItsSpecificationsAndItsContactsDialAndOpenTheChat() {
        onScreen(Destination("listing", id = 4)) { activity, model ->
            compose.scrollTo("Посмотреть все")
            compose.onNodeWithText("Посмотреть все").tap()
            compose.settleUntil { "Данные из объявления" in compose.shownTexts() } // shown only with the reference groups
            compose.onNodeWithContentDescription("Close").tap()
            compose.scrollTo("Позвонить")
            compose.onNodeWithText("Позвонить").tap()
            compose.settleUntil { !model.working }
            // The activity's next started intent is the dial. Its data's scheme-specific part is
            // the bare number of seller 4.
            val dial = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_DIAL to "+79110000003", dial.action to dial.data?.schemeSpecificPart)
            compose.onNodeWithText("Написать").tap()
            compose.onNodeWithText("Сообщение").performTextInput("Solaris ещё продаётся?")
            compose.onNodeWithText("Отправить").tap()
            // After the first message from the listing, the model moves to "chat.messages", and
            // the server's chat with that id is tied to listing 4.
            compose.settleUntil { model.destination.route == "chat.messages" && "Solaris ещё продаётся?" in compose.shownTexts() }
            assertEquals(4L, synchronized(server.data) { server.data.chats.getValue(model.destination.id).listingId })
        }
    }

    @Test
    fun aReportNeedsAReasonAndReachesTheServer() {
        onScreen(Destination("listing", id = 4)) { _, model ->
            compose.scrollTo("Пожаловаться")
            compose.onNodeWithText("Пожаловаться").tap()
            // Send stays disabled until a reason is picked from the list.
            compose.onNodeWithText("Отправить").assertIsNotEnabled()
            compose.onNodeWithText("Выберите причину").tap()
            compose.onNodeWithText("Спам или реклама").tap()
            compose.onNodeWithText("Отправить").tap()
            compose.settleUntil { model.notice == "Жалоба отправлена модераторам." }
            assertEquals(1, synchronized(server.data) { server.data.listings.getValue(4L).reports })
        }
    }

    @Test
    fun aStoreIsFoundByAWordOfItsNameAndFollowedOnItsPage() {
        onScreen(Destination("workspace", "business-directory")) { _, model ->
            compose.onNodeWithText("Открыть поиск и фильтры").tap()
            val search = compose.onNodeWithText("Поиск по ассортименту, городу или адресу")
            search.performTextInput("Нет такого магазина")
            search.performImeAction()
            // The -1 default keeps a page without "total" from passing as an empty result.
            compose.settleUntil { model.content.optInt("total", -1) == 0 && !model.loading }
            compose.scrollTo("Продавцов по такому фильтру пока нет.")
            search.performTextReplacement("Балтик")
            search.performImeAction()
            compose.settleUntil { model.content.optInt("total") == 1 && !model.loading }
            search.assert(hasText("Балтик")) // the typed text stays
            compose.scrollTo("Балтик Авто")
            compose.onNodeWithText("Балтик Авто").tap()
            compose.settleUntil { "Подписаться" in compose.shownTexts() }
            compose.onNodeWithText("Подписаться").tap()
            compose.settleUntil { "Вы подписаны" in compose.shownTexts() }
            // User 1 now follows exactly store 1 on the server.
            assertEquals(setOf(1L), synchronized(server.data) { server.data.followingStores[1L] })
        }
    }
}
