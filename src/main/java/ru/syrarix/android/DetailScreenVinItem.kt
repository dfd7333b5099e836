/*
 * Shows the VIN overview card for a listing as a lazy-list item. The card is enabled only while
 * the model is not working, and its action navigates to the VIN checkout for this listing.
 */
package ru.syrarix.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import org.json.JSONObject

internal class DetailScreenVinItem(
    private val ad: JSONObject,
    private val model: NativeModel,
    private val listingId: Long
) {
    @Suppress("UNUSED_PARAMETER")
    @Composable
    operator fun invoke(scope: LazyItemScope, composer: Composer = currentComposer, changed: Int = 0) {
        if ((changed and 0x11) == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -649491953,
                    changed,
                    -1,
                    "ru.syrarix.android.DetailScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:1210)"
                )
            }
            // optJSONObject yields null when vin_overview is absent or not an object, so the card
            // receives null in that case. Destination is given id by name, so its other parameters
            // keep their defaults.
            VinListingCard(
                ad.optJSONObject("vin_overview"), !model.working,
                { model.navigate(Destination("vin.checkout", id = listingId)) }
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
