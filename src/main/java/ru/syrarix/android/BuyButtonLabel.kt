package ru.syrarix.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The price is formatted by stickerShopPrice.
 */
internal fun buyButtonLabel(
    price: Long,
): @Composable RowScope.() -> Unit = {
    Text(
        text = "Купить за " + stickerShopPrice(price),
    )
}
