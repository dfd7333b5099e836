/*
 * Shows the model's current status string as a small caption in a lazy-list item. The colour comes
 * from the ColorScheme passed in at construction, not from the theme lookup.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

internal class LocalityStatusItem(
    private val model: AppLocality,
    private val colors: ColorScheme,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        val status = model.status
        // The polite live region makes accessibility services announce each change of this text
        // without interrupting speech already in progress.
        Text(
            status,
            modifier = Modifier
                .padding(horizontal = 4.dp, vertical = 5.dp)
                .semantics { liveRegion = LiveRegionMode.Polite },
            color = colors.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
