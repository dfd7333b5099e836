/*
 * Shows a listing's characteristics as a lazy-list item. When showAll is set, it shows the
 * carSpecificationsPreview subset plus a callback that sets showSpecifications to true. Otherwise
 * it shows every detail and no callback. The MutableState belongs to the caller, so writing it
 * here makes Compose recompose whatever reads it.
 */
package ru.syrarix.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import org.json.JSONObject

internal class DetailScreenCharacteristicsItem(
    private val showAll: Boolean,
    private val details: List<JSONObject>,
    private val showSpecifications: MutableState<Boolean>
) {
    @Suppress("UNUSED_PARAMETER")
    @Composable
    operator fun invoke(scope: LazyItemScope, composer: Composer = currentComposer, changed: Int = 0) {
        if ((changed and 0x11) == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -893028816,
                    changed,
                    -1,
                    "ru.syrarix.android.DetailScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:1201)"
                )
            }
            // Both arguments depend on showAll. True gives the preview list and a non-null
            // callback. False gives the full details list and null.
            ListingCharacteristics(
                if (showAll) {
                    carSpecificationsPreview(details)
                } else {
                    details
                }, if (showAll) {
                    { showSpecifications.value = true }
                } else {
                    null
                })
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
