/*
 * Shows the preview for a recorded voice draft and, once ChatVoicePreview reports it sent, runs
 * the post-send steps in completeStickerSend. The state holders are passed as objects rather than
 * as their current values, so completeStickerSend can read and change the quote id, the
 * pinned-visibility flag, the history window, the issue text and the jump target. It can also
 * scroll the live list within the given scope.
 */
package ru.syrarix.android

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class ChatVoicePreviewContent(
    private val voice: ChatVoiceDraft,
    private val model: NativeModel,
    private val replyTo: MutableLongState,
    private val scope: CoroutineScope,
    private val liveList: LazyListState,
    private val scrollForSend: MutableState<Boolean>,
    private val historyWindow: MutableState<JSONObject?>,
    private val historyIssue: MutableState<String>,
    private val jumpTo: MutableLongState,
) : @Composable (() -> Unit) {
    @Composable
    override fun invoke() {
        ChatVoicePreview(
            draft = voice,
            model = model,
            chatId = replyTo.longValue,
            onSent = {
                completeStickerSend(
                    quoteId = replyTo,
                    pinnedVisible = scrollForSend,
                    historyWindow = historyWindow,
                    scope = scope,
                    historyIssue = historyIssue,
                    jumpTarget = jumpTo,
                    liveList = liveList,
                )
            },
        )
    }
}
