/*
 * Picks the avatar button label inside a row: a null avatar asks to add a photo, any other value
 * to adjust it.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class PersonalDataAvatarLabel(
    private val avatar: String?,
) {
    @Composable
    operator fun invoke(
        scope: RowScope,
    ) {
        Text(if (avatar == null) "Добавить фото" else "Настроить фото")
    }
}
