/*
 * Checks device-side behaviour against the stub server: registering a push token and turning
 * pushes into alerts, polled alerts and their per-session baseline, the fortune wheel, update
 * offers and store links, and the media cache's keys, freshness, size limit and eviction. It also
 * covers automatic media loading by network type and resolving a location fix to an offered
 * locality. Alerts are read through shown, the sorted ids of active notifications, so assertions
 * ignore posting order.
 */
package ru.syrarix.android

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.Context
import android.location.Location
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import ru.rustore.sdk.pushclient.messaging.model.RemoteMessage
import ru.syrarix.stubs.Message
import ru.syrarix.stubs.Notice

@RunWith(RobolectricTestRunner::class)
class SystemTest {
    @get:Rule
    val stub = StubServerRule()
    private val server get() = stub.server
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val shown get() = app.getSystemService(NotificationManager::class.java).activeNotifications.map { it.id }.sorted()

    @Test
    fun theMessagingServiceRegistersANewTokenAndHandsPushesToTheAlerts() {
        // Granted first so notifications may be posted at all.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        signIn(server)
        val service = Robolectric.buildService(DevicePushService::class.java).create().get()
        // A new token must leave job 5248 pending. Running that job sends the token to the stub,
        // which stores it for user 1 with messages and notices enabled.
        service.onNewToken("rustore-next")
        assertNotNull(app.getSystemService(JobScheduler::class.java).getPendingJob(5248))
        runJob(DeviceAlertJob::class.java, 5248)
        val registered = checkNotNull(synchronized(server.data) { server.data.pushTokens[1L] })
        assertEquals("rustore-next", registered.getString("token"))
        assertTrue(registered.getBoolean("messages") && registered.getBoolean("notices"))
        // One past the highest stored message id, so no alert has covered it yet.
        val next = synchronized(server.data) { server.data.messages.maxOf { it.id } + 1 }
        val push = { signal: String ->
            service.onMessageReceived(RemoteMessage(mapOf("signal" to signal, "message_id" to "$next")))
            shadowOf(Looper.getMainLooper()).idle()
        }
        // A push with a signal other than the registered one posts nothing.
        push("foreign")
        assertEquals(emptyList<Int>(), shown)
        push(registered.getString("signal"))
        assertEquals(listOf(1), shown)
        // Cancelling clears the shade, so only a repeated post could show up below.
        app.getSystemService(NotificationManager::class.java).cancelAll()
        push(registered.getString("signal"))
        assertEquals(emptyList<Int>(), shown) // the same message alerts once
    }

    @Test
    fun alertsArePostedOnlyAboveTheStoredMarks() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        signIn(server)
        // Each poll runs DeviceAlerts.sync to completion on this thread.
        val poll = { runBlocking { DeviceAlerts.sync(app) } }
        poll()
        assertEquals(emptyList<Int>(), shown) // the first poll of a session is the baseline
        // A message added after the baseline, stored on the stub under its lock.
        val message = synchronized(server.data) {
            Message(server.data.id(), 101, 2, "Можно завтра", System.currentTimeMillis(), 0, emptyList()).also { server.data.messages += it }
        }
        poll()
        assertEquals(listOf(1), shown)
        synchronized(server.data) {
            // Every message is marked read and a notice is added, so the next poll swaps alert 1
            // for alert 2.
            server.data.messages.forEach { it.readAt = 1 }
            server.data.notices += Notice(server.data.id(), 1, "Ответ", "", "SyraRix", "", System.currentTimeMillis())
        }
        poll()
        assertEquals(listOf(2), shown) // a polled zero withdraws the message alert
        // Registering gives the stub a token with a signal, read back for the pushes below.
        NativePush.refresh(app)
        runBlocking { NativePush.register(app, null) }
        val signal = synchronized(server.data) { server.data.pushTokens.getValue(1L).getString("signal") }
        val push = { signal: String, id: Long -> runBlocking { DeviceAlerts.receivePush(app, mapOf("signal" to signal, "message_id" to "$id")) } }
        // A foreign signal is ignored, and the already-alerted message id posts nothing new.
        push("other", message.id + 1)
        push(signal, message.id)
        assertEquals(listOf(2), shown)
        // An id above the mark with the right signal posts alert 1 again beside alert 2.
        push(signal, message.id + 1)
        assertEquals(listOf(1, 2), shown)
        app.getSystemService(NotificationManager::class.java).cancelAll()
        // Signing in again starts a new session, and one push arrives before that session's first
        // poll.
        signIn(server)
        runBlocking { NativePush.register(app, null) }
        push(synchronized(server.data) { server.data.pushTokens.getValue(1L).getString("signal") }, message.id + 2)
        poll()
        assertEquals(emptyList<Int>(), shown) // a push first in a new session leaves the baseline to its first poll
    }

    @Test
    fun theFortuneWheelSpinsOnceADay() {
        val model = NativeModel(app)
        model.bindSession(signIn(server))
        model.navigate(Destination("workspace", "fortune"))
        waitUntil { model.content.text("section") == "fortune" && !model.loading }
        // The spin action comes from the section's own action list, which must hold exactly one.
        model.action(model.content.rows("actions").single { it.text("action") == "fortune.spin" })
        waitUntil { model.fortuneResult != null && !model.working && !model.loading }
        val prize = checkNotNull(model.fortuneResult).optLong("prize_id")
        // The prize must be a wheel entry, the spin action must be gone after spinning, and the
        // stub must count one spin in the user's settings.
        assertTrue(prize in model.content.rows("entries").map { it.optLong("prize_id") })
        assertTrue(model.content.rows("actions").none { it.text("action") == "fortune.spin" })
        assertEquals(1, synchronized(server.data) { server.data.users.getValue(1L).settings.optInt("spins") })
    }

    @Test
    fun checkingForUpdatesReportsTheCurrentVersion() {
        val market = MarketplaceViewModel(app)
        // A new MarketplaceViewModel checks by itself; release set and checking cleared mean the
        // check has ended.
        waitUntil { market.release != null && !market.checking }
        assertEquals("У вас актуальная версия", market.updateResult)
    }

    @Test
    fun updatesAreOfferedAboveTheInstalledBuildAndOpenOnlyInAStore() {
        // Only minimum, latest and url vary; the other Release fields stay fixed.
        fun release(minimum: Int, latest: Int, url: String? = null) = Release(true, minimum, latest, "", url, "")
        // Equal minimum and latest of 106 offer nothing. Latest 107 offers an optional update.
        // Minimum 107 makes the update required and available even with latest 100.
        assertFalse(release(106, 106).available)
        assertTrue(release(1, 107).available && !release(1, 107).required)
        assertTrue(release(107, 100).required && release(107, 100).available)
        val store = "https://www.rustore.ru/catalog/app/ru.syrarix.android"
        // A store link is returned as given, while a direct apk link or no link both give the same
        // fixed page.
        assertEquals(store, externalUpdateUrl(release(1, 107, store)))
        assertEquals("https://vendor.example/app.php", externalUpdateUrl(release(1, 107, "https://syrarix.ru/files/app.apk")))
        assertEquals("https://vendor.example/app.php", externalUpdateUrl(release(1, 107)))
    }

    @Test
    fun mediaKeysArePublicOnlyForSitePhotosAndChatKeysLastForTheirSession() {
        val chat = { id: Int -> "https://app.example/chat-attachment.php?message=$id&file=a.jpg" }
        // Without a session token, chat attachments get no key. An img photo on the site's host
        // goes to the public folder, and another kind or host gets none.
        AppMediaCache.activate(null)
        assertNull(AppMediaCache.reference(chat(5), "img"))
        val photo = checkNotNull(AppMediaCache.reference("https://syrarix.ru/a.jpg", "img"))
        assertEquals("public", photo.folder)
        assertNull(AppMediaCache.reference("https://syrarix.ru/a.jpg", "mp4"))
        assertNull(AppMediaCache.reference("https://cdn.example/a.jpg", "img"))
        // With a token, each chat attachment gets a key in a session- folder that is not named by
        // the raw token.
        AppMediaCache.activate("token-a")
        val five = checkNotNull(AppMediaCache.reference(chat(5), "img"))
        val six = checkNotNull(AppMediaCache.reference(chat(6), "img"))
        assertTrue(five.folder.startsWith("session-") && five.folder != "session-token-a")
        // Message 0, an explicit port and an upper-case kind are each refused.
        assertNull(AppMediaCache.reference(chat(0), "img"))
        assertNull(AppMediaCache.reference(chat(5).replace("app.example", "app.example:443"), "img"))
        assertNull(AppMediaCache.reference(chat(5), "IMG"))
        // invalidateMessage retires the keys of that message only. A new token retires all earlier
        // session keys, while keys made under the new token are current.
        AppMediaCache.invalidateMessage(app, 5)
        assertFalse(AppMediaCache.isCurrent(five))
        assertTrue(AppMediaCache.isCurrent(six))
        AppMediaCache.activate("token-b")
        assertFalse(AppMediaCache.isCurrent(six))
        assertTrue(AppMediaCache.isCurrent(checkNotNull(AppMediaCache.reference(chat(5), "img"))))
    }

    @Test
    fun mediaIsCachedOnlyAsItsHeadersAllowAndExpires() {
        AppMediaCache.activate("token-a")
        val source = File(app.cacheDir, "source.bin").apply { writeBytes(ByteArray(1_000)) }
        val photo = AppMediaCache.reference("https://syrarix.ru/a.jpg", "img")
        val chat = AppMediaCache.reference("https://app.example/chat-attachment.php?message=7&file=a.jpg", "img")
        // Photos are refused with private or no-store when no ETag is given; chat attachments need
        // both private and a max-age.
        assertNull(AppMediaCache.put(app, photo, source, "private, max-age=60"))
        assertNull(AppMediaCache.put(app, photo, source, "no-store"))
        assertNull(AppMediaCache.put(app, chat, source, "max-age=60"))
        assertNull(AppMediaCache.put(app, chat, source, "private"))
        assertNotNull(AppMediaCache.put(app, photo, source, "max-age=1"))
        // A one-day max-age on a chat attachment is capped, leaving it fresh for 15 minutes at
        // most.
        assertNotNull(AppMediaCache.put(app, chat, source, "private, max-age=86400"))
        assertTrue(checkNotNull(AppMediaCache.image(app, chat)).freshUntil <= System.currentTimeMillis() + 15 * 60_000)
        // After 1.1 s the one-second photo has expired and is not found, while the chat entry
        // still is.
        Thread.sleep(1_100)
        assertNull(AppMediaCache.find(app, photo))
        assertNotNull(AppMediaCache.find(app, chat))

        // A quoted ETag of 64 lowercase hex characters; the last case below shows that a short
        // upper-case one is refused.
        val etag = "\"" + "ab".repeat(32) + "\""
        // The result is the max-age in seconds for a single max-age of 60 with a second argument
        // and a well-formed ETag. Two max-age values, a max-age of 600, a field-limited no-cache,
        // a null second argument or a bad ETag each give 0.
        assertEquals(60L, publicImageFreshness("private, max-age=60", "1", etag))
        assertEquals(0L, publicImageFreshness("private, max-age=60, max-age=30", "1", etag))
        assertEquals(0L, publicImageFreshness("private, max-age=600", "1", etag))
        assertEquals(0L, publicImageFreshness("private, no-cache=\"x\", max-age=60", "1", etag))
        assertEquals(0L, publicImageFreshness("private, max-age=60", null, etag))
        assertEquals(0L, publicImageFreshness("private, max-age=60", "1", "\"AB\""))
        // A revalidated photo is kept, but only handed out after its ETag is checked.
        assertNotNull(AppMediaCache.put(app, photo, source, "private, max-age=60", etag, 60))
        assertNull(AppMediaCache.find(app, photo))
        assertEquals(etag, AppMediaCache.image(app, photo)?.etag)
    }

    @Test
    fun theCacheDropsTheLeastRecentlyUsedAboveItsLimitAndNothingIsKeptWhenOff() {
        AppMediaCache.update(app, MediaCacheLimits(64, -1))
        // Each entry is 30 shl 20 bytes, or 30 MiB, so under this limit two entries fit and a
        // third forces an eviction.
        val source = File(app.cacheDir, "source.bin").apply { writeBytes(ByteArray(30 shl 20)) }
        val (a, b, c) = listOf("a", "b", "c").map { AppMediaCache.reference("https://syrarix.ru/$it.jpg", "img") }
        assertNotNull(AppMediaCache.put(app, a, source, "max-age=600"))
        // Pauses keep the access times distinct.
        Thread.sleep(20)
        assertNotNull(AppMediaCache.put(app, b, source, "max-age=600"))
        Thread.sleep(20)
        // Reading a marks it as used after b, so b becomes the least recently used.
        assertNotNull(AppMediaCache.find(app, a))
        Thread.sleep(20)
        assertNotNull(AppMediaCache.put(app, c, source, "max-age=600"))
        // Adding c evicts b, keeps a, and leaves 60 MiB stored.
        assertNull(AppMediaCache.find(app, b))
        assertNotNull(AppMediaCache.find(app, a))
        assertEquals(60L shl 20, AppMediaCache.bytes(app))
        // A limit of 0 empties the cache and makes later puts refuse.
        AppMediaCache.update(app, MediaCacheLimits(0, -1))
        assertEquals(0L, AppMediaCache.bytes(app))
        assertNull(AppMediaCache.put(app, a, source, "max-age=600"))
    }

    @Test
    fun mediaLoadsAutomaticallyByPolicyNetworkAndRoaming() {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // Replaces the active network's capabilities; leaving out NOT_ROAMING marks the network as
        // roaming.
        fun on(transport: Int, roaming: Boolean = false) {
            val caps = ShadowNetworkCapabilities.newInstance()
            shadowOf(caps).addTransportType(transport)
            if (!roaming) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING)
            shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, caps)
        }
        on(NetworkCapabilities.TRANSPORT_CELLULAR)
        // On cellular with default policies, photos load and files do not.
        assertTrue(MediaPreferences.canLoad(app, CachedMedia.Photos))
        assertFalse(MediaPreferences.canLoad(app, CachedMedia.Files))
        MediaPreferences.setPolicy(app, CachedMedia.Photos, AutoMedia.Wifi)
        // The Wifi policy blocks photos on cellular and allows them once on wifi.
        assertFalse(MediaPreferences.canLoad(app, CachedMedia.Photos))
        on(NetworkCapabilities.TRANSPORT_WIFI)
        assertTrue(MediaPreferences.canLoad(app, CachedMedia.Photos))
        MediaPreferences.setPolicy(app, CachedMedia.Videos, AutoMedia.Manual)
        // Manual blocks videos even on wifi.
        assertFalse(MediaPreferences.canLoad(app, CachedMedia.Videos))
        on(NetworkCapabilities.TRANSPORT_CELLULAR, roaming = true)
        // On a roaming network, voice is blocked until roaming loads are allowed.
        assertFalse(MediaPreferences.canLoad(app, CachedMedia.Voice))
        MediaPreferences.setRoaming(app, true)
        assertTrue(MediaPreferences.canLoad(app, CachedMedia.Voice))
    }

    @Test
    fun aFixResolvesToTheNearestOfferedLocalityInTheRegion() {
        // resolveCity matches a fix against these centres and the offered choices.
        val centers = localityCenters(app)
        val choices = listOf(WHOLE_REGION, "город Калининград", "Светлогорск", "посёлок Пионерский")
        fun at(latitude: Double, longitude: Double, accuracy: Float = 10f) =
            resolveCity(Location("gps").apply { this.latitude = latitude; this.longitude = longitude; this.accuracy = accuracy }, choices, centers)
        // A fix close to the city centre resolves to that city.
        assertEquals("город Калининград", at(54.7065, 20.5110))
        // Adding Москва to the choices does not make this fix resolve.
        assertNull(resolveCity(Location("gps").apply { latitude = 55.7558; longitude = 37.6173 }, choices + "Москва", centers))
        assertNull(at(54.9593, 20.4753)) // Зеленоградск is not offered
        // A point away from every offered centre gives null.
        assertNull(at(54.5, 21.5))
        // 2.9 km off Светлогорск: only a poor fix widens its 2.5 km catchment enough.
        assertNull(at(54.9700, 20.1514))
        assertEquals("Светлогорск", at(54.9700, 20.1514, 2_000f))
        // Between Светлогорск and Пионерский a poor fix reaches both: the nearer centre wins.
        assertEquals("Светлогорск", at(54.9467, 20.1818, 2_000f))
        // A point slightly further east resolves to the other locality instead.
        assertEquals("посёлок Пионерский", at(54.9480, 20.1971, 2_000f))
    }
}
