/*
 * Renders a JSON item's "lead" text as one lazy-list row, styled by its "section" value.
 */
package ru.syrarix.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import org.json.JSONObject

internal class LeadItem(private val content: JSONObject) {
    @Composable
    fun LazyItemScope.Item() {
        // Only the "consent" section puts the lead inside a ProfileCard; any other section value
        // gets plain muted text with a 23sp line height.
        if (content.text("section") == "consent") ProfileCard { Text(content.text("lead"), style = MaterialTheme.typography.bodyMedium) }
        else Text(content.text("lead"), color = MaterialTheme.colorScheme.onSurfaceVariant, lineHeight = 23.sp)
    }
}
