/*
 * A composable button label, invoked with a RowScope, whose text depends on the password flag.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class TextButtonLabel(
    private val password: Boolean,
) {
    @Composable
    operator fun invoke(textButtonScope: RowScope) {
        // When password is true it shows the start-over text. Otherwise it offers to change the
        // email or request a new code.
        Text(
            if (password) "Начать заново"
            else "Изменить почту или запросить новый код",
        )
    }
}
