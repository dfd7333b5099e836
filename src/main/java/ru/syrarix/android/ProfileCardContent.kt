/*
 * Renders one seller review as a bold name-and-rating line and the review body, then either the
 * seller's reply or, when the profile is the viewer's own and the reply is blank, an answer button
 * whose click is handled by ReviewAnswerAction.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import org.json.JSONObject

/**
 * A seller review in the reviews tab of a seller profile.
 */
@Composable
internal fun ColumnScope.SellerReviewContent(review: JSONObject, ownProfile: Boolean, model: NativeModel) =
    with(SellerReviewCard(review, ownProfile, model)) { invoke() }

private class SellerReviewCard(
    private val entry: JSONObject,
    private val ownProfile: Boolean,
    private val model: NativeModel,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Text(
            text = entry.text("name") + " · " + entry.optInt("rating") + " ★",
            fontWeight = FontWeight.SemiBold,
        )
        Text(entry.text("body"))
        val reply = entry.text("reply")
        if (reply.isNotBlank()) {
            Text("Ответ продавца\n" + entry.text("reply"))
        } else if (ownProfile) {
            // Remembered per model and entry, so one handler object is reused across
            // recompositions until either input changes.
            val onAnswer = remember(model, entry) { ReviewAnswerAction(model, entry) }
            OutlinedButton(onClick = onAnswer, content = { Text("Ответить") })
        }
    }
}
