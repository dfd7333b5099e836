/*
 * Places the workspace content in a lazy-list item drawn as a card with 16 dp rounded corners and
 * a thin outline. The readiness list, the publication-blocked flag and the model are held as given
 * and passed straight to WorkspaceSurfaceContent, which draws the inside.
 */
package ru.syrarix.android

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import org.json.JSONObject

internal class WorkspaceSurfaceItem(
    private val readiness: List<JSONObject>,
    private val publicationBlocked: Boolean,
    private val model: NativeModel,
) {
    @Composable
    @Suppress("LongMethod")
    operator fun LazyItemScope.invoke() {
        // The 1 dp border takes outlineVariant from the current MaterialTheme, so it follows the
        // active color scheme.
        Surface(
            shape = RoundedCornerShape(16.dp),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
        ) {
            WorkspaceSurfaceContent(
                readiness = readiness,
                publicationBlocked = publicationBlocked,
                model = model,
            )
        }
    }
}
