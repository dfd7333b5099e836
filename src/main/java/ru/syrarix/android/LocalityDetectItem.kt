/*
 * Draws one lazy-list item: an outlined button that first clears keyboard focus and then runs the
 * onDetect callback. The button reads model.detecting on each composition. While it is true, the
 * button is disabled and shows a small progress spinner instead of the location icon, so repeated
 * taps are blocked until detecting turns false again.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.unit.dp

internal class LocalityDetectItem(
    private val model: AppLocality,
    private val focus: FocusManager,
    private val onDetect: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The lambda is remembered keyed on focus and onDetect, so it stays the same object across
        // recompositions. Clearing focus before onDetect closes any open keyboard before detection
        // begins.
        val detect = remember(focus, onDetect) {
            {
                focus.clearFocus()
                onDetect()
            }
        }

        OutlinedButton(
            onClick = detect,
            enabled = !model.detecting,
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 5.dp)
                .heightIn(min = 48.dp),
            shape = MaterialTheme.shapes.medium,
        ) {
            // The spinner is 18dp with a 2dp stroke and the icon is 19dp. The icon has no content
            // description, so the button's text is what accessibility services read.
            if (model.detecting) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp) else Icon(
            Icons.Outlined.LocationOn,
            contentDescription = null,
            modifier = Modifier.size(19.dp)
        )
            // The 8dp spacer separates whichever of the spinner or icon is shown from the label.
            Spacer(Modifier.width(8.dp))
            Text("Определить местоположение")
        }
    }
}
