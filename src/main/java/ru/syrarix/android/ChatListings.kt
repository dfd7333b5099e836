/*
 * Turns a chat message that holds a classifieds listing link into a SharedChatListing, and draws
 * it as a tappable card. sharedChatListing extracts the id and, if present, the title and price
 * lines from the message text. SharedChatListingCard shows those parsed values at first, replaces
 * them with fields from a preview the model loads, and hands the final title, price and cover to
 * ChatListingTile.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.DirectionsCar
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * The lookahead rejects an id followed by a letter, digit, '=', '&', '%' or '#'. Backtracking
 * cannot shorten the id to get around this, so "...id=42&ref=1" does not match at all.
 */
private val sharedListingUrl =
    Regex("https://classifieds\\.example/listing\\.php\\?id=([0-9]+)(?![0-9A-Za-z=&%#])")

/**
 * Returns null unless the text contains a matching link with a positive id. Only the first link
 * found is used.
 */
fun sharedChatListing(text: String): SharedChatListing? {
    val match = sharedListingUrl.find(text) ?: return null
    // toLongOrNull yields null for an id too large for Long, and takeIf rejects 0, so both cases
    // return null.
    val id = match.groupValues[1].toLongOrNull()
        ?.takeIf { value -> value > 0 }
        ?: return null
    val lines = text.lines()
    // The result is -1 unless some line, after trimming, is exactly the link. A link embedded in
    // other words therefore skips the card layout.
    val urlLine = lines.indexOfFirst { line -> line.trim() == match.value }
    // A shared card puts the title and the price on the two lines above the link.
    if (urlLine >= 2) {
        val priceOrStatus = lines[urlLine - 1].trim()
        val title = lines[urlLine - 2].trim()
        // && binds tighter than ||. The exact status phrase alone counts as a price, even though
        // it has no digit or ruble sign.
        val hasPrice = priceOrStatus.endsWith('\u20BD') && priceOrStatus.any(Char::isDigit) ||
            priceOrStatus == "Цена не указана"
        if (hasPrice && title.isNotBlank() && title.length <= 180) {
            // For "Hi\nBike\n12 000 ₽\n<link>", urlLine is 3, the title is "Bike" and the price is
            // "12 000 ₽". The caption is "Hi", built from every line except those three.
            val remainingLines = lines.take(urlLine - 2) + lines.drop(urlLine + 1)
            return SharedChatListing(
                id = id,
                title = title,
                price = priceOrStatus,
                caption = remainingLines.joinToString("\n").trim()
            )
        }
    }
    // Without a recognised card layout, only the link text is cut out. Title and price stay empty,
    // and the UI fills or hides them later.
    return SharedChatListing(
        id = id,
        title = "",
        price = "",
        caption = text.removeRange(match.range).trim()
    )
}
/**
 * Tries the single "photo" field first, then the first entry of "photos". Each candidate must pass
 * approvedPhotoUrl, and a null json gives null.
 */
fun chatListingCover(json: JSONObject?): String? =
    json?.let { listing ->
        approvedPhotoUrl(listing.text("photo"))
            ?: approvedPhotoUrl(listing.optJSONArray("photos")
                ?.optString(0))
    }

@Composable
fun SharedChatListingCard(model: NativeModel, listing: SharedChatListing) {
    val fallback = model.chatListingPreview(listing.id)
    // The cached preview shows at once. The load restarts whenever listing.id changes and may
    // leave the value null.
    val preview by produceState(initialValue = fallback, listing.id) {
        value = model.loadChatListingPreview(listing.id)
    }
    // The title falls back from the loaded preview, to the parsed title, to a fixed label, so it
    // is never blank.
    val title = preview?.text("title").orEmpty().ifBlank { listing.title }.ifBlank {
        "Объявление Маркетплейса"
    }
    // A loaded price is formatted by chatPrice. Otherwise the parsed price is used, which may be
    // empty.
    val price = preview?.text("price").orEmpty()
        .takeIf(String::isNotBlank)
        ?.let(::chatPrice) ?: listing.price
    val cover = chatListingCover(preview)
    ChatListingTile(
        title = title,
        price = price,
        cover = cover,
        modifier = Modifier.width(248.dp),
        onOpen = {
            model.navigate(Destination(route = "listing", id = listing.id))
        }
    )
}

@Composable
fun ChatListingTile(
    title: String,
    price: String,
    cover: String?,
    modifier: Modifier,
    onOpen: () -> Unit
) {
    val colors = MaterialTheme.colorScheme
    Surface(
        modifier = modifier,
        shape = MaterialTheme.shapes.medium,
        color = colors.surface,
        onClick = onOpen
    ) {
        Row(
            modifier = Modifier.padding(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            val imageModifier = Modifier.size(68.dp).clip(MaterialTheme.shapes.small)
            if (cover != null) {
                ListingImage(
                    cover,
                    imageModifier,
                    thumbnail = true,
                    contentDescription = "Фото объявления"
                )
            } else {
                Surface(imageModifier, color = colors.surfaceVariant) {
                    ChatListingPlaceholder(colors)
                }
            }
            // The weight lets the text take the remaining width, so the arrow stays at the end and
            // long titles ellipsize.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Text(
                    title,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleSmall
                )
                // Hides the price row when no price is known, instead of leaving an empty line.
                if (price.isNotBlank()) {
                    Text(
                        price,
                        color = colors.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            Icon(
                Icons.AutoMirrored.Outlined.KeyboardArrowRight,
                contentDescription = "Открыть объявление",
                modifier = Modifier.size(20.dp),
                tint = colors.onSurfaceVariant
            )
        }
    }
}

// Stands in for the cover while a listing has no approved photo.
@Composable
private fun ChatListingPlaceholder(colors: ColorScheme) {
    // Fills the 68dp surface from the tile and centres the icon in it.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Icon(Icons.Outlined.DirectionsCar, null, Modifier.size(28.dp), tint = colors.onSurfaceVariant)
    }
}
