/*
 * Picks the page heading: a VIN check title when manual is true, otherwise a car history title.
 */
package ru.syrarix.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class VinPageTitleItem(private val manual: Boolean) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        VinPageTitle(if (manual) "Проверка VIN" else "История автомобиля")
    }
}
