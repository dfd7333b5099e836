/*
 * A lazy grid item that shows the given award objects through ShowcaseMedals without using the
 * grid scope.
 */
package ru.syrarix.android

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

internal class MedalsItem(private val awards: List<JSONObject>) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
        ShowcaseMedals(awards)
    }
}
