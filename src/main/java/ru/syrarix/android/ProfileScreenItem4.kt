/*
 * Renders profile sections as one settings group in which at most one section is open at a time.
 * The shared expandedGroup state holds that section's title, or null when every section is closed.
 * Each section row toggles the state on click, turns its chevron to 90 degrees while open, and
 * reveals its links below with an animated fade and height change.
 */
package ru.syrarix.android

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate

@Composable
internal fun LazyItemScope.ProfileScreenItem4(
    sections: List<ProfileSection>,
    expandedGroup: MutableState<String?>,
) {
    SettingsGroup {
        // Post-increment compares the old value, so every section except the first gets a divider
        // above it.
        var index = 0
        for (section in sections) {
            if (index++ > 0) SettingsDivider()
            // Matching is by title, so sections that share a title open and close together.
            val expanded = expandedGroup.value == section.title
            // A count of zero or less is passed as a null value. Clicking the open section sets
            // the state to null, and clicking another section replaces the title, which closes the
            // previous one.
            SettingsLink(
                title = section.title,
                description = section.summary,
                leading = section.icon,
                value = if (section.count > 0) section.count else null,
                onClick = {
                    expandedGroup.value = if (expanded) null else section.title
                },
                trailing = {
                    Icon(
                        modifier = Modifier.rotate(
                            animateFloatAsState(
                                if (expanded) 90f else 0f,
                                label = "chevron",
                            ).value,
                        ),
                        imageVector = Icons.Default.ChevronRight,
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.secondary,
                    )
                },
            )
            // Fades in over 200 ms and out over 160 ms, both with no delay, while the height
            // expands or shrinks.
            AnimatedVisibility(
                visible = expanded,
                enter = fadeIn(
                    animationSpec = tween(
                        200,
                        0,
                        LinearOutSlowInEasing,
                    ),
                ) +
                        expandVertically(),
                exit = fadeOut(
                    animationSpec = tween(160, 0, LinearOutSlowInEasing),
                ) +
                        shrinkVertically(),
                label = "Settings group expansion",
            ) {
                Column {
                    // Separates the header row from its revealed links.
                    SettingsDivider()
                    section.links.forEach { link ->
                        ProfileMenuLink(link = link)
                    }
                }
            }
        }
    }
}
