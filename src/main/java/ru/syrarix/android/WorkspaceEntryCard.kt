/*
 * Draws one workspace entry as a padded column with an optional photo, a bold title, an optional
 * body and one outlined button per action. Each button sends its action JSON to the model.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.json.JSONObject

@Composable
internal fun WorkspaceEntryCard(entry: JSONObject, model: NativeModel) {
    Column(
        Modifier.fillMaxWidth().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The photo and body are skipped when their text is blank, so empty fields take no space.
        if (entry.text("photo").isNotBlank()) {
            ListingImage(
                entry.text("photo"),
                Modifier.fillMaxWidth().height(160.dp),
            )
        }
        Text(entry.text("title"), fontWeight = FontWeight.Bold, fontSize = 18.sp)
        if (entry.text("body").isNotBlank()) {
            Text(entry.text("body"))
        }
        // Each click lambda is remembered per model and action, so its button gets the same
        // callback across recompositions. All buttons are disabled while the model is working or
        // loading.
        entry.rows("actions").forEach { action ->
            val onClick = remember(model, action) { { model.action(action) } }
            OutlinedButton(
                onClick = onClick,
                enabled = !model.working && !model.loading,
            ) { ActionLabel(action) }
        }
    }
}
