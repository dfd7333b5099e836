/*
 * Shows search matches as one group of profile links separated by dividers, or a padded
 * placeholder message when the list is empty.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.ProfileScreenItem6(
    matches: List<ProfileLink>,
) {
    if (matches.isEmpty())
        Text(
            modifier = Modifier
                .padding(all = 12.dp),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            text = "Раздел не найден",
        )
    else
        SettingsGroup {
            // Dividers go only between links, so n matches get n−1 dividers, and three links get
            // two.
            matches.forEachIndexed { index, link ->
                if (index > 0) SettingsDivider()
                ProfileMenuLink(link = link)
            }
        }
}
