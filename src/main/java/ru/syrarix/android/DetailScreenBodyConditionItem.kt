/*
 * Wraps BodyConditionCard as a lazy-list item and passes the listing id and body JSON to it
 * unchanged.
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

internal class DetailScreenBodyConditionItem(
    private val listingId: Long,
    private val body: JSONObject
) {
    @Suppress("UNUSED_PARAMETER")
    @Composable
    operator fun invoke(scope: LazyItemScope, composer: Composer = currentComposer, changed: Int = 0) {
        // This is the same skip rule as in the other items: unchanged input while the composer is
        // skipping reuses the earlier output.
        if ((changed and 0x11) == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    908847694,
                    changed,
                    -1,
                    "ru.syrarix.android.DetailScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:1207)"
                )
            }
            // This call is the item's only content, and the scope parameter is never read.
            BodyConditionCard(listingId, body)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
