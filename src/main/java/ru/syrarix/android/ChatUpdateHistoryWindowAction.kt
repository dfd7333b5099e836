/*
 * Turns updateHistoryWindow into a one-argument callback bound to a single history-window state,
 * so callers pass only the new JSONObject.
 */
package ru.syrarix.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class ChatUpdateHistoryWindowAction(
    private val historyWindow: MutableState<JSONObject?>,
) : (JSONObject) -> Unit {
    override fun invoke(value: JSONObject) {
        updateHistoryWindow(historyWindow, value)
    }
}
