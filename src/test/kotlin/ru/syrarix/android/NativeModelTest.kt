/*
 * Drives NativeModel against the stub server through navigation history, back, a rejected session,
 * a superseded load and a locality change. Loads finish asynchronously, so each test polls the
 * model with waitUntil. homeLoaded waits for feed rows, categories and an idle loading flag before
 * a test starts.
 */
package ru.syrarix.android

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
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
class NativeModelTest {
    @get:Rule
    val stub = StubServerRule()
    private val server get() = stub.server
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val home = Destination("home")

    private fun homeLoaded(): NativeModel = NativeModel(app).also { model ->
        waitUntil { model.content.rows().isNotEmpty() && model.categories.isNotEmpty() && !model.loading }
    }

    @Test
    fun openAListingFromHomeAndComeBack() {
        val model = homeLoaded()
        // Kept as text so the feed shown after back can be compared exactly.
        val feed = model.content.toString()
        val id = model.content.rows().first().optLong("id")
        model.navigate(Destination("listing", id = id))
        waitUntil { model.content.optLong("id") == id && !model.loading }
        // Only the page left behind is pushed, so trail holds home alone while the listing is
        // shown.
        assertEquals(listOf(home), model.trail)
        model.back()
        assertEquals(home, model.destination)
        assertFalse(model.hasBack)
        assertEquals(feed, model.content.toString())
    }

    @Test
    fun historyGrowsOnNewPagesAndGoingBackCutsItAtTheTarget() {
        val model = NativeModel(app)
        val a = Destination("listing", id = 1)
        val b = Destination("listing", id = 2)
        val seller = Destination("seller.profile", id = 2)
        // The repeated b is pushed once, and the current seller page is not in trail.
        model.navigate(a); model.navigate(b); model.navigate(b); model.navigate(seller)
        assertEquals(listOf(home, a, b), model.trail)
        // Going back to a destination in trail cuts it there, dropping a and b.
        model.navigate(a, back = true)
        assertEquals(a, model.destination)
        assertEquals(listOf(home), model.trail)
        // replace swaps the current page without pushing it.
        model.navigate(b, replace = true)
        assertEquals(listOf(home), model.trail)
        // root clears trail; back then has nowhere to go, and home stays.
        model.navigate(home, root = true)
        assertFalse(model.hasBack)
        model.back()
        assertEquals(home, model.destination)
        waitUntil { !model.loading }
    }

    @Test
    fun aRejectedSessionClearsThePrivatePageAndSignsOut() {
        val account = signIn(server)
        val model = NativeModel(app)
        model.bindSession(account)
        model.navigate(Destination("notifications"))
        waitUntil { model.content.has("notice_counts") && !model.loading }
        // With no sessions on the stub, the bound token is rejected on the next request.
        synchronized(server.data) { server.data.sessions.clear() }
        model.reload()
        waitUntil { model.sessionExpired && !model.loading }
        // The private content is emptied and an error is shown in its place.
        assertEquals(0, model.content.length())
        assertTrue(model.error.isNotBlank())
        // Binding after expiry signs the account out: no credential, the email step, no token and
        // the expired flag cleared.
        model.bindSession(account)
        assertNull(account.credential())
        assertEquals(AccountStep.Email, account.step)
        assertNull(model.token)
        assertFalse(model.sessionExpired)
        assertFalse(model.loading)
    }

    @Test
    fun aSupersededLoadThatFailsLeavesTheNewOneAlone() {
        val model = homeLoaded()
        // The seller request is made while the server.data lock is held, and its reply is awaited
        // only after the block releases the lock.
        synchronized(server.data) {
            model.navigate(Destination("seller.profile", id = 9_999))
            shadowOf(Looper.getMainLooper()).idle()
        }
        awaitMainLooperWork() // the 404 is back and waits on the main thread
        synchronized(server.data) {
            model.navigate(Destination("listing", id = 1))
            shadowOf(Looper.getMainLooper()).idle() // the superseded 404 lands while the listing still loads
            // The stale failure neither clears loading nor sets an error while the newer listing
            // load is still open.
            assertTrue(model.loading)
            assertEquals("", model.error)
        }
        waitUntil { model.content.optLong("id") == 1L && !model.loading }
        assertEquals("", model.error)
    }

    @Test
    fun anotherLocalityDropsTheHomeSnapshot() {
        val model = homeLoaded()
        model.navigate(Destination("listing", id = 1))
        // A changed catalogLocality makes back reload home for the new locality instead of
        // restoring the earlier feed.
        model.catalogLocality = "Зеленоградск"
        model.back()
        waitUntil { model.content.text("locality") == "Зеленоградск" && !model.loading }
    }
}
