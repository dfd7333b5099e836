package ru.syrarix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/** The cover photo of a listing row: "photo", else the first of "photos"; null without one. */
internal fun listingPhoto(listing: JSONObject?): String? =
    listing?.text("photo")?.ifBlank { null } ?: listing?.optJSONArray("photos")?.optString(0)?.ifBlank { null }

/** A numeric price goes through money with the ruble sign; anything else is "Цена не указана". */
internal fun listingPrice(listing: JSONObject?): String = chatPrice(listing?.text("price").orEmpty())

/**
 * Grid card of one listing: cover photo with the favorite heart, price, title, place and date.
 * Tapping it opens the listing. The seller's name is added with showOwnerInfo when the row carries a
 * seller, the listing status with showCompletionStatus, and availabilityLabel (e.g. "Недоступно")
 * when given.
 */
@Composable
fun ListingCard(
    listing: JSONObject,
    model: NativeModel,
    showOwnerInfo: Boolean = true,
    showCompletionStatus: Boolean = false,
    availabilityLabel: String? = null,
) {
    val listingId = listing.optLong("id")
    val style = listingPromotion(listing).style()
    Surface(
        onClick = { model.navigate(Destination("listing", id = listingId)) },
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = style.background,
        border = style.border,
    ) {
        Column {
            Box {
                ListingImage(
                    listingPhoto(listing),
                    Modifier.fillMaxWidth().aspectRatio(LISTING_PREVIEW_ASPECT_RATIO).clip(RoundedCornerShape(16.dp)),
                    thumbnail = true,
                    contentDescription = listing.text("title"),
                )
                // Disabled while the model is working, so a second tap cannot start another toggle.
                FavoriteHeart(
                    listingId,
                    listing.optBoolean("favorite"),
                    !model.working,
                    Modifier.align(Alignment.TopEnd),
                ) { model.favorite(listing) }
            }
            style.Accent(Modifier.fillMaxWidth())
            Column(Modifier.padding(horizontal = 10.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(listingPrice(listing), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = style.titleColor)
                Text(listing.text("title"), maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
                val seller = listing.optJSONObject("seller")?.text("name").orEmpty()
                if (showOwnerInfo && seller.isNotBlank()) ProfileCaption(seller)
                ListingMetadata(listing.text("location"), listing.text("publication_date"))
                if (showCompletionStatus) {
                    Text(
                        listingStatus(listing.text("status"), listing.optBoolean("expired")),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
                availabilityLabel?.let {
                    Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}
