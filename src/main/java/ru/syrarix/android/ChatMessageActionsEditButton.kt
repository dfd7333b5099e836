/*
 * Draws a single Save button that submits an edited chat message through model.changeChatMessage
 * with the "edit" action, the current textState value and the given callbacks.
 */
package ru.syrarix.android

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import org.json.JSONObject

internal class ChatMessageActionsEditButton(
    private val model: NativeModel,
    private val id: Long,
    private val textState: MutableState<String>,
    private val onUpdated: (JSONObject) -> Unit,
    private val onClose: () -> Unit,
    private val canEdit: Boolean,
    private val body: String,
) {
    @Composable
    operator fun invoke() {
        // Enabled only when editing is allowed, the text is not blank, its trimmed form differs
        // from body and the model is idle; e.g. body "hi" with text " hi " stays disabled.
        TextButton(
            onClick = {
                model.changeChatMessage(
                    id,
                    "edit",
                    textState.value,
                    onUpdated,
                    onClose,
                )
            },
            enabled =
                canEdit &&
                    textState.value.isNotBlank() &&
                    textState.value.trim() != body &&
                    !model.working,
        ) {
            Text(text = stringResource(R.string.save), maxLines = 1)
        }
    }
}
