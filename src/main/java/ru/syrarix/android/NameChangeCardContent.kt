/*
 * Fills a card with the name field, a caption about email confirmation, and a button that sends
 * the "name.begin" action.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.FilledTonalButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.json.JSONObject

@Composable
internal fun ColumnScope.NameChangeCardContent(
    field: JSONObject,
    model: NativeModel,
    actions: Map<String, JSONObject>,
    enabled: Boolean,
) {
    NativeField(field, model)
    ProfileCaption("Изменение имени подтверждается кодом из письма.")
    // The button appears only if that action exists. It is enabled only while enabled is true and
    // the form's "name" text is not blank.
    actions["name.begin"]?.let { action ->
        FilledTonalButton(
            onClick = remember(model, action) { { model.action(action) } },
            enabled = enabled && text(model.form, "name").isNotBlank(),
        ) {
            ActionButtonLabel(action)
        }
    }
}
