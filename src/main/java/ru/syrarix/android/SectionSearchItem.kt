/*
 * Binds the section search field to the shared query state, keeps at most 60 characters of each
 * edit, and hands the field the clear button content.
 */
package ru.syrarix.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class SectionSearchItem(private val sectionQuery: MutableState<String>) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        CompactSearchField(sectionQuery.value, { sectionQuery.value = it.take(60) }, "Найти раздел профиля") {
            SearchClearButtonContent(sectionQuery)()
        }
    }
}
