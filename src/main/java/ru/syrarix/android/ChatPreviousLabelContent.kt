/*
 * Supplies a row-scoped label that shows the loading text while either the model's history load or
 * the window load is running, and the previous-messages text otherwise, mirroring the check in
 * ChatLoadPreviousButton.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ChatPreviousLabelContent(
    private val model: NativeModel,
    private val historyWindowLoading: MutableState<Boolean>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        Text(
            if (model.historyLoading || historyWindowLoading.value) {
                "Загружаем…"
            } else {
                "Предыдущие сообщения"
            },
        )
    }
}
