/*
 * Renders the catalog's top row: a search box filling the spare width, then two square icon
 * buttons. Typed text navigates to the same target with the query stored under q in its params.
 * The settings button opens the workspace search section, handing category on as category_id. The
 * star button only sets the shared showSaved flag, leaving its holder to react.
 */
package ru.syrarix.android

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import org.json.JSONObject

internal class CatalogSearchItem(
    private val model: NativeModel,
    private val params: JSONObject,
    private val city: String,
    private val target: Destination,
    private val showSaved: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        val shape = RoundedCornerShape(12.dp)
        // Shared by both icon buttons; clip comes before background so the surface fill takes the
        // 12dp rounded shape, and the border uses the same shape to match.
        val btn = Modifier
            .size(48.dp)
            .clip(shape)
            .background(MaterialTheme.colorScheme.surface)
            .border(
                width = 1.dp,
                color = MaterialTheme.colorScheme.outlineVariant,
                shape = shape,
            )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // weight(1f) gives the search box the width left after the two 48dp buttons and the
            // 8dp gaps.
            Box(Modifier.weight(1f)) {
                SearchBox(text(params, "q"), model, city, false) {
                    onSearchChanged(model, target, params, it)
                }
            }
            IconButton(
                onClick = { onOpenSearch(model, params) },
                modifier = btn,
            ) {
                Icon(Icons.Default.Settings, contentDescription = null)
            }
            // Only sets the flag to true; resetting it is left to whoever holds showSaved.
            IconButton(
                onClick = { showSaved.value = true },
                modifier = btn,
            ) {
                Icon(Icons.Default.Star, contentDescription = null)
            }
        }
    }

    private fun onSearchChanged(
        model: NativeModel,
        target: Destination,
        params: JSONObject,
        it: String,
    ) {
        // copy keeps the target's other fields and swaps only params; put sets q on the object
        // copyJson returns, replacing any q already there, so typing "sofa" yields q "sofa".
        model.navigate(
            target.copy(params = copyJson(params).put("q", it).toString()))
    }

    // Opens the workspace search with the current category preselected.
    private fun onOpenSearch(
        model: NativeModel,
        params: JSONObject,
    ) {
        // category_id takes the category from params as a long, or 0 when it is absent or not
        // numeric, since optLong falls back to 0.
        model.navigate(
            Destination(
                route = "workspace",
                section = "search",
                params = copyJson(params)
                    .put("category_id", params.optLong("category"))
                    .toString()))
    }
}
