/*
 * This code picks the back-arrow icon's accessibility description from the screen context.
 */
package ru.syrarix.android

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon

private class StickerShopToolbarIcon(
    private val isPack: Boolean,
    private val searching: Boolean,
) : @androidx.compose.runtime.Composable () -> kotlin.Unit {
    @androidx.compose.runtime.Composable
    override fun invoke() {
        // isPack wins when both flags are true; searching applies only outside a pack.
        val description = when {
            isPack -> "К наборам"
            searching -> "Закрыть поиск"
            else -> "Вернуться в чат"
        }
        Icon(
            imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
            contentDescription = description,
        )
    }
}
