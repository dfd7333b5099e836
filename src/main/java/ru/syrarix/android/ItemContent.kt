/*
 * Renders one notice from a lazy list as a card and connects its tap, long-press and menu
 * callbacks to shared Compose state. For each index it reads the notice and its id, then remembers
 * three small action objects that share the selection set, the selection-mode and
 * delete-confirmation flags and the details holder.
 */
package ru.syrarix.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.json.JSONObject

private class ItemContent(
    private val items: List<Any?>,
    private val managed: Boolean,
    private val idle: Boolean,
    private val showSelection: Boolean,
    private val selection: MutableState<Set<Long>>,
    private val details: MutableState<JSONObject?>,
    private val model: NativeModel,
    private val selecting: MutableState<Boolean>,
    private val deleting: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The item at this index must be a non-null JSONObject with a numeric id; a null item
        // fails at the !! and a missing id makes getLong throw.
        val item = items[index] as JSONObject?
        val id = item!!.getLong("id")
        val selectedIds = selection.value.contains(id)
        // The keys cover every captured value, so toggling selection mode or replacing the item
        // yields a fresh action instead of one holding stale values.
        val selectItem = remember(showSelection, selection, id, details, item, model) {
            NotificationSelectAction(showSelection, id, item, model, selection, details)
        }

        val longPress = remember(selecting, selection, id) {
            NotificationLongPressAction(id, selecting, selection)
        }

        val requestDelete = remember(deleting, id, model) {
            NotificationDeleteAction(id, model, deleting)
        }

        NotificationCard(
            item,
            managed,
            idle,
            showSelection,
            selectedIds,
            selectItem,
            longPress,
            requestDelete,
        )
    }
}

/** A tap on a notice: toggles it in selection mode, otherwise opens its detail sheet. */
internal class NotificationSelectAction(
    private val showSelection: Boolean,
    private val id: Long,
    private val item: JSONObject,
    private val model: NativeModel,
    private val selection: MutableState<Set<Long>>,
    private val details: MutableState<JSONObject?>,
) : () -> Unit {
    override fun invoke() {
        if (showSelection) {
            // The set is replaced as a whole, so the assignment itself notifies readers; for
            // example, {3, 5} with id 5 becomes {3}, and {3} with id 5 becomes {3, 5}.
            selection.value = if (id in selection.value) selection.value - id else selection.value + id
        } else if (!model.working) {
            details.value = item
        }
    }
}

/** A long press on a notice: turns on selection mode with this notice selected. */
internal class NotificationLongPressAction(
    private val id: Long,
    private val selecting: MutableState<Boolean>,
    private val selection: MutableState<Set<Long>>,
) : () -> Unit {
    override fun invoke() {
        selecting.value = true
        selection.value = selection.value + id
    }
}

/** A card menu choice: delete only raises the confirmation, other actions run for this notice. */
internal class NotificationDeleteAction(
    private val id: Long,
    private val model: NativeModel,
    private val deleting: MutableState<Boolean>,
) : (NotificationAction) -> Unit {
    override fun invoke(action: NotificationAction) {
        // Every action except Delete is sent for this card's id alone, with an empty completion
        // callback.
        if (action == NotificationAction.Delete) deleting.value = true
        else model.changeNotifications(action, setOf(id)) {}
    }
}
