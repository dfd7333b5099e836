/*
 * Wraps the empty-state content in a ProfileCard so it can be shown as one item of a lazy list.
 */
package ru.syrarix.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class FavoritesEmptyCardItem(private val supportedList: Boolean, private val filter: FavoriteFilter, private val model: NativeModel) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Each recomposition builds a new content object from the current flag, filter and model
        // and renders it in the card's column scope.
        ProfileCard { FavoritesEmptyCardContent(supportedList, filter, model).invoke(this) }
    }
}
