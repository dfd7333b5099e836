/*
 * Click handler object that, when invoked, stores its JSON entry into the caller's selected state.
 */
package ru.syrarix.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class SelectEntryAction(
    private val entry: JSONObject,
    private val selected: MutableState<JSONObject?>,
) : () -> Unit {
    override fun invoke() {
        selected.value = entry
    }
}
