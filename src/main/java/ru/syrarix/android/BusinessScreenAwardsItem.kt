/*
 * Renders the store's award list as one grid item by handing the JSON objects unchanged to
 * ShowcaseMedals.
 */
package ru.syrarix.android

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

internal class BusinessScreenAwardsItem(private val awards: List<JSONObject>) {
@Composable
operator fun invoke(scope: LazyGridItemScope) {
                ShowcaseMedals(awards)
        }
}
