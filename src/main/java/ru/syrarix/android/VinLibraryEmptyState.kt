/*
 * Shows what the VIN report list displays when it has nothing to show. It picks one of three
 * messages by whether a search is applied and which tab is open. With a search, it also offers a
 * button that clears the search.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.List
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.VinLibraryEmptyState(query: String, archived: Boolean, model: NativeModel) {
    Column(modifier = Modifier.padding(top = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The search case is checked first, so an archived tab with a non-blank query shows the
        // not-found message rather than the empty-archive text.
        when {
            query.isNotBlank() -> {
                VinTitleRow(Icons.Outlined.Search, "Отчёты не найдены")
                // Reloads page 1 with an empty search and passes archived through, so the current
                // tab stays open.
                TextButton(onClick = { openPage(archived, query, model, 1, search = "") }) { Text("Показать все") }
            }
            archived -> VinTitleRow(Icons.AutoMirrored.Outlined.List, "Архив пуст", "Здесь появятся отчёты, которые вы уберёте из сохранённых.")
            else -> VinTitleRow(Icons.AutoMirrored.Outlined.List, "Отчётов пока нет", "После проверки здесь появится отчёт. Его можно открыть повторно или сохранить в PDF.")
        }
    }
}
