/*
 * Decides which promotion tier a listing's JSON object earns and turns that tier into card colors.
 * ListingPromotionClock publishes an epoch-second State through a composition local. The
 * composable listingPromotion overload reads that State, so listings inside the clock recompose
 * when the clock ticks past a promotion's end time. Outside a clock, it falls back to the current
 * instant. The plain overload makes the decision. style() maps the tier to a background, a border
 * and an optional accent, and Accent draws that accent as a thick bar.
 */
package ru.syrarix.android

import androidx.compose.foundation.BorderStroke
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.unit.dp
import java.time.Instant
import kotlinx.coroutines.delay
import org.json.JSONObject

enum class ListingPromotion {
    None,
    Highlight,
    Vip,
}

/**
 * A null default means no clock is present. Readers then take Instant.now() once per composition
 * and do not refresh on their own.
 */
private val LocalPromotionClock = staticCompositionLocalOf<State<Long>?> { null }

@Composable
internal fun ListingPromotionClock(
    foreground: Boolean,
    content: @Composable () -> Unit,
) {
    // Ticks every 15 seconds while in the foreground so promotion end times are re-evaluated.
    val now = produceState(Instant.now().epochSecond, foreground) {
        // foreground is a key, so each change restarts the producer. Writing the time immediately
        // means a return to the foreground shows the current time before the first 15-second wait.
        // When foreground is false, only this single write happens.
        value = Instant.now().epochSecond
        while (foreground) {
            delay(15_000)
            value = Instant.now().epochSecond
        }
    }
    CompositionLocalProvider(LocalPromotionClock provides now, content = content)
}

internal fun listingPromotion(ad: JSONObject?, now: Long): ListingPromotion = when {
    // A null ad, a status other than "active", or an expired flag yields None, whatever the
    // promotion fields say.
    ad == null || text(ad, "status", "active") != "active" || ad.optBoolean("expired") -> ListingPromotion.None
    // Vip is checked first, so an ad with both tiers active reports Vip.
    ad.isPromotionActive(now, "vip") -> ListingPromotion.Vip
    ad.isPromotionActive(now, "highlight") -> ListingPromotion.Highlight
    else -> ListingPromotion.None
}

private fun JSONObject.isPromotionActive(now: Long, name: String): Boolean {
    // optLong gives 0 for a missing or non-numeric key. Example: with vip_ends_at=1000, now=999 is
    // active and now=1000 is not. With no positive end time, the plain "vip" flag decides, and a
    // missing flag means false.
    val endsAt = optLong("${name}_ends_at")
    return if (endsAt > 0) endsAt > now else optBoolean(name)
}

@Composable
internal fun listingPromotion(ad: JSONObject?): ListingPromotion =
    listingPromotion(
        ad = ad,
        now = LocalPromotionClock.current?.value ?: Instant.now().epochSecond,
    )

@Composable
internal fun ListingPromotion.style(): ListingPromotionStyle {
    val scheme = MaterialTheme.colorScheme
    // A surface luminance below 0.4 is treated as a dark theme, which selects the darker palette.
    val dark = scheme.surface.luminance() < .4f
    val vip = if (dark) Color(0xFF80ADF2) else Color(0xFF457ACC)
    return when (this) {
        ListingPromotion.None -> ListingPromotionStyle(
            background = scheme.surface,
            border = BorderStroke(1.dp, scheme.outlineVariant),
        )
        ListingPromotion.Highlight -> ListingPromotionStyle(
            background = if (dark) Color(0xFF192E48) else Color(0xFFEBF3FF),
            border = BorderStroke(1.dp, if (dark) Color(0xFF6089BD) else Color(0xFF8AB0E5)),
        )
        ListingPromotion.Vip -> ListingPromotionStyle(
            background = if (dark) Color(0xFF1A2E49) else Color(0xFFF2F7FF),
            border = BorderStroke(1.dp, vip),
            accent = vip,
        )
    }
}

@Composable
internal fun ListingPromotionStyle.Accent(modifier: Modifier = Modifier) {
    // Highlight and None pass no accent here, so only the Vip style draws a bar.
    accent?.let {
        HorizontalDivider(modifier = modifier, thickness = 3.dp, color = it)
    }
}
