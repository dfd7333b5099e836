/*
 * Renders one case entry as a clickable settings item that expands and collapses through shared
 * state. When open, it shows the source and a derived subject. It also shows any decision under a
 * heading chosen by the support and reopened flags, plus status notes. Last comes one tonal button
 * for each action, which hands the action object to the model.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

internal class CaseEntryContent(
    private val entry: JSONObject,
    private val summary: String,
    private val open: Boolean,
    private val expanded: MutableState<String?>,
    private val caseKey: String,
    private val isSupport: Boolean,
    private val isReport: Boolean,
    private val model: NativeModel,
    private val enabled: Boolean,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // A click stores caseKey in the shared state, or clears the state when the entry is
        // already open. The state holds a single key, so opening this entry replaces whatever key
        // was stored before.
        SettingsItem(
            title = text(entry, "title"),
            summary = summary,
            detail = if (open) "Свернуть" else null,
            onClick = { expanded.value = if (open) null else caseKey },
        )
        if (open) {
            SettingsDivider()
            text(entry, "source").takeIf(String::isNotBlank)?.let { SettingsExplanation(it) }
            // The subject falls back to the body after its first line, but only for entries
            // without case_key. For example, the body "Title\nText" gives "Text", and a body with
            // no newline gives an empty subject.
            val subject = text(entry, "subject").ifBlank {
                if (!entry.has("case_key")) text(entry, "body").substringAfter('\n', "") else ""
            }
                .let { value -> if (isSupport) value.substringAfter("\n\n", value) else value }
            // For support entries the subject keeps only what follows the first blank line, so
            // "Hi\n\nQuestion" becomes "Question". Report entries never show the subject.
            if (!isReport && subject.isNotBlank()) SettingsExplanation(subject)
            text(entry, "decision").takeIf(String::isNotBlank)?.let {
                Text(
                    if (isSupport) "Ответ поддержки" else if (entry.optBoolean("reopened")) "Предыдущее решение" else "Решение",
                    Modifier.padding(start = 15.dp, top = 7.dp),
                    style = MaterialTheme.typography.titleSmall,
                )
                SettingsExplanation(it)
            }
            if (text(entry, "related_kind") == "report" && text(entry, "state") == "accepted") {
                SettingsExplanation("Жалоба возвращена на повторное рассмотрение.")
            }
            if (entry.optBoolean("has_photo")) SettingsExplanation("К обжалованию приложено фото.")
            rows(entry, "actions").forEach { action ->
                FilledTonalButton(
                    { model.action(action) },
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 14.dp, vertical = 7.dp),
                    enabled = enabled,
                ) { Text(text(action, "label")) }
            }
        }
    }
}
