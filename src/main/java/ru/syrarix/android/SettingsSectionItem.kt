/*
 * Renders one account-security settings section from a JSON payload inside a lazy list item.
 * Content picks a group title from the section key and shows the description. It then shows either
 * an email one-time-code verification block or the section's fields followed by its action
 * buttons. Every control follows the enabled flag, and each button click passes its action row to
 * model.action.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import org.json.JSONObject

private class SettingsSectionItem(
    private val section: String,
    private val actions: Map<String, JSONObject>,
    private val content: JSONObject,
    private val model: NativeModel,
    private val enabled: Boolean
) {
    @Composable
    fun Content(scope: LazyItemScope) {
        // Only "security-password" gets the first title; any other section key, including an
        // unknown one, gets the recovery title.
        val title = if (section == "security-password") "Как это работает" else "Восстановление доступа"
        SettingsGroup(title) {
            SettingsExplanation(text(content, "description"))
        }
        Spacer(Modifier.height(14.dp))
        // Only the presence of this key matters, not its value; when present, the email block
        // replaces the fields and buttons entirely.
        if (actions.containsKey("account.security.email")) {
            SettingsGroup("Подтверждение личности") {
                SettingsExplanation("Для изменения настроек введите одноразовый код с почты аккаунта.")
                SecurityEmailVerification(model = model, settings = content, actions = actions, enabled = enabled)
            }
        } else {
            val fields = rows(content, "fields")
            // When rows yields no fields, the whole group, including its trailing spacer, is
            // skipped.
            if (fields.isNotEmpty()) {
                SettingsGroup(if (section == "security-password") "Пароль" else "Подтвердите действие") {
                    fields.forEach { SecurityField(model, it, enabled) }
                    Spacer(Modifier.height(12.dp))
                }
            }
            // The first action is the primary button, the rest are outlined.
            rows(content, "actions").forEachIndexed { index, action ->
                Spacer(Modifier.height(10.dp))
                val modifier = Modifier.fillMaxWidth()
                // Keying remember on model and action keeps the same click lambda across
                // recompositions until either one changes.
                val click = remember(model, action) { { model.action(action) } }
                if (index == 0) {
                    Button(onClick = click, modifier = modifier, enabled = enabled) { Text(text(action, "label")) }
                } else {
                    OutlinedButton(onClick = click, modifier = modifier, enabled = enabled) { Text(text(action, "label")) }
                }
            }
        }
    }
}
