/*
 * Shows the text for an empty wallet list, with a no-results message when a search is applied and
 * a no-operations message otherwise.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.WalletEmptyMessage(appliedQuery: String) {
    // An empty appliedQuery means no search is active, so any empty list gets the general message.
    Text(
        if (appliedQuery.isNotEmpty()) "По запросу ничего не найдено" else "Операций пока нет",
        modifier = Modifier.padding(vertical = 14.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
