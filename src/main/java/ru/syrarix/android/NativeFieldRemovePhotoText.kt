package ru.syrarix.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer

internal class NativeFieldRemovePhotoText(
    private val index: Int,
) : (RowScope, Composer?, Int) -> Unit {
    override fun invoke(
        scope: RowScope,
        composer: Composer?,
        changed: Int,
    ) {
        // Shows index plus one, so the first photo is labelled 1.
        Text("Убрать фото ${index + 1}")
    }
}
