/*
 * Renders a centered text button at the top of a lazy chat list that asks for earlier messages. A
 * click either pages the live chat back through the model or extends the open history window,
 * depending on whether historyWindow holds a value. While the model's history load or the window
 * load is running, the button is disabled and shows the loading label, so a second request cannot
 * start mid-load.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class ChatLoadPreviousButton(
    private val model: NativeModel,
    private val scope: CoroutineScope,
    private val historyWindow: MutableState<JSONObject?>,
    private val historyWindowLoading: MutableState<Boolean>,
    private val historyIssue: MutableState<String>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        Box(Modifier.fillMaxWidth(), Alignment.Center) {
            TextButton(
                onClick = { loadOlderOrPrevious(model, historyWindow, scope, historyWindowLoading, historyIssue) },
                enabled = !model.historyLoading && !historyWindowLoading.value,
            ) {
                Text(if (model.historyLoading || historyWindowLoading.value) "Загружаем…" else "Предыдущие сообщения")
            }
        }
    }

    // Without an open history window the live chat pages back; otherwise the window itself is extended.
    private fun loadOlderOrPrevious(
        model: NativeModel,
        historyWindow: MutableState<JSONObject?>,
        scope: CoroutineScope,
        historyWindowLoading: MutableState<Boolean>,
        historyIssue: MutableState<String>,
    ) {
        if (historyWindow.value == null) {
            model.loadOlderMessages()
        } else {
            loadPreviousInWindow(scope, historyWindowLoading, historyWindow, model, historyIssue)
        }
    }
}
