/*
 * Robolectric tests for chat, at three levels: the NativeModel alone (openChat, sent), the full
 * MainActivity screen (chatOnScreen), and plain functions and calls such as chatQuoteExcerpt,
 * ChatMeetingPoint and NativeApi.upload. Server state is read or changed only inside
 * `synchronized(server.data)`, and every action is followed by a wait for working or loading to
 * end before asserting. Media tests write real bytes into the app's cache. Robolectric's player,
 * video and content-resolver shadows are set up first, and copiesOf then checks which cached copy
 * a viewer or player was given.
 */
package ru.syrarix.android

import android.Manifest
import android.app.Application
import android.net.Uri
import android.os.Looper
import android.widget.VideoView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.width
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import androidx.test.espresso.Espresso.onView
import androidx.test.espresso.matcher.RootMatchers.isDialog
import androidx.test.espresso.matcher.ViewMatchers.isAssignableFrom
import java.io.ByteArrayInputStream
import java.io.File
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowVideoView
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class ChatTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule
    val stub = StubServerRule()
    private val server get() = stub.server
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * One hour in milliseconds, used for message ages in the edit and delete window test.
     */
    private val hour = 3_600_000L

    /**
     * Binds the session before navigating, then waits until the page's "id" matches, so a page
     * left over from another chat cannot satisfy the wait. Defaults to chat 101 and a fresh
     * sign-in.
     */
    private fun openChat(id: Long = 101L, account: AccountModel = signIn(server)): NativeModel = NativeModel(app).also { model ->
        model.bindSession(account)
        model.navigate(Destination("chat.messages", id = id))
        waitUntil { model.content.optLong("id") == id && !model.loading }
    }

    /**
     * Waits until sending ends and a row with this exact body shows, and fails on any model error.
     * If the same text was sent twice, the earlier row is returned.
     */
    private fun sent(model: NativeModel, text: String, replyTo: Long = 0L): JSONObject {
        model.send(text, replyTo)
        waitUntil { !model.working && model.content.rows().any { it.text("body") == text } }
        assertEquals("", model.error)
        return model.content.rows().first { it.text("body") == text }
    }

    /**
     * `single` fails unless exactly one stored message has this body, which also catches a message
     * that was stored twice.
     */
    private fun serverMessage(body: String) = synchronized(server.data) { server.data.messages.single { it.body == body } }

    /** MainActivity signed in as the buyer, showing the chat [id]. */
    private fun chatOnScreen(id: Long = 101L): Pair<ActivityScenario<MainActivity>, NativeModel> = compose.launchSignedIn(server).also { (_, model) ->
        model.navigate(Destination("chat.messages", id = id))
        compose.settleUntil { model.content.optLong("id") == id && !model.loading }
    }

    /** The app's own files that hold [bytes], each as a path and as a file URI. */
    private fun copiesOf(bytes: ByteArray) = app.cacheDir.walk().filter { it.isFile && it.readBytes().contentEquals(bytes) }
        .flatMap { sequenceOf(it.path, Uri.fromFile(it).toString()) }.toList()

    /**
     * Matches on the click action's accessibility label, not on visible text, so buttons whose
     * only name is their label can be found.
     */
    private fun labelled(label: String) = SemanticsMatcher(label) { it.config.getOrNull(SemanticsActions.OnClick)?.label == label }

    @Test
    fun aMessageSentInAnOpenChatReachesTheServerAndTheThread() {
        val model = openChat()
        val row = sent(model, "Буду через час")
        val stored = serverMessage("Буду через час")
        assertEquals(101L, stored.chatId)
        assertEquals(1L, stored.senderId)
        assertEquals(stored.id, row.optLong("id"))
        assertTrue(row.optBoolean("mine"))
        // sentCounter counts this single send.
        assertEquals(1, model.sentCounter)
    }

    @Test
    fun aReplyIsQuotedInsideTheChatButNotFromAListing() {
        val account = signIn(server)
        val model = openChat(account = account)
        // The message to quote is the last one from the other side.
        val quoted = model.content.rows().last { !it.optBoolean("mine") }
        val row = sent(model, "Хорошо, приеду", replyTo = quoted.optLong("id"))
        assertEquals(quoted.optLong("id"), serverMessage("Хорошо, приеду").replyTo)
        assertEquals(quoted.text("body"), row.getJSONObject("reply").text("text"))

        val fromListing = NativeModel(app).also { it.bindSession(account) }
        // A fresh model opens "chat.new" for listing 1 and waits until "can_send" is present.
        fromListing.navigate(Destination("chat.new", id = 1))
        waitUntil { fromListing.content.has("can_send") && !fromListing.loading }
        sent(fromListing, "А обмен возможен?", replyTo = quoted.optLong("id"))
        // The reply id is passed again, yet the server stores 0, and the model then switches to
        // the existing chat 101.
        assertEquals(0L, serverMessage("А обмен возможен?").replyTo)
        assertEquals(Destination("chat.messages", id = 101), fromListing.destination)
    }

    @Test
    fun anEditedReactedOrDeletedMessageChangesInTheOpenThreadAtOnce() {
        val model = openChat()
        val mine = sent(model, "Буду через час").optLong("id")
        val theirs = model.content.rows().last { !it.optBoolean("mine") }
        // Fails if the id is missing or shown twice, so each change must update the row in place.
        fun shown(id: Long) = model.content.rows().single { it.optLong("id") == id }
        model.changeChatMessage(mine, "edit", "Буду через два часа", onUpdated = {}, onClose = {})
        waitUntil { !model.working }
        assertEquals("Буду через два часа", shown(mine).text("body"))
        assertTrue(shown(mine).optBoolean("edited"))
        model.reactToChatMessage(theirs.optLong("id"), "👍", theirs, onDone = {}, optimistic = {})
        waitUntil { !model.working }
        // Reactions are keyed by emoji, and the user's own reaction is flagged "mine".
        assertTrue(shown(theirs.optLong("id")).getJSONObject("reactions").getJSONObject("👍").optBoolean("mine"))
        model.changeChatMessage(mine, "delete", onUpdated = {}, onClose = {})
        waitUntil { !model.working }
        // A deleted message stays in the thread, flagged "deleted" rather than removed.
        assertTrue(shown(mine).optBoolean("deleted"))
    }

    @Test
    fun aSharedListingIsStoredAsItsCardAndAnUnknownOneIsRefused() {
        val model = openChat()
        model.send("Вот ещё вариант\nsite-listing:4")
        waitUntil { !model.working && model.content.rows().last().optBoolean("mine") }
        // The shared marker comes back as a card with id 4, the listing's title, its price and the
        // text before the marker as the note. Only the price's digits are compared.
        val card = checkNotNull(sharedChatListing(model.content.rows().last().text("body")))
        assertEquals(SharedChatListing(4, "Hyundai Solaris 1.6 MT, 2017", card.price, "Вот ещё вариант"), card)
        assertEquals("980000", card.price.filter(Char::isDigit))
        model.send("site-listing:999")
        waitUntil { !model.working }
        assertEquals("Объявление не найдено", model.error)
        // No stored body contains the marker at all, so the accepted share was also stored in
        // another form than its raw text.
        assertTrue(synchronized(server.data) { server.data.messages.none { "site-listing" in it.body } })
    }

    @Test
    fun theChatListsSwipeActionsReachTheServerAndEachChipShowsOnlyItsChats() {
        val (scenario, model) = compose.launchSignedIn(server)
        scenario.use {
            // settle waits for both flags to be off. chatsShown keeps only the two chat titles
            // currently on screen, in a fixed order.
            fun settle() = compose.settleUntil { !model.loading && !model.working }
            fun chatsShown() = listOf("Балтик Авто", "Мария Кузнецова").filter { it in compose.shownTexts() }
            fun chip(label: String, chats: List<String>) {
                compose.onNodeWithText(label).performScrollTo().performClick()
                settle()
                assertEquals(label, chats, chatsShown())
            }
            model.navigate(Destination("chat.list"))
            settle()
            // The row is swiped right once for each action, so "Прочитано" and "В избранное" are
            // each revealed and applied in turn.
            for (action in listOf("Прочитано", "В избранное")) {
                compose.onNodeWithText("Балтик Авто").performTouchInput { swipeRight() }
                compose.settleUntil { action in compose.shownTexts() }
                compose.onNodeWithText(action).performClick()
                settle()
            }
            chip("Прочитанные", listOf("Балтик Авто"))
            chip("Непрочитанные", listOf("Мария Кузнецова"))
            compose.onNodeWithText("Мария Кузнецова").performTouchInput { swipeLeft() }
            compose.settleUntil { "Удалить" in compose.shownTexts() }
            for (label in listOf("В архив", "Заблокировать", "Удалить")) {
                val bounds = compose.onNodeWithText(label).getBoundsInRoot()
                // Each left-swipe action must lie fully inside the root horizontally and be
                // exactly 88 dp wide.
                assertTrue("$label: $bounds", bounds.left >= 0.dp && bounds.right <= compose.onRoot().getBoundsInRoot().right && bounds.width == 88.dp)
            }
            compose.onNodeWithText("В архив").performClick()
            settle()
            // The archived chat drops out of the "Непрочитанные" list at once, leaving neither
            // chat shown there.
            assertEquals(emptyList<String>(), chatsShown())
            chip("Архив", listOf("Мария Кузнецова"))
            synchronized(server.data) {
                // Chats 101 and 102 are the two shown rows. The server must have them read,
                // favorited and archived for user 1.
                val (store, maria) = listOf(101L, 102L).map(server.data.chats::getValue)
                assertEquals(0, server.data.unread(store, 1))
                assertEquals(setOf(1L), store.favorite)
                assertEquals(setOf(1L), maria.archived)
            }
        }
    }

    @Test
    fun aRecordedVoiceMessageIsSentAsAudioAndPlaysBack() {
        val played = mutableListOf<DataSource>()
        // The device's player: every file it is handed plays for two seconds.
        ShadowMediaPlayer.setMediaInfoProvider { played += it; ShadowMediaPlayer.MediaInfo(2000, 0) }
        // Granting the permission up front lets recording start without a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val (scenario, _) = chatOnScreen()
        scenario.use {
            compose.onNodeWithContentDescription("Записать голосовое").tap()
            compose.settleUntil { compose.onAllNodesWithContentDescription("Завершить запись").fetchSemanticsNodes().isNotEmpty() }
            // What the microphone gave: the recorder stand-in writes nothing itself.
            val voice = ByteArray(3000) { it.toByte() }
            // The one file the recorder created in chat-files is overwritten with 3000 known
            // bytes, so the upload can be compared byte for byte.
            File(app.cacheDir, "chat-files").listFiles()!!.single().writeBytes(voice)
            // Two seconds on the main looper make the recording last 2 s, which the composer then
            // shows as 0:02.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            compose.onNodeWithContentDescription("Завершить запись").tap()
            compose.settleUntil { "0:02" in compose.shownTexts() }
            compose.onNodeWithContentDescription("Отправить").tap()
            compose.settleUntil { "Голосовое" in compose.shownTexts() }
            val media = synchronized(server.data) { server.data.messages.last().media.single() }
            assertEquals("voice", media.text("kind"))
            // The stored upload must hold exactly the recorded bytes.
            assertArrayEquals(voice, synchronized(server.data) { server.data.media.getValue(media.text("file")).bytes })
            // The play control is the clickable child of the node whose description contains the
            // waveform label.
            compose.onNode(hasClickAction() and hasParent(hasContentDescription("Волна голосового сообщения", substring = true))).tap()
            compose.settleUntil { compose.shownTexts().any { it.endsWith("0:02") } }
            // The last source handed to the player must be one of the cached files holding the
            // recording.
            assertTrue(copiesOf(voice).any { DataSource.toDataSource(it) == played.last() })
        }
    }

    @Test
    fun aStickerIsSentAndTheShopRefusesAPackOnTheEmptyWallet() {
        val (scenario, model) = chatOnScreen()
        scenario.use {
            compose.onNodeWithContentDescription("Эмодзи").tap()
            compose.onNodeWithText("Стикеры").tap()
            compose.settleUntil { compose.onAllNodesWithContentDescription("Лисёнок: Привет!").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithContentDescription("Лисёнок: Привет!").tap()
            compose.settleUntil { !model.working && !model.loading && model.content.rows().last().bundledChatSticker() != null }
            assertEquals("Привет!", model.content.rows().last().bundledChatSticker()?.title)
            // The server body names the sticker, and its single media file is a .webp.
            assertTrue(serverMessage("Стикер Кдвито «Лисёнок · Привет!»").media.single().text("file").endsWith(".webp"))
            val pack = checkNotNull(model.stickerCatalog).packs.single { it.forSale }
            // The purchase is run outside the UI so its failure message can be read. The wallet
            // has 0 and the pack costs 50.
            val refused = runCatching { runBlocking { model.purchaseStickerPack(pack.id) } }.exceptionOrNull()
            assertEquals("Недостаточно KD: нужно 50, на балансе 0", refused?.message)
            // The refusal leaves user 1 owning only pack 1.
            assertEquals(setOf(1L), synchronized(server.data) { server.data.ownedPacks[1L] })
        }
    }

    @Test
    fun aQuickReplyIsSavedForTheAccountAndPutIntoTheDraftAndTheWallpaperIsStored() {
        val (scenario, _) = chatOnScreen()
        scenario.use {
            val button = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)
            // The last button beside a text field is the composer's «+».
            compose.onAllNodes(button and hasAnySibling(hasSetTextAction())).onLast().tap() // «+»
            compose.onNodeWithText("Быстро выставить").tap()
            compose.onNodeWithText("Добавить свою фразу").tap()
            compose.onNode(hasSetTextAction() and hasText("Фраза")).performTextInput("Могу подъехать завтра")
            compose.onNodeWithText("Сохранить фразу").tap()
            compose.settleUntil { "Могу подъехать завтра" in compose.shownTexts() }
            // Quick replies are stored per account, under key "account_1" for user 1.
            assertTrue("Могу подъехать завтра" in app.getSharedPreferences("chat_quick_replies", 0).getString("account_1", "")!!)
            compose.onNode(labelled("Вставить в черновик") and hasText("Могу подъехать завтра")).tap()
            compose.onNode(hasSetTextAction()).assert(hasText("Могу подъехать завтра"))
            // The last button next to the chat title text opens the header menu.
            compose.onAllNodes(button and hasAnySibling(hasText("Балтик Авто"))).onLast().tap() // the header's menu
            compose.onNodeWithText("Выбрать фон").tap()
            compose.onNodeWithText("Горы").tap()
            compose.waitForIdle()
            // The chosen wallpaper is stored under its name "Mountains".
            assertEquals("Mountains", app.getSharedPreferences("chat_appearance", 0).getString("wallpaper", null))
        }
    }

    @Test
    fun aChatsPhotoVideoAndDocumentOpenInTheirViewers() {
        val (scenario, model) = chatOnScreen()
        scenario.use {
            // Writes the bytes under cacheDir, uploads them through the app's FileProvider URI,
            // waits, then deletes the file. Viewers opened later can therefore only use copies the
            // app made itself.
            fun send(path: String, kind: String, bytes: ByteArray) {
                val file = File(app.cacheDir, path).apply { parentFile!!.mkdirs(); writeBytes(bytes) }
                model.uploadChatAttachment(FileProvider.getUriForFile(app, "${app.packageName}.updates", file), kind)
                compose.settleUntil { !model.working && !model.loading }
                file.delete()
            }
            send("chat-camera/a.png", "photo", ByteArray(100) { 1 })
            compose.onNode(labelled("Открыть фото 1")).tap()
            compose.onNodeWithContentDescription("Закрыть").tap()
            // Closing the photo viewer leaves no "Закрыть" node behind.
            compose.onNodeWithContentDescription("Закрыть").assertDoesNotExist()
            val video = ByteArray(500) { 2 }
            send("chat-files/b.mp4", "video", video)
            compose.onNode(labelled("Воспроизвести видео")).tap()
            lateinit var player: ShadowVideoView
            // Espresso fails until the VideoView appears in a dialog, so the wait retries until
            // the check succeeds and captures its shadow.
            compose.settleUntil { runCatching { onView(isAssignableFrom(VideoView::class.java)).inRoot(isDialog()).check { view, _ -> player = shadowOf(view as VideoView) } }.isSuccess }
            player.onPreparedListener.onPrepared(null) // the device's player got ready
            // Once prepared, the video starts on its own.
            assertEquals(ShadowVideoView.START, player.currentVideoState)
            // The player's URI must point at a cached copy of the uploaded video bytes.
            assertTrue(player.videoURIString in copiesOf(video))
            Espresso.pressBack()
            send("chat-files/c.txt", "file", "Договор купли-продажи\nСтороны согласны.".toByteArray())
            // The document is listed under the name the server gives it, not under c.txt.
            compose.onNodeWithText("photo.txt").tap()
            compose.settleUntil { compose.shownTexts().any { "Стороны согласны." in it } }
        }
    }

    @Test
    fun quoteExcerpts() {
        // Builds a message row with the body, the deleted flag and a media array holding zero or
        // one item of the given kind.
        fun row(body: String, deleted: Boolean = false, media: String? = null) = JSONObject().put("body", body).put("deleted", deleted)
            .put("media", JSONArray().apply { media?.let { put(JSONObject().put("kind", it)) } })
        assertEquals("Сообщение недоступно", chatQuoteExcerpt(row("Текст", deleted = true)))
        // A 181-character body is cut to 180 characters.
        assertEquals("x".repeat(180), chatQuoteExcerpt(row("x".repeat(181))))
        assertEquals("Голосовое сообщение", chatQuoteExcerpt(row("", media = "voice")))
        // A blank body with a photo falls back to the media label, and an empty body with no media
        // gives the generic "Сообщение".
        assertEquals("Фотография", chatQuoteExcerpt(row(" ", media = "photo")))
        assertEquals("Сообщение", chatQuoteExcerpt(row("")))
        val meeting = ChatMeetingPoint(54.71, 20.51, "Калининград, Ленинский пр., 1").message()
        assertEquals("Калининград, Ленинский пр., 1", chatQuoteExcerpt(row(meeting)))
        // A meeting point quotes its address, or "Место встречи" when it has none.
        assertEquals("Место встречи", chatQuoteExcerpt(row(ChatMeetingPoint(54.71, 20.51).message())))
    }

    @Test
    fun editAndDeleteWindowsFollowTheServerLimitsAndClock() {
        val model = openChat()
        // Formats the UTC "yyyy-MM-dd HH:mm:ss" stamps of created_at.
        val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("UTC") }
        fun mine(id: Long, ago: Long) = JSONObject().put("id", id).put("mine", true).put("body", "Моё сообщение $id")
            .put("created_at", stamp.format(Date(System.currentTimeMillis() - ago)))
        // Setting `shown.value` recomposes ChatMessageActions with another message, so one
        // composition is checked for several message ages.
        val shown = mutableStateOf(mine(1, hour))
        // A bare ComponentActivity hosts the actions sheet on its own, outside MainActivity.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { ChatMessageActions(model, shown.value, onReply = null, onUpdated = {}, onClose = {}) }
        compose.onNodeWithText("Изменить").assertExists()

        shown.value = mine(2, 3 * hour) // past the 2 h edit limit, inside the 24 h delete limit
        compose.onNodeWithText("Изменить").assertDoesNotExist()
        compose.onNodeWithText("Удалить").performClick()
        compose.onNodeWithText("Удалить у всех").assertExists()

        // At 25 h the message is past both limits: only "Удалить у меня" remains.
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
        // A token from a separate sign-in, used for direct NativeApi calls.
        val token = checkNotNull(signIn(server).credential())
        // The app's own provider names the type; the bytes are handed over by Robolectric's resolver.
        fun file(path: String, size: Int) = FileProvider.getUriForFile(app, "${app.packageName}.updates", File(app.cacheDir, path))
            .also { uri -> shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(ByteArray(size) { 7 }) } }
        // Calls NativeApi.upload directly for conversation 101 and turns the refusal into a Result
        // with its message.
        fun upload(media: String, path: String, size: Int) = runCatching {
            runBlocking { NativeApi().upload(app, file(path, size), JSONObject().put("kind", "chat").put("media", media).put("conversation", 101), token) }
        }
        // 5 × 1024 × 1024 = 5,242,880 bytes.
        val limit = 5 * 1024 * 1024
        // A photo of exactly 5,242,880 bytes is accepted, while one byte more is refused. A video
        // of that larger size still passes.
        assertEquals(101L, upload("photo", "chat-camera/a.jpg", limit).getOrThrow().optLong("conversation"))
        assertEquals("Файл должен быть не больше 5 МБ", upload("photo", "chat-camera/b.jpg", limit + 1).exceptionOrNull()?.message)
        assertTrue(upload("video", "chat-camera/c.mp4", limit + 1).isSuccess)
        assertEquals("Этот формат вложения не поддерживается", upload("photo", "chat-camera/d.gif", 10).exceptionOrNull()?.message)
        // The format is judged against the declared media kind: a .gif photo and a .jpg sent as a
        // file are both refused.
        assertEquals("Этот формат вложения не поддерживается", upload("file", "chat-files/e.jpg", 10).exceptionOrNull()?.message)
        assertTrue(upload("voice", "chat-files/voice-17.m4a", 10).isSuccess)
        assertEquals("photo.docx", upload("file", "chat-files/g.docx", 10).getOrThrow().getJSONObject("asset").text("name"))
        // A voice file is accepted from chat-files but refused from chat-camera, even with the
        // same name.
        assertEquals("Не удалось открыть голосовую запись", upload("voice", "chat-camera/voice-17.m4a", 10).exceptionOrNull()?.message)
        assertEquals("Пустой файл", upload("photo", "chat-camera/f.png", 0).exceptionOrNull()?.message)
        // Four uploads succeeded: the limit-sized photo, the video, the voice file and the .docx.
        assertEquals(4, synchronized(server.data) { server.data.messages.count { it.chatId == 101L && it.media.isNotEmpty() } })
    }

    @Test
    fun meetingPointLinkRoundTrip() {
        val point = ChatMeetingPoint(-33.85678, 151.21529, "Sydney Opera House")
        // fromMessage returns the point and the address, compared to within 1e-9 degrees.
        val (parsed, address) = checkNotNull(ChatMeetingPoint.fromMessage(point.message()))
        assertEquals(point.latitude, parsed.latitude, 1e-9)
        assertEquals(point.longitude, parsed.longitude, 1e-9)
        assertEquals("Sydney Opera House", address)
        // Latitude 85 with longitude -180 comes back with an empty address, while latitude 86 is
        // rejected.
        assertEquals(ChatMeetingPoint(85.0, -180.0) to "", ChatMeetingPoint.fromMessage(ChatMeetingPoint(85.0, -180.0).message()))
        assertNull(ChatMeetingPoint.fromMessage(ChatMeetingPoint(86.0, 20.0).message()))
        // A map link inside other text is not taken as a meeting point.
        assertNull(ChatMeetingPoint.fromMessage("Встретимся тут: " + point.mapLink()))
        // The web link gives longitude before latitude in both "pt" and "ll", at zoom 16.
        assertEquals("https://yandex.ru/maps/?pt=151.21529,-33.85678&ll=151.21529,-33.85678&z=16", point.yandexMapLink(web = true))
    }
}
