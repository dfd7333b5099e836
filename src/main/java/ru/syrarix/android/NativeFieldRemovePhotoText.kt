/*
 * Draws the label of a remove-photo action inside a row, numbering photos from one, so index 2
 * reads as photo 3.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class NativeFieldRemovePhotoText(
    private val index: Int,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(
        scope: RowScope,
    ) {
        Text("Убрать фото ${index + 1}")
    }
}
