/*
 * Draws one workspace list entry, looked up in items by index, as an outlined rounded card. The
 * card holds an optional note and a list of platform status rows. The note line, with an info
 * icon, appears only when the note text is non-empty. Each object in the entry's platform_statuses
 * rows becomes a DetailRow with a sync icon, its label, a combined description and its status.
 */
package ru.syrarix.android

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

internal class WorkspacePlatformItem(
    private val items: List<JSONObject>,
    private val model: NativeModel,
) {
    @Composable
    operator fun invoke(
        lazyItemScope: LazyItemScope,
        index: Int,
    ) {
        Surface(
            shape = RoundedCornerShape(16.dp),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
        ) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                items[index].text("note").let { note ->
                    if (note.isNotEmpty())
                        Row(verticalAlignment = Alignment.Top) {
                            // The icon has no content description and sits 2 dp lower than the top
                            // of the row.
                            Icon(Icons.Outlined.Info, null, Modifier.padding(top = 2.dp).size(16.dp))
                            Text(
                                note,
                                Modifier.padding(start = 8.dp),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                }
                // An entry with no platform_statuses rows shows only the note, if there is one.
                items[index].rows("platform_statuses").forEach {
                    // Joins label and summary with a newline and drops empty parts. For example,
                    // label "X" with an empty summary gives just "X", and when both are empty the
                    // description is empty.
                    val description = listOf(it.text("label"), it.text("summary"))
                        .filter(String::isNotEmpty)
                        .joinToString("\n")
                    DetailRow(
                        Icons.Outlined.Sync,
                        it.text("label"),
                        description,
                        it.text("status"),
                    )
                }
            }
        }
    }
}
