/*
 * Draws a bold value followed by a smaller unit text in the given secondary colour. Both align by
 * baseline inside a flow row, so the different font sizes sit on one text line.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun FlowRowScope.ProfileShortcutValue(
    value: String,
    unit: String,
    secondary: Color,
) {
    Text(
        modifier = Modifier.alignByBaseline(),
        text = value,
        style = MaterialTheme.typography.titleLarge,
        fontWeight = FontWeight.Bold,
    )
    Text(
        modifier = Modifier.alignByBaseline(),
        text = unit,
        color = secondary,
        style = MaterialTheme.typography.bodySmall,
    )
}
