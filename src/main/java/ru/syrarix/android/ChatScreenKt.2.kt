package ru.syrarix.android

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.TextFieldValue
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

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

internal fun quoteMessage(canQuote: Boolean, draft: ChatVoiceDraft, quoteId: MutableLongState, quoteExcerpt: MutableState<String>, quoteMine: MutableState<Boolean>, scrollAnchor: MutableLongState, quoteAnchor: MutableLongState, emojiPanelOpen: MutableState<Boolean>, scrolledAway: MutableState<Boolean>, message: JSONObject) {
    val messageId = message.optLong("id")
    // Deleted messages and messages without a positive id cannot be quoted.
    if (canQuote && messageId > 0L && !message.optBoolean("deleted")) {
        setQuoteId(quoteId, messageId)
        setQuoteExcerpt(quoteExcerpt, chatQuoteExcerpt(message))
        setQuoteMine(quoteMine, message.optBoolean("mine"))
        // Both anchors are reset so a new quote does not reuse an earlier scroll position.
        setScrollAnchor(scrollAnchor, 0L)
        setQuoteAnchor(quoteAnchor, 0L)
        setEmojiPanelOpen(emojiPanelOpen, false)
        // Marked as scrolled away only when there is no voice draft file and no recording in
        // progress.
        setScrolledAway(scrolledAway, draft.file == null && !draft.recording)
    }
}

internal fun returnToRecent(scope: CoroutineScope, historyWindow: MutableState<JSONObject?>, historyIssue: MutableState<String>, jumpTarget: MutableLongState, liveList: LazyListState) {
    setHistoryWindow(historyWindow, null)
    setHistoryIssue(historyIssue, "")
    setJumpTarget(jumpTarget, 0L)
    // scrollToItem is a suspend function, so it has to run in the scope. The state resets above
    // take effect at once.
    scope.launch { liveList.scrollToItem(0) }
}

internal fun completeStickerSend(quoteId: MutableLongState, pinnedVisible: MutableState<Boolean>, historyWindow: MutableState<JSONObject?>, scope: CoroutineScope, historyIssue: MutableState<String>, jumpTarget: MutableLongState, liveList: LazyListState) {
    setQuoteId(quoteId, 0L)
    setPinnedVisible(pinnedVisible, true)
    // Returns to the recent list only when a history page is open, which avoids an extra scroll to
    // the top.
    if (getHistoryWindow(historyWindow) != null) {
        returnToRecent(scope, historyWindow, historyIssue, jumpTarget, liveList)
    }
}

internal fun updateHistoryWindow(state: MutableState<JSONObject?>, obj: JSONObject) {
    // Does nothing when no history window is shown.
    val window = getHistoryWindow(state) ?: return
    // Keying by id collapses duplicate ids and keeps rows in ascending id order. An update with an
    // existing id replaces that row, and rows without an id all share key 0.
    val items = sortedMapOf<Long, JSONObject>()
    window.rows().forEach { items[it.optLong("id")] = it }
    mergeConversationUpdates(items, listOf(obj))
    // Edits a copy so the stored window object is never changed in place, and the state receives a
    // new reference.
    val next = window.copyJson()
    setHistoryWindow(state, next.put("items", JSONArray(items.values.toList())))
}

internal fun showMessage(controller: SoftwareKeyboardController?, manager: FocusManager, messages: List<JSONObject>, cachedMessages: List<JSONObject>, scope: CoroutineScope, historyLoading: MutableState<Boolean>, typing: MutableState<Boolean>, emojiPanelOpen: MutableState<Boolean>, historyIssue: MutableState<String>, jumpTarget: MutableLongState, historyWindow: MutableState<JSONObject?>, model: NativeModel, messageId: Long) {
    // Ids of zero or below never match a message. While a fetch is running, further requests are
    // dropped.
    if (messageId <= 0L || isHistoryLoading(historyLoading)) {
        return
    }
    setTyping(typing, false)
    setEmojiPanelOpen(emojiPanelOpen, false)
    controller?.hide()
    manager.clearFocus()
    setHistoryIssue(historyIssue, "")
    if (messages.any { it.optLong("id") == messageId }) {
        setJumpTarget(jumpTarget, messageId)
        return
    }
    // The message is in the cache but not the live list. Clearing the window makes the jump target
    // the cached conversation instead of a stale history page.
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
            // The page may come back without the requested message. Then the user is told it is no
            // longer available, and the window and target stay unchanged.
            if (page.rows().any { it.optLong("id") == messageId }) {
                setHistoryWindow(historyWindow, page)
                setJumpTarget(jumpTarget, messageId)
            } else {
                setHistoryIssue(historyIssue, "Сообщение больше недоступно.")
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            setHistoryIssue(historyIssue, error.message ?: "Не удалось открыть сообщение.")
        } finally {
            // Runs on success, failure and cancellation alike, so the loading flag never stays
            // set.
            setHistoryLoading(historyLoading, false)
        }
    }
}
