/*
 * Builds the publication settings item. When there is a field and a save action, it shows the
 * renewal switch group, a spacer and a save button; otherwise it shows only the lead text.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
internal fun LazyItemScope.AccountSettingsPublicationItem(
    content: JSONObject,
    actions: Map<String, JSONObject?>,
    model: NativeModel,
    enabled: Boolean,
) {
    val field = rows(content, "fields").firstOrNull()
    val save = actions["account.publication.save"]
    // Without a first field or the save action there is nothing to edit, so only the lead text
    // appears.
    if (field == null || save == null) {
        SettingsGroup {
            AccountSettingsLeadContent(content).run { invoke() }
        }
        return
    }
    val key = text(field, "key")
    val checked = model.form.optBoolean(key)
    val days = content.optInt("renew_days")
    // Only 7, 14, 30 or 60 days get a numbered phrase; for example, 45, or a missing value read as
    // 0, gives the generic new-term wording.
    val extension = if (days in listOf(7, 14, 30, 60)) "ещё на $days дней" else "на новый срок"
    SettingsGroup {
        AccountSettingsRenewContent(checked, model, key, enabled, content, extension).run { invoke() }
    }
    Spacer(Modifier.height(12.dp))
    // Save stays disabled while the form value equals the field's stored value, so switching the
    // toggle back turns Save off again.
    val unchanged = checked == field.optBoolean("value")
    Button(
        { model.action(save) },
        Modifier.fillMaxWidth(),
        enabled = enabled && !unchanged,
    ) { Text("Сохранить") }
}
