/*
 * Wraps one vehicle JSON object so that a lazy list item renders it through VinVehicleCard.
 */
package ru.syrarix.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

internal class VinVehicleItem(private val vehicle: JSONObject) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        VinVehicleCard(vehicle)
    }
}
