/*
 * Renders one listing, given as a JSON object, as a card in a category list. The card holds a
 * photo gallery, the price with a favorite heart, the title, summary, location and date, and
 * optional message and call buttons. CategoryListingCard reads the fields, hands the photos to
 * CategoryPhotoGallery and the price to ListingPriceAction, and sends taps to NativeModel. The
 * message-dialog flag and the phone number to show are kept per listing id in saveable state. A
 * call asks model.contact for the number and then tries openDialer; when no app can dial, the
 * number is shown in a dialog instead.
 */
package ru.syrarix.android

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import org.json.JSONObject

@Composable
fun CategoryListingCard(ad: JSONObject, model: NativeModel) {
    // org.json's getLong throws a JSONException when "id" is missing or not numeric, so every ad
    // must carry an id.
    val listingId = ad.getLong("id")
    val title = ad.text("title")
    val context = LocalContext.current
    val colors = MaterialTheme.colorScheme
    val price = ad.text("price")
    val summary = ad.text("summary")
    val location = ad.text("location")
    val publishedAt = ad.text("publication_date")
    // optBoolean yields false for a missing or non-boolean value, so a listing without these flags
    // shows no contact buttons.
    val canMessage = ad.optBoolean("can_message")
    val canCall = ad.optBoolean("can_call")
    val canContact = canMessage || canCall
    // The card's background, border and title color all come from the style of the listing's
    // promotion.
    val chrome = listingPromotion(ad).style()
    // Keyed by listingId, so the flag survives recreation but starts fresh when the same slot
    // shows a different listing.
    var showSellerMessage by rememberSaveable(listingId) { mutableStateOf(false) }
    // A non-null value means the phone-number dialog below is open; setting it back to null closes
    // it.
    var number by rememberSaveable(listingId) { mutableStateOf<String?>(null) }
    // Recomputed only when the ad object changes; blank entries are dropped, so ["a.jpg", "",
    // "b.jpg"] becomes ["a.jpg", "b.jpg"] and the gallery shows two pages.
    val photos = remember(ad) {
        val array = ad.optJSONArray("photos")
        if (array == null) {
            emptyList()
        } else {
            List(array.length()) { index -> array.optString(index) }.filter(String::isNotBlank)
        }
    }
    // The same open action is used by every photo tap, so any page of the gallery leads to the
    // listing screen.
    val open = { model.navigate(Destination("listing", id = listingId)) }
    // The heart's selected state is read from the ad's "favorite" field, and the heart is disabled
    // while model.working is true.
    val favoriteAction: @Composable () -> Unit = { FavoriteHeart(
        key = listingId,
        selected = ad.optBoolean("favorite"),
        enabled = !model.working,
        modifier = listingActionModifier(),
        onClick = { model.favorite(ad) },
    ) }

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = chrome.background,
        border = chrome.border,
    ) {
        Column {
            // The gallery sits above the padded text block and is not inset by its 10dp horizontal
            // padding.
            CategoryPhotoGallery(photos, open)
            Column(Modifier.padding(horizontal = 10.dp, vertical = 8.dp)) {
                ListingPriceAction(
                    price = price,
                    priceColor = chrome.titleColor,
                    favoriteAction = favoriteAction,
                )
                // The title is drawn only when present and is cut to two lines with an ellipsis.
                title?.let { title ->
                    Text(
                        title,
                        color = chrome.titleColor,
                        style = MaterialTheme.typography.titleMedium,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(top = 2.dp)
                    )
                }
                if (!summary.isNullOrBlank()) {
                    Text(
                        summary,
                        color = colors.onSurfaceVariant,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.padding(top = 2.dp)
                    )
                }
                // Location and date share one bottom-aligned row; the weighted location or Spacer
                // takes the free width, so the date always sits at the right edge.
                Row(
                    verticalAlignment = Alignment.Bottom,
                    modifier = Modifier.fillMaxWidth().padding(top = 6.dp)
                ) {
                    if (!location.isNullOrBlank()) {
                        Text(
                            location,
                            color = colors.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall,
                            modifier = Modifier.weight(1f).padding(end = 6.dp)
                        )
                    } else Spacer(Modifier.weight(1f))
                    if (!publishedAt.isNullOrBlank()) {
                        Text(
                            publishedAt,
                            color = colors.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
                // The row appears only when at least one contact flag is set, and each present
                // button takes an equal share of the width.
                if (canContact) {
                    Row(
                        Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        if (canMessage) TextButton(
                            { showSellerMessage = true },
                            Modifier.weight(1f),
                            shape = RoundedCornerShape(10.dp),
                            contentPadding = PaddingValues(vertical = 4.dp)
                        ) {
                            // withIcon is true only when the call button is also shown, so icons
                            // appear only when both buttons are present; a lone "Написать" button
                            // is text only.
                            CategoryContactLabel(
                                text = "Написать",
                                icon = Icons.AutoMirrored.Outlined.Chat,
                                withIcon = canCall,
                            )
                        }
                        if (canCall) TextButton(
                            {
                                // The phone arrives through a callback from model.contact; the
                                // dialer is tried first and the number is stored only if that
                                // fails.
                                model.contact(listingId) { phone ->
                                    // Without a dialer the number is shown in a dialog instead.
                                    if (!context.openDialer(phone)) {
                                        number = phone
                                    }
                                }
                            },
                            Modifier.weight(1f),
                            shape = RoundedCornerShape(10.dp),
                            contentPadding = PaddingValues(vertical = 4.dp)
                        ) {
                            // Mirrors the message button: the call icon is drawn only when the
                            // message button is shown beside it.
                            CategoryContactLabel(
                                text = "Позвонить",
                                icon = Icons.Outlined.Call,
                                withIcon = canMessage,
                            )
                        }
                    }
                }
            }
        }
    }
    // The dialog is composed outside the Surface and stays open until onClose clears the flag.
    if (showSellerMessage) {
        SellerMessageDialog(
            listingId = listingId,
            title = title!!,
            model = model,
            onClose = { showSellerMessage = false },
        )
    }

    // Both dismissing and the "Закрыть" button reset number to null, which removes the dialog.
    number?.let { phone ->
        AppAlertDialog(
            onDismissRequest = { number = null },
            confirmButton = { TextButton(onClick = { number = null }) { Text("Закрыть") } },
            title = { Text("Номер телефона") },
            text = { Text(phone) },
        )
    }
}

/** The 48dp touch target of the card's round action buttons (favorite heart, share). */
internal fun listingActionModifier(): Modifier = Modifier.size(48.dp)

/**
 * Price line of a card with its favorite action at the end. A price that is not a number shows
 * "Цена не указана".
 */
@Composable
internal fun ListingPriceAction(price: String, priceColor: Color, favoriteAction: @Composable () -> Unit) {
    // The weighted price text takes all width not used by the favorite action, so a long price is
    // ellipsized on one line instead of pushing the heart off the card.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            chatPrice(price),
            Modifier.weight(1f),
            color = priceColor,
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        favoriteAction()
    }
}

/** Opens the dialer with the number filled in; false when no app can dial. */
internal fun Context.openDialer(phone: String): Boolean = try {
    // ACTION_DIAL only opens the dialer with the number filled in and does not place the call, so
    // no call permission is needed; fromParts puts the phone into a "tel" URI.
    startActivity(Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null)))
    true
} catch (_: ActivityNotFoundException) {
    false
}

/**
 * Emits an optional 17dp icon and a 5dp gap before the label, inside the calling TextButton's
 * content row.
 */
@Composable
internal fun CategoryContactLabel(text: String, icon: ImageVector, withIcon: Boolean) {
    if (withIcon) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(17.dp))
        Spacer(Modifier.width(5.dp))
    }
    Text(text)
}

/**
 * Shows the listing photos either as one static image or as a swipeable pager with a page counter
 * and a dot indicator; tapping any image runs open.
 */
@Composable
private fun CategoryPhotoGallery(photos: List<String>, open: () -> Unit) {
    val shape = RoundedCornerShape(12.dp)
    // With zero or one photo there is no pager; for an empty list firstOrNull passes null to
    // ListingImage.
    if (photos.size <= 1) {
        ListingImage(
            photos.firstOrNull(),
            Modifier
                .padding(horizontal = 8.dp, vertical = 4.dp)
                .fillMaxWidth()
                .aspectRatio(4f / 3f)
                .clip(shape)
                .clickable(onClick = open)
        )
        return
    }
    // The page count is read from photos.size through the lambda.
    val state = rememberPagerState { photos.size }
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        Box {
            // The end padding is 11% of the available width, so the next page peeks in; at 360dp
            // wide the padding is 39.6dp and a page is 360 − 8 − 39.6 = 312.4dp wide.
            HorizontalPager(
                state = state,
                contentPadding = PaddingValues(
                    start = 8.dp,
                    end = this@BoxWithConstraints.maxWidth * 0.11f
                ),
                pageSpacing = 6.dp
            ) { page ->
                Box(
                    Modifier
                        .fillMaxWidth()
                        .aspectRatio(1.333f)
                        .clip(shape)
                        .clickable(onClick = open)
                ) {
                    // Page 0 is drawn through ListingImage as in the single-photo case; later
                    // pages load serverUrl of the stored path with AsyncImage, cropped to fill the
                    // 4:3 box.
                    if (page == 0) {
                        ListingImage(
                            photos[page],
                            Modifier.fillMaxSize()
                        )
                    } else {
                        AsyncImage(
                            serverUrl(photos[page]),
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop
                        )
                    }
                }
            }
            // The counter badge is overlaid on the pager's bottom-left, inset past the pager's 8dp
            // start padding.
            Surface(
                Modifier
                    .align(Alignment.BottomStart)
                    .padding(start = 17.dp, bottom = 8.dp),
                shape = CircleShape,
                color = MaterialTheme.colorScheme.surface
            ) {
                // currentPage is zero-based, so the third of five photos reads "3/5".
                Text(
                    "${state.currentPage + 1}/${photos.size}",
                    style = MaterialTheme.typography.labelSmall.copy(
                        fontWeight = FontWeight.Bold
                    ),
                    modifier = Modifier.padding(
                        horizontal = 7.dp,
                        vertical = 3.dp
                    )
                )
            }
        }
    }
    // The dot indicator is drawn below the pager, centered in a 20dp-high row with 5dp gaps.
    Row(
        Modifier
            .fillMaxWidth()
            .height(20.dp),
        horizontalArrangement = Arrangement.spacedBy(
            5.dp,
            Alignment.CenterHorizontally
        ),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // One dot per photo; the current page's dot widens to a 12dp pill in the primary color,
        // and the others stay 5dp circles in the outline color.
        photos.indices.forEach { index ->
            val current = index == state.currentPage
            Box(
                Modifier
                    .size(
                        width = if (current) 12.dp else 5.dp,
                        height = 5.dp
                    )
                    .clip(CircleShape)
                    .background(
                        if (current) MaterialTheme.colorScheme.primary
                        else
                            MaterialTheme.colorScheme.outlineVariant
                    )
            )
        }
    }
}
