/*
 * Wraps a city chip as a lazy list item, forwarding the city and click callback unchanged.
 */
package ru.syrarix.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class CatalogCityItem(
    private val city: String,
    private val onCity: () -> Unit,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        CatalogCityChip(city, onCity)
    }
}
