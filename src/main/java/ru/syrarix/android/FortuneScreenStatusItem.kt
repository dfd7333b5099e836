/*
 * Draws the fortune screen's status card: a full-width Surface with 16dp rounded corners in the
 * given background colour. Its body comes from StatusContent, which receives the title, foreground
 * colour, both failure flags, the model and the shared spinning and confirmedWin holders. The card
 * is marked as a polite live region.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import org.json.JSONObject

internal class FortuneScreenStatusItem(
    private val statusBackground: Color,
    private val statusTitle: String,
    private val statusForeground: Color,
    private val refreshFailed: Boolean,
    private val spinFailed: Boolean,
    private val model: NativeModel,
    private val spinning: MutableState<Boolean>,
    private val confirmedWin: MutableState<JSONObject?>
) {
    @Composable
    fun Content(scope: LazyItemScope) = with(scope) {
        // With a polite live region, accessibility services announce changes to the card's text
        // without interrupting speech already in progress, so a new status is read out when it
        // changes.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .semantics { liveRegion = LiveRegionMode.Polite },
            shape = RoundedCornerShape(16.dp),
            color = statusBackground
        ) {
            // The value returned by StatusContent is invoked at once by the trailing (). spinning
            // and confirmedWin are passed as the same MutableState objects, not copies of their
            // values, so changes made elsewhere show up here.
            StatusContent(
                statusTitle = statusTitle,
                statusForeground = statusForeground,
                refreshFailed = refreshFailed,
                spinFailed = spinFailed,
                model = model,
                spinning = spinning,
                confirmedWin = confirmedWin
            )()
        }
    }
}
