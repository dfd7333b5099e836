/*
 * Composable body of a profile card. For the delete_confirm section it first shows an email
 * confirmation heading and a six-digit code hint. It then renders one NativeField for each
 * selected field descriptor, and other sections show only the fields.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import org.json.JSONObject

internal class WorkspaceProfileCardContent(
    private val section: String,
    private val selected: List<JSONObject>,
    private val model: NativeModel,
    private val invalidField: MutableState<String>,
    private val formError: MutableState<String>
) {
    /**
     * Declared as an extension on ColumnScope, so callers must bring an instance into scope with
     * with(...) inside a column, as WorkspaceProfileCardItem does.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        if (section == "delete_confirm") {
            Text(
                "Подтверждение по почте",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold
            )
            ProfileCaption("Введите шесть цифр из письма Кдвито.")
        }
        // Only the field that failed validation shows the form error
        for (field in selected) {
            NativeField(field, model, if (text(field, "key") == invalidField.value) formError.value else "")
        }
    }
}
