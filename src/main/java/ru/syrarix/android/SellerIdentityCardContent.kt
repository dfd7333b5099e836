/*
 * Renders a seller header card from a seller JSON object: avatar, name, profile kind, membership
 * year, an optional rating summary and a follow button. The class holds its inputs from
 * construction and draws them when invoked as a composable. Following calls model.followSeller
 * with true right away, while unfollowing first opens a confirmation dialog and only its confirm
 * button passes false. The follow button is disabled while the model reports working or loading.
 */
package ru.syrarix.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * Invoked from composable code; the seller object supplies avatar, business, review_label,
 * can_follow, following and id, while name, since and rating arrive separately.
 */
internal class SellerIdentityCardContent(
    private val onProfile: (() -> Unit)?,
    private val seller: JSONObject,
    private val model: NativeModel,
    private val listingId: Long,
    private val name: String,
    private val since: String,
    private val rating: JSONObject?,
) {
    @Composable
    operator fun invoke() {
        Column(Modifier.fillMaxWidth().padding(16.dp),verticalArrangement=Arrangement.spacedBy(10.dp)) {
            // The row gets a click handler only when onProfile is non-null, and the trailing arrow
            // at the row's end follows the same check.
            Row((if(onProfile!=null)Modifier.clickable(onClick=onProfile) else Modifier).fillMaxWidth(),
                horizontalArrangement=Arrangement.spacedBy(12.dp), verticalAlignment=Alignment.CenterVertically) {
                // The placeholder is the name's first character upper-cased, so "анна" gives "А";
                // an empty name falls back to "П".
                ListingImage(seller.text("avatar").takeIf{it.isNotBlank()}, Modifier.size(56.dp).clip(CircleShape), placeholderText=name.firstOrNull()?.toString()?.uppercase() ?: "П")
                Column(Modifier.weight(1f),verticalArrangement=Arrangement.spacedBy(3.dp)) {
                    Text(name,style=MaterialTheme.typography.titleLarge,fontWeight=FontWeight.Bold)
                    Text(if(seller.optBoolean("business")) "Бизнес-профиль" else "Частный продавец",style=MaterialTheme.typography.bodySmall,color=MaterialTheme.colorScheme.onSurfaceVariant)
                    if(since.isNotBlank())Text("На Кдвито с $since года",style=MaterialTheme.typography.bodySmall,color=MaterialTheme.colorScheme.onSurfaceVariant)
                    // The whole rating row is skipped when rating is null; a missing count reads
                    // as 0 through optInt.
                    rating?.let{val count=it.optInt("count"); Row(horizontalArrangement=Arrangement.spacedBy(5.dp),verticalAlignment=Alignment.CenterVertically){
                        // The star and average appear only for a positive count.
                        if(count>0) {Icon(Icons.Outlined.Star,null,Modifier.size(16.dp),tint=MaterialTheme.colorScheme.primary);Text(money(it.text("average")),fontWeight=FontWeight.SemiBold)}
                        // The second argument is built from count: 3 gives "3 отзывов", while 0 or
                        // a negative count gives "0 отзывов".
                        Text(seller.text("review_label", if(count>0)"$count отзывов" else "0 отзывов"),style=MaterialTheme.typography.bodyMedium)
                    }}
                }
                if(onProfile!=null)Icon(Icons.Outlined.KeyboardArrowRight,"Профиль продавца")
            }
            if(seller.optBoolean("can_follow")){
                val following = seller.optBoolean("following")
                // Controls the unfollow confirmation dialog
                val missing = rememberSaveable(seller.optLong("id")) { mutableStateOf(false) }
                OutlinedButton({if(following)missing.value=true else model.followSeller(seller.optLong("id"), listingId, true)},Modifier.fillMaxWidth(),enabled=!model.working&&!model.loading){FollowButtonLabel(following)}
                if(missing.value) AppAlertDialog(
                    onDismissRequest={missing.value=false},
                    confirmButton={TextButton({missing.value=false;model.followSeller(seller.optLong("id"), listingId, false)}){Text("Отписаться")}},
                    dismissButton={TextButton({missing.value=false}){Text("Отмена")}},
                    title={Text("Отписаться от продавца?")},
                )
            }
        }
    }
}

/**
 * Shows the current follow state as the button text.
 */
@Composable
internal fun FollowButtonLabel(following: Boolean) {
    Text(if (following) "Вы подписаны" else "Подписаться")
}

