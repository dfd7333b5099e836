/*
 * Supplies a composable lambda for a row scope that ignores the scope and draws one fixed label in
 * the color scheme's error color.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class DeleteTextContent(
    private val colors: ColorScheme,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text("\u0423\u0434\u0430\u043b\u0438\u0442\u044c", color = colors.error)
    }
}
