/*
 * Renders one row of a lazy chat list: a day chip when needed, then the bubble for items[index].
 * The message and its timestamp are read at the same index. Bubble callbacks write this message's
 * "id" into shared long states for the actions menu, hide, reaction bar, reply target and jump
 * target, so each state holds at most one selected id across all rows. Writing 0L clears a
 * selection.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * items and timestamps must line up by index; an index past the end of either list throws
 * IndexOutOfBoundsException.
 */
@Composable
internal fun LazyItemScope.ChatMessageItemContent(
    index: Int,
    items: List<JSONObject>,
    timestamps: List<ChatTimestamp?>,
    maxBubbleWidth: Dp,
    wallpaper: ChatWallpaper,
    model: NativeModel,
    onPhoto: (PhotoSelection) -> Unit,
    messageActions: androidx.compose.runtime.MutableLongState,
    hideMessage: androidx.compose.runtime.MutableLongState,
    reactionMessage: androidx.compose.runtime.MutableLongState,
    canReply: Boolean,
    replyTo: androidx.compose.runtime.MutableLongState,
    replyText: androidx.compose.runtime.MutableState<String>,
    replyMine: androidx.compose.runtime.MutableState<Boolean>,
    choosingEmoji: androidx.compose.runtime.MutableState<Boolean>,
    voice: ChatVoiceDraft,
    partner: String?,
    searching: androidx.compose.runtime.MutableState<Boolean>,
    keyboard: androidx.compose.ui.platform.SoftwareKeyboardController?,
    focus: androidx.compose.ui.focus.FocusManager,
    rows: List<JSONObject>,
    liveRows: List<JSONObject>,
    scope: kotlinx.coroutines.CoroutineScope,
    activeVoice: androidx.compose.runtime.MutableState<String?>,
    messageArea: androidx.compose.runtime.MutableState<IntRect>,
    focusForReply: androidx.compose.runtime.MutableState<Boolean>,
    jumpTo: androidx.compose.runtime.MutableLongState,
    historyWindowLoading: androidx.compose.runtime.MutableState<Boolean>,
    historyIssue: androidx.compose.runtime.MutableState<String>,
    historyWindow: androidx.compose.runtime.MutableState<JSONObject?>
) {
    val message = items[index]
                // A null timestamp shows no day chip, and the bubble gets an empty time string.
                val timestamp = timestamps[index]
                // The chip check compares against the next index. If rows 3 and 4 share a day, row
                // 3 gets no chip; if row 5's day differs, row 4 gets one. getOrNull keeps the last
                // row from throwing, and there the day is compared against null.
                Column {
                        // Date chip where the day differs from the next row's day
                        if (timestamp != null && timestamp.day != timestamps.getOrNull(index + 1)?.day) Box(Modifier.fillMaxWidth().padding(vertical = 7.dp), Alignment.Center) { Surface(shape = RoundedCornerShape(50), color = MaterialTheme.colorScheme.surface) { TimestampChip(timestamp) } }
                        // The reaction bar shows only when reactionMessage equals this row's id,
                        // and the row is marked as the jump target only when jumpTo matches it.
                        // The trailing lambda resets historyWindow to null.
                        ChatMessageBubble(message, timestamp?.time ?: "", maxBubbleWidth, wallpaper, model, onPhoto, activeVoice.value, { activeVoice.value = it }, { messageActions.longValue = message.optLong("id") }, { hideMessage.longValue = message.optLong("id") }, reactionMessage.longValue == message.optLong("id"), { reactionMessage.longValue = message.optLong("id") }, { reactionMessage.longValue = 0L }, messageArea.value, if (canReply) { {
                            // Replying also closes the emoji picker, actions menu and reaction
                            // bar. partner must be non-null here or !! throws. A jump to a quote goes
                            // through showMessage, which loads the target's window when needed.
                            replyTo.longValue = message.optLong("id"); replyText.value = chatQuoteExcerpt(message); replyMine.value = message.optBoolean("mine"); choosingEmoji.value = false; focusForReply.value = true; messageActions.longValue = 0L; reactionMessage.longValue = 0L } } else null, jumpTo.longValue == message.optLong("id"), partner!!, ChatShowMessageAction(keyboard, focus, rows, liveRows, scope, historyWindowLoading, searching, choosingEmoji, historyIssue, jumpTo, historyWindow, model)) { historyWindow.value = null }
                }
}
