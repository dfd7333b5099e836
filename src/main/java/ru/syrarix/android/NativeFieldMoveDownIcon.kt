/*
 * Supplies the icon for moving a photo one step later, its description naming the photo by
 * one-based position, so index 0 reads as 1.
 */
package ru.syrarix.android

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal class NativeFieldMoveDownIcon(
    private val index: Int,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Icon(Icons.Outlined.KeyboardArrowDown, "Переместить фото ${index + 1} позже")
    }
}
