/*
 * Draws the header row of the store's listings for a lazy grid. It shows a semi-bold title on the
 * left and, when the content JSON has a "total" key, a badge with that number on the right. The
 * badge text comes from BusinessScreenTotalBadgeLabel, which reads the same content object.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Badge
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONObject

internal class BusinessScreenHeaderItem(private val content: JSONObject) {
@Composable
operator fun invoke(scope: LazyGridItemScope) {
                Row(
                    horizontalArrangement =
                        Arrangement.spacedBy(8.dp),
                    verticalAlignment =
                        Alignment.CenterVertically,
                ) {
                    // The weight of 1f lets the title take all the width the badge leaves free.
                    // This pushes the badge to the row's end, with an 8 dp gap between them.
                    Text(
                        "Объявления магазина",
                        Modifier.weight(1f),
                        style =
                            MaterialTheme
                                .typography
                                .titleLarge,
                        fontWeight =
                            FontWeight.SemiBold,
                    )
                    // Only the presence of the key is checked here. A "total" of "abc" still shows
                    // a badge, which optInt labels 0.
                    if (
                        content.has("total")
                    ) {
                        Badge(
                            containerColor =
                                MaterialTheme
                                    .colorScheme
                                    .primaryContainer,
                            contentColor =
                                MaterialTheme
                                    .colorScheme
                                    .onPrimaryContainer,
                        ) {
                            BusinessScreenTotalBadgeLabel(content).invoke(this)
                        }
                    }
                }
        }
}
