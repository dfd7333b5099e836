/*
 * Renders the body of a seller profile card inside a column. It shows an avatar row with the name,
 * a membership caption and an optional rating link, then the action row, then a share error line.
 * Every constructor value is passed straight on to ShowcaseActionRow, and the same
 * MutableState objects are shared with it. Because Compose tracks reads of shareErrorState.value,
 * any change to that value recomposes this content.
 */
package ru.syrarix.android

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.Locale
import org.json.JSONObject

internal class ProfileCardContent(private val seller: JSONObject, private val name: String?, private val profile: JSONObject, private val tab: String?, private val model: NativeModel, private val target: Destination, private val savedQuery: String?, private val ownProfile: Boolean, private val enabled: Boolean, private val chatListing: JSONObject?, private val messageState: MutableState<Boolean>, private val following: Boolean, private val confirmUnfollowState: MutableState<Boolean>, private val map: JSONObject?, private val showMapState: MutableState<Boolean>, private val context: Context, private val shareErrorState: MutableState<Boolean>) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // A blank avatar value means there is no picture to load
            val avatar = text(seller, "avatar").ifBlank { null }
            // The initial is the first character of name, upper-cased with Locale.ROOT so that it
            // does not depend on the device language. An empty name gives an empty initial, and
            // name must be non-null here.
            val initial = name!!.take(1).uppercase(Locale.ROOT)
            ListingImage(avatar, Modifier.size(60.dp).clip(CircleShape), placeholderText = initial)
            // weight(1f) gives the text column whatever row width is left after the 60 dp avatar
            // and the 12 dp spacing.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(name, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                val since = text(profile, "since_year")!!
                // A blank since_year selects the fixed private-seller caption. Otherwise the year
                // string is joined between the two fixed text pieces.
                ProfileCaption(if (since.isBlank()) "Частный продавец" else "На Кдвито с " + since + " года")
                val rating = seller.optJSONObject("rating")
                // The reviews link appears only when the seller object carries a rating object.
                if (rating != null) {
                    ShowcaseRatingLink(rating, "Открыть отзывы о продавце") {
                        // The reviews filter is applied only when the reviews tab is not already
                        // active, the same guard that TabFilterAction uses. savedQuery must be
                        // non-null when the link is tapped.
                        if (tab != "reviews") {
                            filter(model, target, "reviews", savedQuery!!)
                        }
                    }
                }
            }
        }
        ShowcaseActionRow {
            // The receiver is the ShowcaseActionRow row scope. The qualified
            // this@ProfileCardContent references point at the card's own fields rather than that
            // scope.
            ShowcaseActionRow(this@ProfileCardContent.ownProfile, this@ProfileCardContent.enabled, this@ProfileCardContent.model, this@ProfileCardContent.chatListing, this@ProfileCardContent.messageState, this@ProfileCardContent.following, this@ProfileCardContent.confirmUnfollowState, this@ProfileCardContent.target, this@ProfileCardContent.map, this@ProfileCardContent.showMapState, this@ProfileCardContent.name!!, this@ProfileCardContent.context, this@ProfileCardContent.shareErrorState)
        }
        // This is read on every recomposition, so the error line shows or hides as soon as the
        // shared flag changes.
        if (shareErrorState.value) {
            Text("Не удалось поделиться профилем.", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
    }
}
