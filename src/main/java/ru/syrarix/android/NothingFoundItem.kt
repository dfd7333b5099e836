/*
 * Shows a padded, medium body-style text row saying nothing was found, meant as an item inside a
 * lazy list, coloured with the passed scheme's onSurfaceVariant.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun LazyItemScope.NothingFoundItem(colors: ColorScheme) {
    Text(
        "Ничего не найдено",
        modifier = Modifier.padding(horizontal = 4.dp, vertical = 12.dp),
        style = MaterialTheme.typography.bodyMedium,
        color = colors.onSurfaceVariant
    )
}
