/*
 * Lays out three equal-weight metrics in one row: following and followers counts from the summary,
 * then the average rating with its label, passing each link's open action along.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.json.JSONObject

internal class ProfileIdentityRowContent(
    private val summary: JSONObject?,
    private val following: ProfileLink,
    private val followers: ProfileLink,
    private val rating: JSONObject?,
    private val reviews: ProfileLink?
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        with(scope) {
            // When the summary is null, the count shows as the placeholder dash.
            ProfileMetric(summary?.let { it.text("following", "—") } ?: "—", following.title, Modifier.weight(1f), following.onOpen)
            ProfileMetric(summary?.let { it.text("followers", "—") } ?: "—", followers.title, Modifier.weight(1f), followers.onOpen)
            // The average uses a comma decimal separator, so 4.7 becomes 4,7; the final flag is
            // true only when a rating exists and its average is not JSON null.
            ProfileMetric(rating?.text("average", "—")?.replace('.', ',') ?: "—", rating?.text("label", "Отзывы") ?: "Отзывы", Modifier.weight(1f), reviews?.onOpen, rating != null && !rating.isNull("average"))
        }
    }
}
