/*
 * Renders a label that shows one of two fixed strings, depending on whether the model reports that
 * a VIN lookup is loading.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class ComposerVinCardLabel(private val model: NativeModel) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(if (model.listingVinLoading) "Получаем данные по VIN…" else "Заполнить по VIN")
    }
}
