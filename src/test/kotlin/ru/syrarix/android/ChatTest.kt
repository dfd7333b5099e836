package ru.syrarix.android

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayInputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule
    val stub = StubServerRule()
    private val server get() = stub.server
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val hour = 3_600_000L

    private fun openChat(id: Long = 101L, account: AccountModel = signIn(server)): NativeModel = NativeModel(app).also { model ->
        model.bindSession(account)
        model.navigate(Destination("chat.messages", id = id))
        waitUntil { model.content.optLong("id") == id && !model.loading }
    }

    private fun sent(model: NativeModel, text: String, replyTo: Long = 0L): JSONObject {
        model.send(text, replyTo)
        waitUntil { !model.working && model.content.rows().any { it.text("body") == text } }
        assertEquals("", model.error)
        return model.content.rows().first { it.text("body") == text }
    }

    private fun serverMessage(body: String) = synchronized(server.data) { server.data.messages.single { it.body == body } }

    @Test
    fun aMessageSentInAnOpenChatReachesTheServerAndTheThread() {
        val model = openChat()
        val row = sent(model, "Буду через час")
        val stored = serverMessage("Буду через час")
        assertEquals(101L, stored.chatId)
        assertEquals(1L, stored.senderId)
        assertEquals(stored.id, row.optLong("id"))
        assertTrue(row.optBoolean("mine"))
        assertEquals(1, model.sentCounter)
    }

    @Test
    fun aReplyIsQuotedInsideTheChatButNotFromAListing() {
        val account = signIn(server)
        val model = openChat(account = account)
        val quoted = model.content.rows().last { !it.optBoolean("mine") }
        val row = sent(model, "Хорошо, приеду", replyTo = quoted.optLong("id"))
        assertEquals(quoted.optLong("id"), serverMessage("Хорошо, приеду").replyTo)
        assertEquals(quoted.text("body"), row.getJSONObject("reply").text("text"))

        val fromListing = NativeModel(app).also { it.bindSession(account) }
        fromListing.navigate(Destination("chat.new", id = 1))
        waitUntil { fromListing.content.has("can_send") && !fromListing.loading }
        sent(fromListing, "А обмен возможен?", replyTo = quoted.optLong("id"))
        assertEquals(0L, serverMessage("А обмен возможен?").replyTo)
        assertEquals(Destination("chat.messages", id = 101), fromListing.destination)
    }

    @Test
    fun anEditedReactedOrDeletedMessageChangesInTheOpenThreadAtOnce() {
        val model = openChat()
        val mine = sent(model, "Буду через час").optLong("id")
        val theirs = model.content.rows().last { !it.optBoolean("mine") }
        fun shown(id: Long) = model.content.rows().single { it.optLong("id") == id }
        model.changeChatMessage(mine, "edit", "Буду через два часа", onUpdated = {}, onClose = {})
        waitUntil { !model.working }
        assertEquals("Буду через два часа", shown(mine).text("body"))
        assertTrue(shown(mine).optBoolean("edited"))
        model.reactToChatMessage(theirs.optLong("id"), "👍", theirs, onDone = {}, optimistic = {})
        waitUntil { !model.working }
        assertTrue(shown(theirs.optLong("id")).getJSONObject("reactions").getJSONObject("👍").optBoolean("mine"))
        model.changeChatMessage(mine, "delete", onUpdated = {}, onClose = {})
        waitUntil { !model.working }
        assertTrue(shown(mine).optBoolean("deleted"))
    }

    @Test
    fun aSharedListingIsStoredAsItsCardAndAnUnknownOneIsRefused() {
        val model = openChat()
        model.send("Вот ещё вариант\nsite-listing:4")
        waitUntil { !model.working && model.content.rows().last().optBoolean("mine") }
        val card = checkNotNull(sharedChatListing(model.content.rows().last().text("body")))
        assertEquals(SharedChatListing(4, "Hyundai Solaris 1.6 MT, 2017", card.price, "Вот ещё вариант"), card)
        assertEquals("980000", card.price.filter(Char::isDigit))
        model.send("site-listing:999")
        waitUntil { !model.working }
        assertEquals("Объявление не найдено", model.error)
        assertTrue(synchronized(server.data) { server.data.messages.none { "site-listing" in it.body } })
    }

    @Test
    fun quoteExcerpts() {
        fun row(body: String, deleted: Boolean = false, media: String? = null) = JSONObject().put("body", body).put("deleted", deleted)
            .put("media", JSONArray().apply { media?.let { put(JSONObject().put("kind", it)) } })
        assertEquals("Сообщение недоступно", chatQuoteExcerpt(row("Текст", deleted = true)))
        assertEquals("x".repeat(180), chatQuoteExcerpt(row("x".repeat(181))))
        assertEquals("Голосовое сообщение", chatQuoteExcerpt(row("", media = "voice")))
        assertEquals("Фотография", chatQuoteExcerpt(row(" ", media = "photo")))
        assertEquals("Сообщение", chatQuoteExcerpt(row("")))
        val meeting = ChatMeetingPoint(54.71, 20.51, "Калининград, Ленинский пр., 1").message()
        assertEquals("Калининград, Ленинский пр., 1", chatQuoteExcerpt(row(meeting)))
        assertEquals("Место встречи", chatQuoteExcerpt(row(ChatMeetingPoint(54.71, 20.51).message())))
    }

    @Test
    fun editAndDeleteWindowsFollowTheServerLimitsAndClock() {
        val model = openChat()
        val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("UTC") }
        fun mine(id: Long, ago: Long) = JSONObject().put("id", id).put("mine", true).put("body", "Моё сообщение $id")
            .put("created_at", stamp.format(Date(System.currentTimeMillis() - ago)))
        val shown = mutableStateOf(mine(1, hour))
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { ChatMessageActions(model, shown.value, onReply = null, onUpdated = {}, onClose = {}) }
        compose.onNodeWithText("Изменить").assertExists()

        shown.value = mine(2, 3 * hour) // past the 2 h edit limit, inside the 24 h delete limit
        compose.onNodeWithText("Изменить").assertDoesNotExist()
        compose.onNodeWithText("Удалить").performClick()
        compose.onNodeWithText("Удалить у всех").assertExists()

        shown.value = mine(3, 25 * hour)
        compose.onNodeWithText("Удалить").performClick()
        compose.onNodeWithText("Удалить у меня").assertExists()
        compose.onNodeWithText("Удалить у всех").assertDoesNotExist()

        // The server's clock, 90 minutes ahead, decides: a message sent an hour ago is 2.5 h old.
        model.syncChatClock(JSONObject().put("action_server_time", System.currentTimeMillis() / 1000 + 90 * 60))
        shown.value = mine(4, hour)
        compose.onNodeWithText("Удалить").assertExists()
        compose.onNodeWithText("Изменить").assertDoesNotExist()
    }

    @Test
    fun attachmentFormatsAndSizeLimits() {
        val token = checkNotNull(signIn(server).credential())
        // The app's own provider names the type; the bytes are handed over by Robolectric's resolver.
        fun file(path: String, size: Int) = FileProvider.getUriForFile(app, "${app.packageName}.updates", File(app.cacheDir, path))
            .also { uri -> shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(ByteArray(size) { 7 }) } }
        fun upload(media: String, path: String, size: Int) = runCatching {
            runBlocking { NativeApi().upload(app, file(path, size), JSONObject().put("kind", "chat").put("media", media).put("conversation", 101), token) }
        }
        val limit = 5 * 1024 * 1024
        assertEquals(101L, upload("photo", "chat-camera/a.jpg", limit).getOrThrow().optLong("conversation"))
        assertEquals("Файл должен быть не больше 5 МБ", upload("photo", "chat-camera/b.jpg", limit + 1).exceptionOrNull()?.message)
        assertTrue(upload("video", "chat-camera/c.mp4", limit + 1).isSuccess)
        assertEquals("Этот формат вложения не поддерживается", upload("photo", "chat-camera/d.gif", 10).exceptionOrNull()?.message)
        assertEquals("Этот формат вложения не поддерживается", upload("file", "chat-files/e.jpg", 10).exceptionOrNull()?.message)
        assertTrue(upload("voice", "chat-files/voice-17.m4a", 10).isSuccess)
        assertEquals("photo.docx", upload("file", "chat-files/g.docx", 10).getOrThrow().getJSONObject("asset").text("name"))
        assertEquals("Не удалось открыть голосовую запись", upload("voice", "chat-camera/voice-17.m4a", 10).exceptionOrNull()?.message)
        assertEquals("Пустой файл", upload("photo", "chat-camera/f.png", 0).exceptionOrNull()?.message)
        assertEquals(4, synchronized(server.data) { server.data.messages.count { it.chatId == 101L && it.media.isNotEmpty() } })
    }

    @Test
    fun meetingPointLinkRoundTrip() {
        val point = ChatMeetingPoint(-33.85678, 151.21529, "Sydney Opera House")
        val (parsed, address) = checkNotNull(ChatMeetingPoint.fromMessage(point.message()))
        assertEquals(point.latitude, parsed.latitude, 1e-9)
        assertEquals(point.longitude, parsed.longitude, 1e-9)
        assertEquals("Sydney Opera House", address)
        assertEquals(ChatMeetingPoint(85.0, -180.0) to "", ChatMeetingPoint.fromMessage(ChatMeetingPoint(85.0, -180.0).message()))
        assertNull(ChatMeetingPoint.fromMessage(ChatMeetingPoint(86.0, 20.0).message()))
        assertNull(ChatMeetingPoint.fromMessage("Встретимся тут: " + point.mapLink()))
        assertEquals("https://yandex.ru/maps/?pt=151.21529,-33.85678&ll=151.21529,-33.85678&z=16", point.yandexMapLink(web = true))
    }
}
