/*
 * Labels the description toggle from the shared showDescription state. It reads "Свернуть"
 * (collapse) while the text is expanded and "Читать полностью" (read in full) while it is
 * collapsed, so the label flips with each click.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class BusinessScreenProfileCardTextButtonLabel(
    private val showDescription: MutableState<Boolean>,
) {
@Composable
operator fun invoke(scope: RowScope) {
                    Text(
                        if (showDescription.value) {
                            "Свернуть"
                        } else {
                            "Читать полностью"
                        },
                    )
}
}
