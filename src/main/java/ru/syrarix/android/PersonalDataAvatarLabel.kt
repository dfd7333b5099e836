package ru.syrarix.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer

internal class PersonalDataAvatarLabel(
    private val avatar: String?,
) : (RowScope, Composer?, Int) -> Unit {
    override fun invoke(
        scope: RowScope,
        composer: Composer?,
        changed: Int,
    ) {
        // Only a null avatar offers adding; any non-null value offers adjusting instead.
        Text(if (avatar == null) "Добавить фото" else "Настроить фото")
    }
}
