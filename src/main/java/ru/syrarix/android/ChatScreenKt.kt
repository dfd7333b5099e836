/*
 * Builds the screen for one conversation in Compose and keeps all of its shared UI state here. The
 * conversation JSON from the model is turned into rows with deleted entries dropped and order
 * reversed, and these feed either the live list or a fetched history window, whichever is active.
 * The screen draws the header, then the message area through ChatScreenBoxContent, which gets the
 * state holders themselves so it can read and write them. It then adds overlays for quick replies,
 * message actions, delete confirmation, wallpaper, search and the sticker shop. The top-level
 * helpers take the same MutableState holders, so callbacks and coroutines can change screen state
 * outside composition; showMessage, returnToRecent and updateHistoryWindow are what move the
 * screen between live and history modes.
 */
package ru.syrarix.android

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import org.json.JSONObject
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

private val bubbleShape = RoundedCornerShape(14.dp)

@Composable
fun ChatScreen(
    model: NativeModel,
    foreground: Boolean,
    wallpaper: ChatWallpaper,
    onWallpaper: (ChatWallpaper) -> Unit,
    onPhoto: (PhotoSelection) -> Unit,
) {
    // TextFieldValue.Saver keeps the draft's text and selection when the state is saved and
    // restored.
    val messageState = rememberSaveable(stateSaver = TextFieldValue.Saver) { mutableStateOf(TextFieldValue()) }
    var message by messageState
    val context = LocalContext.current
    // Keyed on the conversation id, so opening another conversation makes a new draft object; the
    // DisposableEffect keyed on voice below clears the old one.
    val voice = remember(model.destination.id, context) { ChatVoiceDraft(context) }
    val activeVoiceState = remember { mutableStateOf<String?>(null) }
    var activeVoice by activeVoiceState
    val choosingEmojiState = rememberSaveable { mutableStateOf(false) }
    var choosingEmoji by choosingEmojiState
    val stickerShopOpenState = rememberSaveable { mutableStateOf(false) }
    var stickerShopOpen by stickerShopOpenState
    // Runs again each time choosingEmoji flips, so the catalog is requested only when the picker
    // opens and no catalog is held yet.
    LaunchedEffect(choosingEmoji) {
        if (choosingEmoji && model.stickerCatalog == null) {
            try {
                model.loadStickerCatalog()
            } catch (e: CancellationException) {
                // Rethrowing cancellation lets the effect stop normally when the picker closes or
                // the screen leaves composition, instead of treating the cancel as a failed load.
                throw e
            } catch (e: Exception) {
                // A failed catalog load leaves the picker without stickers.
            }
        }
    }
    // These two rectangles hold root coordinates. ChatScreenBoxContent fills them (this one goes
    // in as pickerBounds, the next as emojiButtonBounds), and dismissPicker tests taps against
    // both.
    val anchorBoundsInScreenState = remember { mutableStateOf(Rect.Zero) }
    val anchorBoundsInScreen by anchorBoundsInScreenState
    val screenBoundsInWindowState = remember { mutableStateOf(Rect.Zero) }
    val screenBoundsInWindow by screenBoundsInWindowState
    var columnOriginInWindow by remember { mutableStateOf(Offset.Zero) }
    // All message-id holders on this screen use 0L for none: selectedId, confirmDeleteId,
    // editingId, replyTo and jumpTo.
    val selectedIdState = rememberSaveable { mutableLongStateOf(0L) }
    var selectedId by selectedIdState
    val confirmDeleteIdState = rememberSaveable { mutableLongStateOf(0L) }
    var confirmDeleteId by confirmDeleteIdState
    val selectedForwardState = remember { mutableStateOf<ChatMeetingPoint?>(null) }
    var selectedForward by selectedForwardState
    // Stored as a string so it can be saved; a blank string means no attachment, and uri below is
    // null in that case.
    val attachmentUriState = rememberSaveable { mutableStateOf("") }
    val attachmentUri by attachmentUriState
    val attachmentKindState = rememberSaveable { mutableStateOf("photo") }
    val keyboardController = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    val composerFocus = remember { FocusRequester() }
    val requestComposerFocusState = remember { mutableStateOf(false) }
    var requestComposerFocus by requestComposerFocusState
    // Clears the draft both when the screen leaves composition and when a new voice object
    // replaces this one.
    DisposableEffect(voice) {
        onDispose { voice.clear() }
    }
    // When the screen goes to the background, a recording in progress is cleared and activeVoice
    // is reset. A voice file that is already finished stays in place.
    LaunchedEffect(foreground) {
        if (!foreground) {
            if (voice.recording) voice.clear()
            activeVoice = null
        }
    }
    // Enabled only while the picker is open, so back closes the picker before anything else
    // handles it.
    BackHandler(choosingEmoji) { choosingEmoji = false }
    val quickRepliesOpenState = rememberSaveable { mutableStateOf(false) }
    var quickRepliesOpen by quickRepliesOpenState
    var chatWallpaperOpen by rememberSaveable { mutableStateOf(false) }
    // Starts at the model's current counter, so a send that finished before this screen opened
    // does not clear a draft that was just restored.
    var lastSend by remember { mutableIntStateOf(model.sentCounter) }
    val scrollForSendState = remember { mutableStateOf(false) }
    var scrollForSend by scrollForSendState
    val content = model.content
    // Index 0 is treated as the newest row: newest below reads it, and the scrollToItem(0) calls
    // rely on it to reach the latest message.
    val liveRows = remember(content) { content.rows().filter { !it.optBoolean("deleted") }.asReversed() }
    val searchingState = rememberSaveable { mutableStateOf(false) }
    var searching by searchingState
    val historyWindowState = remember { mutableStateOf<JSONObject?>(null) }
    val historyWindow by historyWindowState
    val historyWindowLoadingState = remember { mutableStateOf(false) }
    val historyWindowLoading by historyWindowLoadingState
    val historyIssueState = remember { mutableStateOf("") }
    var historyIssue by historyIssueState
    val jumpToState = remember { mutableLongStateOf(0L) }
    var jumpTo by jumpToState
    val editingIdState = rememberSaveable { mutableLongStateOf(0L) }
    var editingId by editingIdState
    val replyToState = rememberSaveable { mutableLongStateOf(0L) }
    var replyTo by replyToState
    val replyPreviewState = rememberSaveable { mutableStateOf("") }
    var replyPreview by replyPreviewState
    val replyMineState = rememberSaveable { mutableStateOf(false) }
    var replyMine by replyMineState
    // Reply needs server support, permission to send, and no model operation in progress.
    val canReply = content.optBoolean("reply_supported") && content.optBoolean("can_send") && !model.working
    // requestComposerFocus is a one-shot flag. Focus and keyboard are requested only when a reply
    // is possible and no voice draft exists, but the flag is cleared in every case so it cannot
    // fire later.
    LaunchedEffect(requestComposerFocus, canReply) {
        if (requestComposerFocus) {
            if (canReply && voice.file == null && !voice.recording) {
                composerFocus.requestFocus()
                keyboardController?.show()
            }
            requestComposerFocus = false
        }
    }
    val peer = content.optJSONObject("peer")
    // Falls back from the peer's name to the conversation's name, then to a fixed default.
    val title = peer?.text("name").orEmpty().ifBlank {
        content.text("name", "Собеседник")
    }
    // Null while no history window is loaded, which makes visibleRows fall back to the live rows.
    val historyRows = remember(historyWindow) {
        historyWindow?.rows()?.filter { !it.optBoolean("deleted") }?.asReversed()
    }
    val visibleRows = historyRows ?: liveRows
    // Index-aligned with visibleRows, so timestamps[i] belongs to rows[i].
    val chatTimes = remember(visibleRows) { visibleRows.map { row -> chatTimestamp(row.text("created_at")) } }
    // 0L when the live conversation has no rows, and the follow-new-messages logic below skips
    // that case.
    val newest = liveRows.firstOrNull()?.optLong("id") ?: 0L
    val catalogScroll = rememberCatalogScroll(model, model.destination)
    val windowScroll = rememberLazyListState()
    // Live and history views keep separate scroll states, so leaving a history window brings back
    // the live list where it was.
    val listState = if (historyWindow == null) catalogScroll else windowScroll
    val scope = rememberCoroutineScope()
    // Also keyed on listState. Entering or leaving a history window switches listState and
    // restarts the effect, so a jump set together with that switch is retried against the new
    // rows. The id stays nonzero for 2400 ms after the scroll, and only then is cleared. If the id
    // is not in visibleRows, nothing happens and jumpTo stays set.
    LaunchedEffect(jumpTo, listState) {
        if (jumpTo > 0L) {
            val jumpIndex = visibleRows.indexOfFirst { it.optLong("id") == jumpTo }
            if (jumpIndex >= 0) {
                listState.scrollToItem(jumpIndex)
                delay(2400)
                jumpTo = 0L
            }
        }
    }
    // Disabled while the picker is open. A back press therefore closes the picker first, and the
    // next one returns from history to recent messages.
    BackHandler(historyWindow != null && !choosingEmoji) {
        returnToRecent(scope, historyWindowState, historyIssueState, jumpToState, catalogScroll)
    }
    var lastNewestId by remember { mutableLongStateOf(newest) }
    val bubbleScreenBoundsState = remember { mutableStateOf(IntRect.Zero) }
    // The budget is 3000 characters when the conversation gives no max_length.
    val maxLength = content.optInt("max_length", 3000)
    // The meeting point is sent as an extra line, so it takes its length plus a newline off the budget.
    val forwardReserve = selectedForward?.message()?.let { it.length + 1 } ?: 0
    // Example: max_length 3000 and a 40-character meeting line reserve 41, so the text budget is
    // 2959; it never goes below 0.
    val textBudget = (maxLength - forwardReserve).coerceAtLeast(0)
    // A non-blank draft becomes its end-trimmed text plus a newline, for example "Hi  " gives
    // "Hi\n". A blank draft gives an empty prefix, so quick replies start a fresh line only when
    // there is text to follow.
    val prefix = message.text.trimEnd().ifBlank { null }?.let { "$it\n" }.orEmpty()
    val later = message.text.trim()
    // Empty text is dropped from the join. A blank draft with a meeting point yields only the
    // meeting line, and the trimmed draft alone yields just that text.
    val body = listOfNotNull(later.ifEmpty { null }, selectedForward?.message()).joinToString("\n")
    val uri = attachmentUri.ifBlank { null }?.let(Uri::parse)
    val voiceEnabled = content.optBoolean("voice_enabled")
    // A changed sentCounter means a send finished: the draft and meeting point are cleared, the
    // reply target is reset, scrollForSend is set, and any history window is left. Both steps run
    // in the same pass, so a send that also changes newest scrolls to the bottom straight away.
    LaunchedEffect(newest, model.sentCounter) {
        if (lastSend != model.sentCounter) {
            lastSend = model.sentCounter
            message = TextFieldValue()
            selectedForward = null
            completeStickerSend(
                replyToState, scrollForSendState, historyWindowState, scope,
                historyIssueState, jumpToState, catalogScroll,
            )
        }
        if (newest != 0L && newest != lastNewestId) {
            // The list keys are compared with message ids, so this checks whether the previous
            // newest message is still on screen before the new one arrives.
            val previousNewestVisible =
                catalogScroll.layoutInfo.visibleItemsInfo.any { it.key == lastNewestId }
            // Follow new messages only on first load, after an own send, or while the tail is on screen.
            if (lastNewestId == 0L || scrollForSend || previousNewestVisible) {
                catalogScroll.scrollToItem(0)
            }
            // Both values are updated even without a scroll, so the next new message is judged
            // against this one.
            lastNewestId = newest
            scrollForSend = false
        }
    }
    // Recomputed as the visible items change. The result is the first incoming row, in visibleRows
    // order, whose id is a visible key; it is 0L when none is on screen. Keys that are not Long
    // are ignored.
    val visibleIncoming by remember(visibleRows, listState) {
        derivedStateOf {
            val visibleKeys = listState.layoutInfo.visibleItemsInfo.mapNotNull { it.key as? Long }.toSet()
            visibleRows.firstOrNull { !it.optBoolean("mine") && visibleKeys.contains(it.optLong("id")) }
                ?.optLong("id") ?: 0L
        }
    }
    val marker = content.text("unread_marker")
    // The loop checks the foreground value and the history state captured for this run. A change
    // in either key, in the visible incoming id, in the conversation or in the marker restarts the
    // effect with fresh values.
    LaunchedEffect(foreground, visibleIncoming, model.destination.id, marker, historyWindow != null) {
        // Marks visible incoming messages as read while the live chat is in the foreground.
        while (foreground && historyWindow == null) {
            // Stops once nothing incoming is visible and the conversation has no unread marker, so
            // reads are not repeated without need.
            if (visibleIncoming <= 0L && marker.isBlank()) return@LaunchedEffect
            model.readVisibleMessages(visibleIncoming)
            delay(15000)
        }
    }
    // Installed only while the picker is open. requireUnconsumed = false lets it see taps that
    // children have already handled. Adding the column's root origin turns the local tap position
    // into root coordinates to match the two saved rectangles; a tap outside both closes the
    // picker.
    val dismissPicker = if (choosingEmoji) {
        Modifier.pointerInput(Unit) {
            awaitEachGesture {
                val down = awaitFirstDown(requireUnconsumed = false)
                val position = down.position + columnOriginInWindow
                if (!anchorBoundsInScreen.contains(position) && !screenBoundsInWindow.contains(position)) {
                    choosingEmoji = false
                }
            }
        }
    } else {
        Modifier
    }
    Column(
        Modifier
            .fillMaxSize()
            .onGloballyPositioned { columnOriginInWindow = it.positionInRoot() }
            .then(dismissPicker),
    ) {
        // The second callback closes the emoji picker before opening search, so the two panels are
        // not open together.
        ChatPeerHeader(
            model,
            { chatWallpaperOpen = true },
            {
                choosingEmoji = false
                searching = true
            },
        )
        HorizontalDivider()
        if (historyWindowLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (historyIssue.isNotBlank()) {
            // Tapping the error text dismisses it.
            TextButton(onClick = { historyIssue = "" }, modifier = Modifier.fillMaxWidth()) { Text(historyIssue) }
        }
        BoxWithConstraints(Modifier.fillMaxWidth().weight(1f)) {
            // Several holders go in under different names, for example selectedIdState as
            // messageActions, confirmDeleteIdState as hideMessage, editingIdState as
            // reactionMessage and scrollForSendState as scrollForSend. Writes made inside the box
            // drive the dialogs and effects in this function.
            ChatScreenBoxContent(
                wallpaper = wallpaper,
                listState = listState,
                rows = visibleRows,
                timestamps = chatTimes,
                model = model,
                onPhoto = onPhoto,
                messageActions = selectedIdState,
                hideMessage = confirmDeleteIdState,
                reactionMessage = editingIdState,
                canReply = canReply,
                replyTo = replyToState,
                replyText = replyPreviewState,
                replyMine = replyMineState,
                choosingEmoji = choosingEmojiState,
                voice = voice,
                partner = title,
                searching = searchingState,
                keyboard = keyboardController,
                focus = focusManager,
                liveRows = liveRows,
                scope = scope,
                conversation = content,
                historyWindow = historyWindowState,
                liveList = catalogScroll,
                historyIssue = historyIssueState,
                jumpTo = jumpToState,
                historyWindowLoading = historyWindowLoadingState,
                messageArea = bubbleScreenBoundsState,
                activeVoice = activeVoiceState,
                focusForReply = requestComposerFocusState,
                attachment = uri,
                context = context,
                attachmentUri = attachmentUriState,
                payload = body,
                maxLength = maxLength,
                scrollForSend = scrollForSendState,
                attachmentKind = attachmentKindState,
                meeting = selectedForwardState,
                voiceEnabled = voiceEnabled,
                message = messageState,
                maxTextLength = textBudget,
                composerFocus = composerFocus,
                draftPrefix = prefix,
                choosingReply = quickRepliesOpenState,
                emojiButtonBounds = screenBoundsInWindowState,
                pickerBounds = anchorBoundsInScreenState,
                stickerShopOpen = stickerShopOpenState,
            )
        }
    }
    // The space left for a reply line is the text budget minus the prefix. Example: budget 2959
    // and prefix "Hi\n" leave 2956. The picker closes only when append reports that the line was
    // added.
    if (quickRepliesOpen) {
        ChatQuickReplyPicker(
            model.signedInAccountId,
            content.optBoolean("can_send") && !model.working,
            textBudget - prefix.length,
            maxLength,
            { line -> if (append(prefix, textBudget, messageState, line)) quickRepliesOpen = false },
            { quickRepliesOpen = false },
        )
    }
    // Looked up in the rows on screen, so if the selected row leaves them the sheet disappears
    // while selectedId keeps its value.
    val actionMessage = visibleRows.firstOrNull { it.optLong("id") == selectedId && !it.optBoolean("deleted") }
    if (actionMessage != null) {
        // Null hides the reply action. Otherwise the callback stores the reply target, clears
        // editing and the selection, closes the picker, and sets the flag that the focus effect
        // above acts on.
        val onReply: (() -> Unit)? = if (canReply) {
            {
                replyTo = actionMessage.optLong("id")
                replyPreview = actionMessage.text("body")
                replyMine = actionMessage.optBoolean("mine")
                editingId = 0L
                selectedId = 0L
                choosingEmoji = false
                requestComposerFocus = true
            }
        } else {
            null
        }
        ChatMessageActions(
            model,
            actionMessage,
            onReply,
            { payload -> updateHistoryWindow(historyWindowState, payload) },
            { selectedId = 0L },
        )
    }
    // visibleRows already excludes deleted rows, so the dialog closes by itself once the row is
    // gone.
    val deleteMessage = visibleRows.firstOrNull { it.optLong("id") == confirmDeleteId }
    if (deleteMessage != null) {
        ChatDeleteMessageDialog(
            model = model, row = deleteMessage,
            onUpdated = { payload -> updateHistoryWindow(historyWindowState, payload) },
            onClose = { confirmDeleteId = 0L },
        )
    }
    if (chatWallpaperOpen) ChatWallpaperPicker(wallpaper, onWallpaper) { chatWallpaperOpen = false }
    if (searching) {
        // A chosen search result goes through showMessage, which decides between scrolling,
        // leaving history, or fetching a page.
        ChatConversationSearch(
            model,
            { id ->
                showMessage(
                    keyboardController, focusManager, visibleRows, liveRows, scope,
                    historyWindowLoadingState, searchingState, choosingEmojiState, historyIssueState,
                    jumpToState, historyWindowState, model, id,
                )
            },
            { searching = false },
        )
    }
    if (stickerShopOpen) StickerShopScreen(model) { stickerShopOpen = false }
}

/**
 * These accessors read or write a single holder, so the helpers below can change Compose state
 * through the holders without being composables.
 */
internal fun getComposerValue(state: MutableState<TextFieldValue>): TextFieldValue { return state.value }

internal fun getDraftText(state: MutableState<String>): String { return state.value }

internal fun isEmojiPanelOpen(state: MutableState<Boolean>): Boolean { return state.value }

internal fun setEmojiPanelOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun isAttachMenuOpen(state: MutableState<Boolean>): Boolean { return state.value }

internal fun setAttachMenuOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun getComposerRect(state: MutableState<Rect>): Rect { return state.value }

internal fun getInputRect(state: MutableState<Rect>): Rect { return state.value }

internal fun getDragOffset(state: MutableState<Offset>): Offset { return state.value }

private fun setDragOffset(state: MutableState<Offset>, value: Offset) { state.value = value }

private fun getLongPressedId(state: MutableLongState): Long { return state.longValue }

private fun getLongPressedStamp(state: MutableLongState): Long { return state.longValue }

internal fun getMeetingPoint(state: MutableState<ChatMeetingPoint?>): ChatMeetingPoint? { return state.value }

private fun getVoiceStatus(state: MutableState<String>): String { return state.value }

internal fun getReplyHint(state: MutableState<String>): String { return state.value }

private fun isScrolledAway(state: MutableState<Boolean>): Boolean { return state.value }

private fun setScrolledAway(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun isLoadingOlder(state: MutableState<Boolean>): Boolean { return state.value }

internal fun setLoadingOlder(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun isLoadingNewer(state: MutableState<Boolean>): Boolean { return state.value }

private fun setLoadingNewer(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun getUnreadCount(state: MutableIntState): Int { return state.intValue }

private fun isPinnedVisible(state: MutableState<Boolean>): Boolean { return state.value }

private fun setPinnedVisible(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun isTyping(state: MutableState<Boolean>): Boolean { return state.value }

private fun setTyping(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun getHistoryWindow(state: MutableState<JSONObject?>): JSONObject? { return state.value }

internal fun isHistoryLoading(state: MutableState<Boolean>): Boolean { return state.value }

private fun setHistoryLoading(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun getHistoryIssue(state: MutableState<String>): String { return state.value }

internal fun getJumpTarget(state: MutableLongState): Long { return state.longValue }

internal fun getScrollAnchor(state: MutableLongState): Long { return state.longValue }

internal fun getQuoteAnchor(state: MutableLongState): Long { return state.longValue }

internal fun getQuoteExcerpt(state: MutableState<String>): String { return state.value }

internal fun isQuoteMine(state: MutableState<Boolean>): Boolean { return state.value }

private fun setQuoteMine(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun setQuoteId(state: MutableLongState, value: Long) { state.longValue = value }

internal fun setQuoteExcerpt(state: MutableState<String>, value: String) { state.value = value }

internal fun setScrollAnchor(state: MutableLongState, value: Long) { state.longValue = value }

internal fun setQuoteAnchor(state: MutableLongState, value: Long) { state.longValue = value }

internal fun setJumpTarget(state: MutableLongState, value: Long) { state.longValue = value }

internal fun historyWindowOf(state: MutableState<JSONObject?>): JSONObject? { return state.value }

internal fun setHistoryWindow(state: MutableState<JSONObject?>, window: JSONObject?) { state.value = window }

internal fun isHistoryWindowLoading(state: MutableState<Boolean>): Boolean { return state.value }

internal fun setHistoryWindowLoading(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun setHistoryIssue(state: MutableState<String>, value: String) { state.value = value }

internal fun messageOf(state: MutableState<TextFieldValue>): TextFieldValue { return state.value }

internal fun setMessage(state: MutableState<TextFieldValue>, value: TextFieldValue) { state.value = value }

internal fun setAttachmentPath(state: MutableState<String>, value: String) { state.value = value }

/**
 * Does nothing unless quoting is allowed and the message has a positive id and is not deleted. It
 * stores the id, excerpt and ownership, clears both anchors and closes the emoji panel.
 * scrolledAway becomes true only when no voice file or recording exists, the same condition the
 * focus effect checks.
 */
internal fun quoteMessage(canQuote: Boolean, draft: ChatVoiceDraft, quoteId: MutableLongState, quoteExcerpt: MutableState<String>, quoteMine: MutableState<Boolean>, scrollAnchor: MutableLongState, quoteAnchor: MutableLongState, emojiPanelOpen: MutableState<Boolean>, scrolledAway: MutableState<Boolean>, message: JSONObject) {
    val messageId = message.optLong("id")
    if (canQuote && messageId > 0L && !message.optBoolean("deleted")) {
        setQuoteId(quoteId, messageId)
        setQuoteExcerpt(quoteExcerpt, chatQuoteExcerpt(message))
        setQuoteMine(quoteMine, message.optBoolean("mine"))
        setScrollAnchor(scrollAnchor, 0L)
        setQuoteAnchor(quoteAnchor, 0L)
        setEmojiPanelOpen(emojiPanelOpen, false)
        setScrolledAway(scrolledAway, draft.file == null && !draft.recording)
    }
}

/**
 * Leaves the history window and clears its error and jump target. The live list is then scrolled
 * to index 0 in a coroutine, because scrollToItem suspends.
 */
internal fun returnToRecent(scope: CoroutineScope, historyWindow: MutableState<JSONObject?>, historyIssue: MutableState<String>, jumpTarget: MutableLongState, liveList: LazyListState) {
    setHistoryWindow(historyWindow, null)
    setHistoryIssue(historyIssue, "")
    setJumpTarget(jumpTarget, 0L)
    scope.launch { liveList.scrollToItem(0) }
}

/**
 * Resets the quote id and sets pinnedVisible, which ChatScreen passes as scrollForSend so the next
 * new message is followed. It returns to recent messages only when a history window is open.
 */
internal fun completeStickerSend(quoteId: MutableLongState, pinnedVisible: MutableState<Boolean>, historyWindow: MutableState<JSONObject?>, scope: CoroutineScope, historyIssue: MutableState<String>, jumpTarget: MutableLongState, liveList: LazyListState) {
    setQuoteId(quoteId, 0L)
    setPinnedVisible(pinnedVisible, true)
    if (getHistoryWindow(historyWindow) != null) {
        returnToRecent(scope, historyWindow, historyIssue, jumpTarget, liveList)
    }
}

/**
 * Does nothing in live mode. Rows are indexed by id in a sorted map, so rows with the same id
 * collapse into one and the result is ordered by ascending id. The update is merged in, and the
 * rebuilt list is stored as the new window's items.
 */
internal fun updateHistoryWindow(state: MutableState<JSONObject?>, obj: JSONObject) {
    val window = getHistoryWindow(state) ?: return
    val items = sortedMapOf<Long, JSONObject>()
    window.rows().forEach { items[it.optLong("id")] = it }
    mergeConversationUpdates(items, listOf(obj))
    val next = window.copyJson()
    setHistoryWindow(state, next.put("items", JSONArray(items.values.toList())))
}

/**
 * Resolves a message id in three stages: scroll within the rows on screen, fall back from history
 * to the live rows, or fetch a page around the message. The first two stages only set the jump
 * target, and the jump effect in ChatScreen does the scrolling.
 */
internal fun showMessage(controller: SoftwareKeyboardController?, manager: FocusManager, messages: List<JSONObject>, cachedMessages: List<JSONObject>, scope: CoroutineScope, historyLoading: MutableState<Boolean>, typing: MutableState<Boolean>, emojiPanelOpen: MutableState<Boolean>, historyIssue: MutableState<String>, jumpTarget: MutableLongState, historyWindow: MutableState<JSONObject?>, model: NativeModel, messageId: Long) {
    // Invalid ids are ignored, as is any request made while a page fetch is in flight, so two
    // fetches cannot race to set the window.
    if (messageId <= 0L || isHistoryLoading(historyLoading)) {
        return
    }
    // Search, the emoji panel, the keyboard and focus are all dismissed before the jump, so they
    // do not cover the target message.
    setTyping(typing, false)
    setEmojiPanelOpen(emojiPanelOpen, false)
    controller?.hide()
    manager.clearFocus()
    setHistoryIssue(historyIssue, "")
    if (messages.any { it.optLong("id") == messageId }) {
        setJumpTarget(jumpTarget, messageId)
        return
    }
    // The message is in the live rows but not on screen, so a history window is open. Clearing it
    // switches listState, which restarts the jump effect against the live list.
    if (cachedMessages.any { it.optLong("id") == messageId }) {
        setHistoryWindow(historyWindow, null)
        setJumpTarget(jumpTarget, messageId)
        return
    }
    // Not loaded locally: fetch the page of the thread around the message.
    scope.launch {
        setHistoryLoading(historyLoading, true)
        try {
            val page = model.fetchChatThreadPage(messageId)
            // The fetched page may lack the message, for example when it was deleted; that case
            // shows an error and the current view stays as it is.
            if (page.rows().any { it.optLong("id") == messageId }) {
                setHistoryWindow(historyWindow, page)
                setJumpTarget(jumpTarget, messageId)
            } else {
                setHistoryIssue(historyIssue, "Сообщение больше недоступно.")
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // The exception's message is shown when it has one, otherwise a fixed fallback.
            setHistoryIssue(historyIssue, error.message ?: "Не удалось открыть сообщение.")
        } finally {
            // Runs on success, error and cancellation, so the loading flag is never left set.
            setHistoryLoading(historyLoading, false)
        }
    }
}

/**
 * Lays out, left to right, the reaction glyph, the edited label, the time text when it is not
 * empty, and optionally the read mark.
 */
@Composable
internal fun ChatMessageStatus(
    text: String,
    showReadMark: Boolean,
    isRead: Boolean,
    edited: Boolean = false,
    reaction: String = "",
    reactionModifier: Modifier = Modifier,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ChatReactionGlyph(reaction, reactionModifier)
        if (edited) {
            Text(
                text = "изменено",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        if (text.isNotEmpty()) {
            Text(
                text = text,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        if (showReadMark) ChatReadMark(isRead = isRead)
    }
}

// Single check mark when sent, double check mark when read.
@Composable
private fun ChatReadMark(isRead: Boolean) {
    // A read message is drawn in the primary colour and a sent one in the muted colour; the label
    // gives screen readers the same state.
    val colors = MaterialTheme.colorScheme
    val color = if (isRead) colors.primary else colors.onSurfaceVariant
    val label = if (isRead) "Прочитано" else "Отправлено"
    Canvas(
        Modifier
            .size(width = 17.dp, height = 13.dp)
            .semantics { contentDescription = label },
    ) {
        // All points are fractions of the canvas size, so the marks scale with it. Example: on a
        // 17 dp width the first short stroke runs from about 2.4 dp to 6.0 dp across.
        val w = size.width
        val h = size.height
        val stroke = 1.4.dp.toPx()
        // The read state draws two ticks. The second tick's short stroke starts at 0.47 of the
        // width rather than 0.14, and its long stroke reaches 0.92, so the pair overlaps inside
        // the same box.
        if (isRead) {
            drawLine(
                color = color,
                start = Offset(w * 0.14f, h * 0.51f),
                end = Offset(w * 0.35f, h * 0.76f),
                strokeWidth = stroke,
                cap = StrokeCap.Round,
            )
            drawLine(
                color = color,
                start = Offset(w * 0.35f, h * 0.76f),
                end = Offset(w * 0.68f, h * 0.27f),
                strokeWidth = stroke,
                cap = StrokeCap.Round,
            )
            drawLine(
                color = color,
                start = Offset(w * 0.47f, h * 0.64f),
                end = Offset(w * 0.58f, h * 0.76f),
                strokeWidth = stroke,
                cap = StrokeCap.Round,
            )
            drawLine(
                color = color,
                start = Offset(w * 0.58f, h * 0.76f),
                end = Offset(w * 0.92f, h * 0.27f),
                strokeWidth = stroke,
                cap = StrokeCap.Round,
            )
        } else {
            // The sent state draws one tick whose long stroke reaches 0.79 of the width, further
            // than the 0.68 used for the first tick of the read state.
            drawLine(
                color = color,
                start = Offset(w * 0.14f, h * 0.51f),
                end = Offset(w * 0.35f, h * 0.76f),
                strokeWidth = stroke,
                cap = StrokeCap.Round,
            )
            drawLine(
                color = color,
                start = Offset(w * 0.35f, h * 0.76f),
                end = Offset(w * 0.79f, h * 0.27f),
                strokeWidth = stroke,
                cap = StrokeCap.Round,
            )
        }
    }
}
