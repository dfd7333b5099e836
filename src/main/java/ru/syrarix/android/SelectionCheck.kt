package ru.syrarix.android

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp

/**
 * The mark of a chosen option: a filled circle with a check when selected, an empty ring
 * otherwise. It only shows state; the row around it handles the tap.
 */
@Composable
fun SelectionCheck(selected: Boolean, enabled: Boolean = true, modifier: Modifier = Modifier) {
    val colors = MaterialTheme.colorScheme
    val mark = modifier.size(22.dp).alpha(if (enabled) 1f else 0.38f)
    if (selected) {
        Surface(mark, shape = CircleShape, color = colors.primary, contentColor = colors.onPrimary) {
            Box(contentAlignment = Alignment.Center) {
                Icon(Icons.Filled.Check, contentDescription = null, modifier = Modifier.size(16.dp))
            }
        }
    } else {
        Box(mark.border(2.dp, colors.outline, CircleShape))
    }
}
