/*
 * Builds the top of the VIN report list: a title, an optional active/archive tab row and an
 * optional search field. The two MutableState flags decide whether the tabs and the search field
 * appear, so changing either one recomposes the header. searchInput holds the typed text while
 * query is the search already applied. On submit, searchLibraryField gets the typed text and a
 * setter that writes back into searchInput.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
internal fun LazyItemScope.VinLibraryHeader(
    archived: Boolean,
    colors: androidx.compose.material3.ColorScheme,
    reports: List<JSONObject>,
    query: String,
    searchInput: androidx.compose.runtime.MutableState<String>,
    focus: FocusManager,
    model: NativeModel,
    archiveSupported: androidx.compose.runtime.MutableState<Boolean>,
    searchSupported: androidx.compose.runtime.MutableState<Boolean>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        VinPageTitle("Мои отчёты")
        if (archiveSupported.value) {
                // Tab 1 is the archive and tab 0 the main list, so the selection follows archived.
                PrimaryTabRow(
                    selectedTabIndex = if (archived) 1 else 0,
                    containerColor = Color.Transparent,
                    contentColor = colors.primary,
                ) {
                    VinLibraryTabs(archived, query, model)
                }
            }
        if (searchSupported.value) {
        // The field is hidden only when the list is empty and no search is applied. An empty
        // search result keeps the field, so the query can still be edited.
        if (reports.isNotEmpty() || query.isNotEmpty()) {
                // Typed text is cut to 80 characters. searchInput holds what is typed and is what
                // the search sends, while query, the applied search, goes to the trailing action.
                CompactSearchField(
                    value = searchInput.value,
                    onValueChange = { searchInput.value = it.take(80) },
                    placeholder = "Марка, модель или начало VIN",
                    autoFocus = false,
                    onSearch = { searchLibraryField(archived, searchInput.value, focus, model) { searchInput.value = it } },
                    trailing = {
                        VinLibraryTrailing(model, searchInput, focus, archived, query)
                    },
                )
            }
        }
    }
}
