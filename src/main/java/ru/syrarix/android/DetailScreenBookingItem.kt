/*
 * Renders a full-width booking button as a lazy-list item. A tap asks the model to navigate to the
 * booking destination in the workspace for this listing.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier

internal class DetailScreenBookingItem(private val model: NativeModel, private val listingId: Long) {
    @Suppress("UNUSED_PARAMETER")
    @Composable
    operator fun invoke(scope: LazyItemScope, composer: Composer = currentComposer, changed: Int = 0) {
        // With unchanged flags and a skipping composer, the button group is skipped rather than
        // emitted again.
        if ((changed and 0x11) == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1136565679,
                    changed,
                    -1,
                    "ru.syrarix.android.DetailScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:1191)"
                )
            }
            // The Destination is built inside the click lambda, so it is created only on a tap and
            // always carries the listingId given at construction. Unlike the favorite and VIN
            // actions, no model.working check gates this button.
            FilledTonalButton({ model.navigate(Destination("workspace", "booking", listingId)) }, Modifier.fillMaxWidth()) {
                Text("Забронировать")
            }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
