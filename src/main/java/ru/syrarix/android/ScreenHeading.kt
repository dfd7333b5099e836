package ru.syrarix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * A screen title with an optional subtitle and an action slot at the end; selected puts the action
 * on the primary container colour.
 */
@Composable
fun ScreenHeading(
    title: String,
    subtitle: String? = null,
    selected: Boolean = false,
    action: @Composable RowScope.() -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.weight(1f)) { ProfileHeading(title, subtitle.orEmpty()) }
        Surface(
            shape = MaterialTheme.shapes.medium,
            color = if (selected) colors.primaryContainer else Color.Transparent,
            contentColor = if (selected) colors.onPrimaryContainer else colors.onSurface,
        ) {
            Row(Modifier.padding(if (selected) 8.dp else 0.dp), verticalAlignment = Alignment.CenterVertically, content = action)
        }
    }
}
