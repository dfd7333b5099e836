/*
 * Draws a business's reviews in two forms: a compact tappable rating link and a full scrolling
 * reviews screen built from a model's JSON content. Both read a "summary" object holding "count"
 * and "average", turn the average into a label with ratingLabel, and use a blank label to mean "no
 * valid rating", which hides every star-and-number row. The screen stacks a heading, an optional
 * rating row, an optional empty card, one card per review row, and a load-more item while more
 * pages remain.
 */
package ru.syrarix.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONObject
import java.util.Locale

// Russian plural form of "review" for the given count
private fun reviewCountLabel(count: Int): String {
    // Numbers ending in 11 to 14 always take "отзывов", whatever their last digit, so this check
    // must come before the last-digit rule: 11 gives "11 отзывов", 21 gives "21 отзыв", 22 gives
    // "22 отзыва", 112 gives "112 отзывов".
    val mod100 = count % 100
    val noun = if (mod100 in 11..14) {
        "отзывов"
    } else {
        when (count % 10) {
            1 -> "отзыв"
            in 2..4 -> "отзыва"
            else -> "отзывов"
        }
    }
    return "$count $noun"
}

private fun ratingLabel(summary: JSONObject): String {
    // optDouble gives NaN for a missing or non-numeric "average"; NaN, 0 and anything outside 1 to
    // 5 fail the range test and yield an empty label.
    val rating = summary.optDouble("average")
    return if (rating in 1.0..5.0) {
        // The Russian locale uses a comma separator, so an average of 4.56 becomes "4,6".
        String.format(Locale.forLanguageTag("ru"), "%.1f", rating)
    } else {
        ""
    }
}

@androidx.compose.runtime.Composable
fun ShowcaseRatingLink(
    summary: JSONObject,
    actionLabel: String,
    onOpen: () -> Unit
) {
    // A missing "count" reads as 0, which switches the label to "Пока нет отзывов".
    val count = summary.optInt("count")
    val rating = ratingLabel(summary)
    val tint = androidx.compose.material3.MaterialTheme.colorScheme.primary
    // The whole row is one click target with an accessibility label and button role, and is at
    // least 40dp tall.
    androidx.compose.foundation.layout.Row(
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .clickable(onClickLabel = actionLabel, role = Role.Button, onClick = onOpen)
            .heightIn(min = 40.dp)
            .padding(end = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The star and "rating ·" prefix appear only for an average between 1 and 5, so with no
        // valid average the row begins with the review count.
        if (rating.isNotBlank()) {
            Icon(
                Icons.Outlined.Star,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = tint
            )
            Text(
                "$rating ·",
                style = androidx.compose.material3.MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.Bold
            )
        }
        Text(
            if (count > 0) reviewCountLabel(count) else "Пока нет отзывов",
            style = androidx.compose.material3.MaterialTheme.typography.labelLarge,
            color = tint
        )
        Icon(
            Icons.AutoMirrored.Outlined.KeyboardArrowRight,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = tint
        )
    }
}

@androidx.compose.runtime.Composable
fun BusinessReviewsScreen(model: NativeModel) {
    val content = model.content
    // Without a "summary" object the screen renders nothing at all.
    val summary = content.optJSONObject("summary") ?: return
    val count = summary.optInt("count")
    val rating = ratingLabel(summary)
    androidx.compose.foundation.lazy.LazyColumn(
        contentPadding = navigationScreenPadding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item {
            ReviewsSummaryItem(content)
        }
        // ReviewsActionItem is reached only with a non-blank label, so it never shows an empty
        // rating.
        if (rating.isNotBlank()) {
            item {
                ReviewsActionItem(rating, count)
            }
        }
        // The empty card depends on count alone; a valid average with a count of 0 shows both the
        // rating row and this card.
        if (count == 0) {
            item {
                ReviewsEmptyItem()
            }
        }
        // Review rows and paging live on the page content, not on the summary
        items(rows(content), key = { it.getLong("id") }) { row ->
            BusinessReviewCard(row)
        }
        // When "pages" is absent it defaults to 1, so load-more appears only while model.page is
        // below 1; with page 2 of 3 it shows, and with page 3 of 3 it does not.
        if (model.page < content.optInt("pages", 1)) {
            item {
                CatalogLoadMore(model)
            }
        }
    }
}

@androidx.compose.runtime.Composable
internal fun BusinessReviewCard(row: JSONObject) {
    val name = text(row, "author_name", "Покупатель")
    ProfileCard {
        androidx.compose.foundation.layout.Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // A blank avatar is passed as null; the placeholder is the name's first character
            // uppercased, or empty for an empty name.
            ListingImage(
                text(row, "author_avatar").takeIf(String::isNotBlank),
                Modifier
                    .size(38.dp)
                    .clip(CircleShape),
                placeholderText = name.take(1).uppercase()
            )
            androidx.compose.foundation.layout.Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp)
            ) {
                Text(name, fontWeight = FontWeight.SemiBold)
                ProfileCaption(text(row, "date"))
            }
            androidx.compose.foundation.layout.Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Icon(
                    Icons.Outlined.Star,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = androidx.compose.material3.MaterialTheme.colorScheme.primary
                )
                // A missing "rating" reads as 0 and shows "0 из 5".
                Text(
                    "${row.optInt("rating")} из 5",
                    style = androidx.compose.material3.MaterialTheme.typography.labelLarge
                )
            }
        }
        // The listing title line is left out when blank.
        text(row, "listing_title").takeIf(String::isNotBlank)?.let { title ->
            ProfileCaption(title)
        }
        Text(
            text(row, "text"),
            style = androidx.compose.material3.MaterialTheme.typography.bodyMedium
        )
        // The blank check happens here, while SellerReply reads "seller_reply" from the row again
        // for its text.
        val reply = text(row, "seller_reply")
        if (reply.isNotBlank()) {
            androidx.compose.material3.Surface(
                shape = RoundedCornerShape(12.dp),
                color = androidx.compose.material3.MaterialTheme.colorScheme.surfaceContainerLow
            ) {
                SellerReply(row)
            }
        }
    }
}

// Heading of the reviews page: its title and, when given, its description.
@androidx.compose.runtime.Composable
private fun ReviewsSummaryItem(content: JSONObject) {
    androidx.compose.foundation.layout.Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // A blank title falls back to "Отзывы".
        Text(
            text(content, "title").ifBlank { "Отзывы" },
            style = androidx.compose.material3.MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold
        )
        text(content, "description").takeIf(String::isNotBlank)?.let { ProfileCaption(it) }
    }
}

// The average rating with the number of reviews it comes from.
@androidx.compose.runtime.Composable
private fun ReviewsActionItem(rating: String, count: Int) {
    androidx.compose.foundation.layout.Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Icon(
            Icons.Outlined.Star,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = androidx.compose.material3.MaterialTheme.colorScheme.primary
        )
        Text(rating, style = androidx.compose.material3.MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        // The count is always spelled out here, so a count of 0 reads "0 отзывов".
        ProfileCaption(reviewCountLabel(count))
    }
}

@androidx.compose.runtime.Composable
private fun ReviewsEmptyItem() {
    // Shown as its own card so an empty reviews page still has a visible message under the
    // heading.
    ProfileCard {
        Text("Пока нет отзывов", fontWeight = FontWeight.SemiBold)
    }
}

// The seller's answer under a review.
@androidx.compose.runtime.Composable
private fun SellerReply(row: JSONObject) {
    androidx.compose.foundation.layout.Column(
        modifier = Modifier.padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp)
    ) {
        // The fixed caption sits above the reply text inside the tinted surface built by
        // BusinessReviewCard.
        Text(
            "Ответ продавца",
            style = androidx.compose.material3.MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.SemiBold
        )
        Text(text(row, "seller_reply"), style = androidx.compose.material3.MaterialTheme.typography.bodyMedium)
    }
}

