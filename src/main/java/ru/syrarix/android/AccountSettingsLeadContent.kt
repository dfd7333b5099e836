/*
 * Shows the content's "lead" text as a settings explanation inside a column; it keeps no state
 * beyond the given JSON.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

internal class AccountSettingsLeadContent(
    private val content: JSONObject,
) {
    @Composable
    fun ColumnScope.invoke() {
        SettingsExplanation(text(content, "lead"))
    }
}
