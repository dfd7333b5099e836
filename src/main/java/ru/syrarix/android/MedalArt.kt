/*
 * Renders circular medal badges for a profile: a horizontally scrolling row of tappable tiles and
 * a bottom sheet with details for the tapped medal. Each medal is a JSONObject whose fields are
 * read through text, optDouble and optInt. A tap stores the medal's code in saveable state. The
 * sheet then shows the first award with that code, and dismissing it or pressing its button clears
 * the state. MedalArt draws every badge, and medalRarityLabel builds the Russian rarity caption.
 */
package ru.syrarix.android

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.text.NumberFormat
import java.util.Locale
import org.json.JSONObject

const val DefaultMedalImageScale = 0.68f
/**
 * Negative spacing makes neighbouring tiles overlap by 8 dp.
 */
val MedalTileArrangement = Arrangement.spacedBy(-8.dp)

@Composable
fun MedalTile(
    image: String?,
    title: String,
    scale: Float = DefaultMedalImageScale,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    // The title becomes the accessibility description. The clip comes before clickable, so the
    // press indication stays inside the circle.
    MedalArt(
        image = image,
        size = 48.dp,
        scale = scale,
        modifier = Modifier
            .semantics { contentDescription = title }
            .clip(CircleShape)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
    )
}

@Composable
fun ShowcaseMedals(awards: List<JSONObject>) {
    // Holds the code of the open medal and survives configuration changes; null means no sheet is
    // shown.
    var openedMedalCode by rememberSaveable { mutableStateOf<String?>(null) }
    ProfileCard {
        Text(
            "Достижения",
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium
        )
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = MedalTileArrangement,
            verticalAlignment = Alignment.Top
        ) {
            awards.forEach { medal ->
                val medalImage = text(medal, "image")
                val medalTitle = text(medal, "title")
                MedalTile(
                    image = medalImage,
                    title = medalTitle,
                    scale = medal.optDouble("image_scale", DefaultMedalImageScale.toDouble()).toFloat()
                ) { openedMedalCode = text(medal, "code") }
            }
        }
    }
    // A null code never equals a String, so the sheet stays hidden until a tile is tapped. If two
    // awards share a code, the first one is shown. If the award leaves the list, the sheet
    // disappears.
    awards.firstOrNull { text(it, "code") == openedMedalCode }?.let { medal ->
        AppBottomSheet(onDismissRequest = { openedMedalCode = null }) {
            Column(
                Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                MedalArt(
                    image = text(medal, "image"),
                    size = 60.dp,
                    scale = medal.optDouble("image_scale", DefaultMedalImageScale.toDouble()).toFloat()
                )
                Text(text(medal, "title"), style = MaterialTheme.typography.titleLarge)
                // A blank description adds no text at all, not even an empty line.
                text(medal, "description").takeIf(String::isNotBlank)?.let {
                    Text(it, style = MaterialTheme.typography.bodyMedium)
                }
                medalRarityLabel(medal).takeIf(String::isNotBlank)?.let { ProfileCaption(it) }
                // The "Получено" prefix appears only when earned_label is not blank.
                text(medal, "earned_label").takeIf(String::isNotBlank)?.let { "Получено $it" }?.let { ProfileCaption(it) }
                FilledTonalButton(onClick = { openedMedalCode = null }, modifier = Modifier.fillMaxWidth()) {
                    Text("Понятно")
                }
            }
        }
    }
}

/**
 * optDouble without a fallback returns NaN for a missing or non-numeric rarity_percent, so the
 * label is empty and callers skip it. With the ru locale and one fraction digit, 12.345 formats as
 * "12,3".
 */
fun medalRarityLabel(award: JSONObject): String {
    val percent = award.optDouble("rarity_percent")
    if (!percent.isFinite()) return ""
    val audience = when (text(award, "holder_audience")) {
        "business" -> "бизнес-аккаунтов"
        "private" -> "личных аккаунтов"
        else -> "аккаунтов"
    }
    // A zero percent with at least one holder means the share rounded down to nothing, so the
    // label says "less than 0.1 %" instead of "0 %".
    if (percent == 0.0 && award.optInt("holder_count") > 0) return "Есть менее чем у 0,1 % $audience"
    val numeric = NumberFormat.getNumberInstance(Locale.forLanguageTag("ru")).apply { maximumFractionDigits = 1 }.format(percent)
    return "Есть у $numeric % $audience"
}

@Composable
fun MedalArt(image: String?, size: Dp, scale: Float = DefaultMedalImageScale, modifier: Modifier = Modifier) {
    val colors = MaterialTheme.colorScheme
    // NaN or infinite scales fall back to 0.68, and the rest are clamped to 0.45–0.96. For
    // example, 1.2 becomes 0.96.
    val safeScale = scale.takeIf(Float::isFinite)?.coerceIn(0.45f, 0.96f) ?: DefaultMedalImageScale
    Surface(
        modifier = Modifier.size(size).then(modifier),
        shape = CircleShape,
        color = colors.surfaceContainerHigh,
        border = BorderStroke(1.dp, colors.outlineVariant)
    ) {
        Box(contentAlignment = Alignment.Center) {
            when {
                // A null image shows a plus icon at 40% of the size. A blank image shows the
                // trophy at the default scale, ignoring scale. Anything else is loaded at
                // safeScale, so a 48 dp badge at 0.68 gets a 32.64 dp image.
                image == null -> {
                    Icon(
                        Icons.Outlined.Add,
                        contentDescription = null,
                        modifier = Modifier.size(size * 0.4f),
                        tint = colors.onSurfaceVariant
                    )
                }

                image.isBlank() -> {
                    Icon(
                        painter = painterResource(R.drawable.ic_profile_trophy),
                        contentDescription = null,
                        modifier = Modifier.size(size * DefaultMedalImageScale),
                        tint = colors.primary
                    )
                }

                else -> ListingImage(
                    image,
                    Modifier.size(size * safeScale),
                    ContentScale.Fit,
                    backgroundColor = Color.Transparent,
                    allowNetwork = true
                )
            }
        }
    }
}
