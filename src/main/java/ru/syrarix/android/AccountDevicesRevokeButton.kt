/*
 * Shows a revoke button only when the server supplied a revoke action. Pressing it writes the
 * device id into the model's form under "device", runs the revoke action and then clears the
 * selected device.
 */
package ru.syrarix.android

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject

@Composable
internal fun DevicesRevokeButton(
    revoke: JSONObject?,
    enabled: Boolean,
    password: JSONObject?,
    model: NativeModel,
    id: String,
    selected: MutableState<String?>
) {
    if (revoke != null) {
        TextButton(
            {
                model.edit("device", id)
                model.action(revoke, true)
                selected.value = null
            },
            // When the form asks for the password, revoking needs it filled in
            enabled = enabled && (password == null || text(model.form, "current_password").isNotEmpty())
        ) { Text("Отозвать вход") }
    }
}
