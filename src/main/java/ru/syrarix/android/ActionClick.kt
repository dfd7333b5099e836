/*
 * Decides what happens when a server-described action is clicked. A booking reload clears start_at
 * and then resends the action. Any other action goes to the model only if it is one of three
 * exempt names or passes workspace validation, which uses the form state this object was built
 * with.
 */
package ru.syrarix.android

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.lazy.LazyListState

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

/**
 * Implements () -> Unit, so an instance can be passed wherever a plain click lambda is expected.
 */
internal class ActionClick(private val section: String, private val name: String, private val model: NativeModel, private val action: JSONObject, private val composer: Boolean, private val scope: CoroutineScope, private val fields: List<JSONObject>, private val selected: List<JSONObject>, private val titleFields: Set<String>, private val addressFields: Set<String>, private val stage: MutableIntState, private val formError: MutableState<String>, private val invalidField: MutableState<String>, private val listState: LazyListState) : () -> Unit {
    override fun invoke() {
        // Reloading a booking drops the chosen start time before resending
        if (section == "booking" && name == "reload") {
            // start_at is cleared before model.action runs, so the resent action no longer carries
            // the old time.
            model.edit("start_at", "")
            model.action(action)
        } else if (
            name in setOf("open", "account.phone.email", "address.save")
            || isWorkspaceValid(
                composer,
                model,
                scope,
                fields,
                selected,
                titleFields,
                addressFields,
                stage,
                formError,
                invalidField,
                listState,
            )
        ) {
            // Because of the short-circuit, isWorkspaceValid never runs for the three listed
            // names. Every other action is dropped without notice when validation returns false.
            model.action(action)
        }
    }
}
