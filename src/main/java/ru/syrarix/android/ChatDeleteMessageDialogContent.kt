/*
 * Renders the delete choices for one chat message as a right-aligned column of text buttons, each
 * shown only when its permission flag is set. Both buttons call model.changeChatMessage with the
 * same id and callbacks, differing only in the action string, and both are disabled while
 * model.working is true.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import org.json.JSONObject

internal class ChatDeleteMessageDialogContent(
    private val canHide: Boolean,
    private val model: NativeModel,
    private val id: Long,
    private val onUpdated: (JSONObject) -> Unit,
    private val onClose: () -> Unit,
    private val canDeleteForAll: Boolean,
) {
    @Composable
    operator fun invoke() {
        Column(
            horizontalAlignment = Alignment.End,
        ) {
            // When both canHide and canDeleteForAll are false, the column is empty and no action
            // is offered.
            if (canHide) {
                TextButton(
                    onClick = { model.changeChatMessage(id, "hide", onUpdated = onUpdated, onClose = onClose) },
                    enabled = !model.working,
                ) { Text(stringResource(R.string.chat_delete_for_me)) }
            }
            if (canDeleteForAll) {
                TextButton(
                    onClick = { model.changeChatMessage(id, "delete", onUpdated = onUpdated, onClose = onClose) },
                    enabled = !model.working,
                ) { Text(stringResource(R.string.chat_delete_for_everyone)) }
            }
        }
    }
}
