/*
 * Bundles the keyboard controller, focus manager, both row lists, a coroutine scope and several
 * pieces of chat UI state into a callback that takes a message id and hands everything to
 * showMessage. The state holders are read when the callback runs, so later changes made through
 * them are seen, while the two row lists are the references given at construction.
 */
package ru.syrarix.android

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class ChatShowMessageAction(
    private val keyboard: SoftwareKeyboardController?,
    private val focus: FocusManager,
    private val rows: List<JSONObject>,
    private val liveRows: List<JSONObject>,
    private val scope: CoroutineScope,
    private val historyWindowLoading: MutableState<Boolean>,
    private val searching: MutableState<Boolean>,
    private val choosingEmoji: MutableState<Boolean>,
    private val historyIssue: MutableState<String>,
    private val jumpTo: MutableLongState,
    private val historyWindow: MutableState<JSONObject?>,
    private val model: NativeModel,
) : (Long) -> Unit {
    override fun invoke(messageId: Long) {
        showMessage(
            keyboard,
            focus,
            rows,
            liveRows,
            scope,
            historyWindowLoading,
            searching,
            choosingEmoji,
            historyIssue,
            jumpTo,
            historyWindow,
            model,
            messageId,
        )
    }
}
