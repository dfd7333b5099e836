/*
 * Shows one listing, held as JSON, as an item in a lazy list: a status line, then an edit button
 * or a notice, then a promote button or a notice. The status string decides the edit row, and
 * status plus the expired flag decide the promote row. Each button passes a Destination carrying
 * the listing id to the shared model, which does the navigation.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

private class AdDetailItem(
    private val ad: JSONObject,
    private val model: NativeModel,
) {
    /**
     * As an extension on LazyItemScope, this can only be called from inside a lazy list item.
     */
    @Composable
    fun LazyItemScope.Content() {
        Column(Modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                listingStatus(text(ad, "status"), ad.optBoolean("expired")),
                fontWeight = FontWeight.SemiBold,
            )
            // Only listings in these states can be opened in the composer
            if (setOf("active", "pending", "rejected", "draft").contains(text(ad, "status"))) {
                // The id is read only when the button is tapped, not while the item is drawn.
                OutlinedButton(
                    onClick = { model.navigate(Destination("workspace", "composer", ad.getLong("id"))) },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Редактировать в web") }
            } else {
                // Shown for any other status, including an empty or missing one.
                Text(
                    "Редактирование архивного объявления ещё не подключено в приложении.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 13.sp,
                )
            }
            // Promotion is offered only for active, non-expired listings
            if (text(ad, "status") == "active" && !ad.optBoolean("expired")) {
                // A listing with status "active" and expired set to true gets the notice below
                // instead.
                Button(
                    onClick = { model.navigate(Destination("workspace", "promote-packages", ad.getLong("id"))) },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Продвижение в web") }
            } else {
                Text(
                    "Продвижение доступно после публикации объявления.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 13.sp,
                )
            }
        }
    }
}
