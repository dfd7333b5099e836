/*
 * Builds one profile card per list entry and picks its body from the item and section. It shows a
 * centered spinner while the item is flagged loading, a name, account ID and plan badge for the
 * profile section, and a summary followed by label and value rows for any other section. Only the
 * item's JSON fields and section decide the output.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * Renders items[index] as a profile card whose content depends on section.
 */
internal class WorkspaceProfileItem(
    private val items: List<JSONObject>,
    private val section: String,
    private val model: NativeModel,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        // An index outside items throws, so the list count must come from this same items list.
        val item = items[index]
        ProfileCard {
            // A loading item shows only a spinner, whatever the section.
            if (item.optBoolean("loading")) {
                // The Box spans the card width so the spinner sits centered horizontally.
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            } else if (section == "profile") {
                // Long names wrap to two lines and then end in an ellipsis.
                Text(
                    item.text("name"),
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = true,
                )
                // Small fixed gaps of 5dp and 6dp separate the name, the ID line and the badge.
                Spacer(Modifier.height(5.dp))
                // The ID prefix is always added, so a blank account value yields just "ID ".
                Text(
                    "ID ${item.text("account")}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = true,
                )
                Spacer(Modifier.height(6.dp))
                // A blank plan falls back to the "Acme ID" label.
                StatusBadge(item.text("plan").ifBlank { "Acme ID" }, true)
            } else {
                // A blank summary falls back to fixed text.
                Text(
                    item.text("summary").ifBlank { "Данные формируются из зарегистрированного профиля Acme ID." },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = true,
                )
                // The larger 14dp gap sets the summary apart from the rows below it.
                Spacer(Modifier.height(14.dp))
                // Rows are shown in array order. An empty or missing array shows no rows.
                item.rows("rows").forEach { row ->
                    ListingCharacteristicRow(row.text("label"), row.text("value"))
                }
            }
        }
    }
}
