/*
 * Fills the favorites empty-state card: a title that depends on whether the list is supported,
 * plus, only under the All filter, a hint and a button that opens the listings screen.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight

internal class FavoritesEmptyCardContent(private val supportedList: Boolean, private val filter: FavoriteFilter, private val model: NativeModel) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // When the list is not supported, a fixed title replaces the filter's own empty title.
        val title = if (supportedList) filter.emptyTitle else "Фильтр пока недоступен"
        Text(title, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
        if (filter == FavoriteFilter.All) {
            ProfileCaption("Нажмите сердечко на объявлении, чтобы вернуться к нему позже.")
            // Remembering the lambda per model keeps the button's click handler the same object
            // across recompositions until the model changes.
            val openListingsAction = remember(model) { { model.navigate(Destination("listings")) } }
            OutlinedButton(onClick = openListingsAction, content = { Text("Все объявления") })
        }
    }
}
