/*
 * Draws a small rounded chip showing a car silhouette tinted with a given hex colour, built from
 * three stacked layers: an outline, a glass layer and a body layer.
 */
package ru.syrarix.android

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

@Composable
fun VehicleColorSwatch(hex: String) {
    // Only a full "#RRGGBB" string passes, because matches checks the whole text; anything else,
    // including forms with alpha, draws nothing and never reaches parseColor.
    if (!hex.matches(Regex("#[a-fA-F0-9]{6}"))) return
    val color = Color(android.graphics.Color.parseColor(hex))
    val surface = MaterialTheme.colorScheme
    // The theme's surface luminance picks between two fixed glass tints, so the glass follows
    // whether the theme is dark or light.
    val dark = surface.surface.luminance() < 0.5f
    Surface(
        Modifier.size(42.dp, 30.dp),
        RoundedCornerShape(7.dp),
        surface.surfaceContainerHigh,
        border = BorderStroke(1.dp, surface.outlineVariant),
    ) {
        Box(contentAlignment = Alignment.Center) {
            Icon(painterResource(R.drawable.vehicle_color_outline), null, tint = surface.onSurfaceVariant)
            Icon(
                painterResource(R.drawable.vehicle_color_glass),
                null,
                tint = Color(if (dark) 0xFF98B5CE else 0xFF8FAAC0),
            )
            // Icons in a Box paint in order, so this body layer in the vehicle colour lies over
            // the outline and glass.
            Icon(painterResource(R.drawable.vehicle_color), null, tint = color)
        }
    }
}
