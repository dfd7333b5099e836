/*
 * Supplies the icon for moving a photo one step earlier, its description numbering photos from
 * one, so index 0 reads as 1.
 */
package ru.syrarix.android

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal class NativeFieldMoveUpIcon(
    private val index: Int,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Icon(Icons.Outlined.KeyboardArrowUp, "Переместить фото ${index + 1} раньше")
    }
}
