/*
 * Renders the store hero as a grid item. StoreHero gets a callback that navigates to the
 * business-reviews destination for this store's id, plus a content slot built from the store, the
 * content and the model.
 */
package ru.syrarix.android

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

internal class BusinessScreenStoreHeroItem(
    private val store: JSONObject,
    private val model: NativeModel,
    private val content: JSONObject,
) {
@Composable
operator fun invoke(scope: LazyGridItemScope) {
                StoreHero(store, {
                    model.navigate(
                        Destination("workspace", "business-reviews", store.getLong("id")),
                    )
                }) {
                    BusinessScreenStoreHeroContent(
                        store = store,
                        content = content,
                        model = model,
                    ).invoke()
                }
        }
}
