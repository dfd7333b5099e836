/*
 * Renders the top block of a listing detail view as one lazy-list item: an optional closed badge,
 * then a row with the location, a share button and a favorite heart, an optional promotion accent,
 * and finally the price and the title. All data comes in through the constructor, mostly read from
 * the ad JSONObject, so invoke only lays it out. Share taps go to onShare and favorite taps go to
 * model.favorite; both use the same listingId and actionModifier.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * Keeps everything the item renders as fields, so the composable body reads no outside state
 * except model.working. The scope parameter is not used.
 */
internal class DetailScreenActionsItem(
    private val closed: Boolean,
    private val photos: List<String>,
    private val ad: JSONObject,
    private val promotionStyle: ListingPromotionStyle?,
    private val onShare: (Long) -> Unit,
    private val listingId: Long,
    private val actionModifier: Modifier,
    private val preview: Boolean,
    private val model: NativeModel
) {
    @Suppress("UNUSED_PARAMETER")
    @Composable
    operator fun invoke(scope: LazyItemScope, composer: Composer = currentComposer, changed: Int = 0) {
        // When the changed flags match this pattern and the composer is skipping, the whole body
        // is skipped and Compose keeps the earlier output. Otherwise the layout is emitted between
        // trace markers.
        if ((changed and 0x11) == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // Trace start and end are each guarded by the same check, so every start gets a
            // matching end.
            if (isTraceInProgress()) {
                traceEventStart(
                    -47311228,
                    changed,
                    -1,
                    "ru.syrarix.android.DetailScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:1165)"
                )
            }
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The badge appears only for a closed listing that also has no photos.
                if (closed && photos.isEmpty()) {
                    ClosedListingBadge()
                }
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // The location takes weight 1f, so it fills whatever width the two fixed-size
                    // buttons leave.
                    ListingMetadata(
                        text(ad, "location"),
                        modifier = Modifier.weight(1f)
                    )
                    IconButton(onClick = { onShare(listingId) }, modifier = actionModifier) {
                        Icon(
                            Icons.Filled.Share,
                            "Поделиться"
                        )
                    }
                    // Enabled only outside preview and while the model is not working. On a closed
                    // listing it stays enabled only if the ad is already a favorite. Example:
                    // closed=true with favorite=false gives false, and with favorite=true gives
                    // true.
                    FavoriteHeart(
                        listingId,
                        ad.optBoolean("favorite"),
                        !preview && !model.working && (!closed || ad.optBoolean("favorite")),
                        actionModifier,
                        { model.favorite(ad) }
                    )
                }
                // The price is shown only when it parses as a number
                val priceValue = text(ad, "price").takeIf { it.toBigDecimalOrNull() != null }
                // The accent is drawn only when there are no photos, and nothing is drawn when
                // promotionStyle is null.
                if (photos.isEmpty()) {
                    promotionStyle?.Accent(
                        Modifier.width(24.dp)
                    )
                }
                // A missing or non-numeric price shows the fallback text. Example: "abc" fails
                // toBigDecimalOrNull, so priceValue is null. "1500000" is formatted by money and
                // gets the ruble sign appended.
                Text(
                    if (priceValue == null) {
                        "Цена не указана"
                    } else {
                        money(priceValue) + " ₽"
                    },
                    style = MaterialTheme.typography.headlineMedium,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text(ad, "title"),
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.SemiBold
                )
            }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
