/*
 * Shows the empty-chats placeholder: for the "active" view it suggests messaging a seller, for any
 * other view it says the section is empty.
 */
package ru.syrarix.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
fun LazyItemScope.EmptyChatsItem(view: String) {
    EmptyState(
        title = "Здесь пока нет переписок",
        message = if (view == "active") {
            "Откройте объявление и напишите продавцу."
        } else {
            "В выбранном разделе пока пусто."
        },
    )
}
