/*
 * Wraps a list of coverage JSON objects so that one lazy list item renders them through
 * VinCoverage.
 */
package ru.syrarix.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

internal class VinCoverageItem(private val coverage: List<JSONObject>) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        VinCoverage(coverage)
    }
}
