/*
 * Adapts a per-item span function for a lazy grid into an index-based one over a fixed item list.
 */
package ru.syrarix.android

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import kotlin.jvm.internal.Lambda

internal class SpanAt(
    private val span: Function2<LazyGridItemSpanScope, Any?, GridItemSpan>,
    private val items: List<Any?>) : Lambda<GridItemSpan>(2),
    Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    /**
     * Looks up the item by index and passes the grid's span scope through unchanged.
     */
    override operator
    fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int
    ): GridItemSpan = span(scope, items.get(index))
}
