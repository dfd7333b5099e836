/*
 * Renders profile sections as an accordion with dividers between them. Because the shared
 * expandedGroup state holds at most one title, opening one heading closes any other. A null value
 * means every section is collapsed.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class SettingsGroupContent(
    private val sections: List<ProfileSection>,
    private val expandedGroup: MutableState<String?>
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        sections.forEachIndexed { index, section ->
            if (index > 0) SettingsDivider()
            val expanded = expandedGroup.value == section.title
            // Tapping a heading collapses it when open, otherwise expands it.
            ProfileSectionHeading(section, expanded, { expandedGroup.value = if (expanded) null else section.title })
            // Only the expanded section lists its links, each preceded by a divider.
            if (expanded) section.links.forEach { link -> SettingsDivider(); ProfileMenuLink(link, true) }
        }
    }
}
