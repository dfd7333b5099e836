/*
 * Applies a field choice to the model. Multi fields toggle the id in the list without closing the
 * picker, and other fields set the id with the reload flag and close it; key must be non-null.
 */
package ru.syrarix.android

import androidx.compose.runtime.MutableState
import org.json.JSONArray

internal class NativeFieldChooseAction(private val type: String?, private val model: NativeModel, private val key: String?, private val active: Boolean, private val ids: List<String>, private val id: String?, private val reload: Boolean, private val opened: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { if (type == "multi") { model.edit(key!!, JSONArray(if (active) ids - id else ids + id)); return }; model.edit(key!!, id!!, reload); opened.value = false }
}
