/*
 * Renders a text button that opens the listings route, passing on only the category from the
 * item's params as a JSON string.
 */
package ru.syrarix.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import org.json.JSONObject

internal class CatalogAllButtonItem(
    private val model: NativeModel,
    private val params: JSONObject,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        TextButton(
            onClick = { onAllClicked(model, params) },
        ) {
            Text("Все объявления")
        }
    }

    private fun onAllClicked(
        model: NativeModel,
        params: JSONObject,
    ) {
        // The new JSON object holds only category, so other keys in params are dropped; optLong
        // yields 0 when category is missing or not numeric, giving {"category":0}.
        model.navigate(
            Destination(
                route = "listings",
                params =
                    JSONObject().put("category", params.optLong("category")).toString()))
    }
}
