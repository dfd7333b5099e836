/*
 * Draws the action area under a sticker pack and picks one control from the state of the pack and
 * the catalog. An owned pack gets a button that calls onClose. A pack on sale with a price either
 * sends the user to paymentPage() through the model, when age is unconfirmed or the balance is
 * short, or shows a purchase button that only writes the pack into the confirmed state. Any other
 * case shows a centred notice instead. The buying and loading states are only read, to disable the
 * purchase button.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * The pack and catalog are fixed for each instance. The buying, loading and confirmed states are
 * shared MutableState objects, so changes made to them elsewhere recompose this content.
 */
internal class StickerShopPackContent(
    private val pack: StickerShopPack,
    private val onClose: () -> Unit,
    private val catalog: StickerShopCatalog,
    private val scheme: ColorScheme,
    private val model: NativeModel,
    private val buying: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val confirmed: MutableState<StickerShopPack?>
) {
        @Composable
        operator fun invoke() {
            // Copying the fields into locals lets the lambdas below capture the values rather than
            // this.
            val pack: StickerShopPack = this.pack
            val onClose: () -> Unit = this.onClose
            val catalog: StickerShopCatalog = this.catalog
            val scheme: ColorScheme = this.scheme
            val model: NativeModel = this.model
            val buying: MutableState<Boolean> = this.buying
            val loading: MutableState<Boolean> = this.loading
            val confirmed: MutableState<StickerShopPack?> = this.confirmed

            // The column is capped at 620dp wide and centred in the Box, so on wide screens the
            // buttons stay in the middle.
            Box(contentAlignment = Alignment.Center) {
                Column(
                    modifier = Modifier
                        .widthIn(max = 620.dp)
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // Holding the price in a local val lets the null check below smart-cast it to
                    // Long for the comparison and the labels.
                    val price = pack.price
                    val modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)

                    // Ownership is checked first, so an owned pack never reaches the sale
                    // branches, even when it is also marked for sale.
                    if (pack.owned) {
                        Button(
                            onClick = onClose,
                            modifier = modifier,
                            content = { StickerShopOwnedButtonLabel() }
                        )
                    } else if (catalog.enabled && catalog.canPurchase && pack.forSale && price != null) {
                        // This branch is reached only with the catalog enabled and allowing
                        // purchase, and with the pack for sale with a price. Age is tested before
                        // balance, so while adult is false the shortfall is never shown.
                        if (!catalog.adult) {
                            Text(
                                text = "Для покупки подтвердите возраст.",
                                style = MaterialTheme.typography.bodySmall
                            )
                            // The lambda is remembered with onClose and model as keys, so it is
                            // rebuilt only when either one changes. It closes first and then
                            // navigates to paymentPage().
                            Button(
                                onClick = remember(onClose, model) {
                                    {
                                        onClose()
                                        model.navigate(paymentPage())
                                    }
                                },
                                modifier = modifier,
                                content = { StickerShopAgeButtonLabel() }
                            )
                        } else if (catalog.balance < price) {
                            // For example, a balance of 300 against a price of 500 shows a
                            // shortfall of 200, formatted by stickerShopPrice. A balance equal to
                            // the price skips this branch because the test is strict.
                            Text(
                                "Не хватает ${stickerShopPrice(price - catalog.balance)}",
                                style = MaterialTheme.typography.bodySmall
                            )
                            // Runs the same close-then-navigate action as the age button, but
                            // remembered separately.
                            Button(
                                onClick = remember(onClose, model) {
                                    {
                                        onClose()
                                        model.navigate(paymentPage())
                                    }
                                },
                                modifier = modifier,
                                content = { StickerShopTopUpButtonLabel() }
                            )
                        } else {
                            // Enough balance: the tap asks to confirm buying this pack.
                            val purchase = remember(pack) { { confirmPurchase(pack, confirmed) } }
                            // The button is disabled while either buying or loading is true.
                            // Reading both values here recomposes it when either one changes.
                            Button(
                                onClick = purchase,
                                modifier = modifier,
                                enabled = !buying.value && !loading.value,
                                content = { StickerShopPriceContent(price) }
                            )
                        }
                    } else {
                        // Shown when the pack is not owned and any sale condition fails, including
                        // a null price.
                        Text(
                            text = "Покупка пока недоступна",
                            modifier = Modifier.fillMaxWidth().padding(8.dp),
                            color = scheme.onSurfaceVariant,
                            textAlign = TextAlign.Center
                        )
                    }
                }
            }
        }

    /**
     * Only marks the pack as awaiting confirmation; no purchase is started in this method.
     */
    private fun confirmPurchase(
        pack: StickerShopPack,
        confirmed: MutableState<StickerShopPack?>
    ) {
        confirmed.value = pack
    }
}

// Labels of the pack's action button.
@Composable
private fun StickerShopOwnedButtonLabel() = Text("Вернуться в чат")

@Composable
private fun StickerShopAgeButtonLabel() = Text("Подтвердить возраст")

@Composable
private fun StickerShopTopUpButtonLabel() = Text("Пополнить кошелёк")

/**
 * Labels the purchase button with the full price, formatted by stickerShopPrice like the shortfall
 * text.
 */
@Composable
private fun StickerShopPriceContent(price: Long) = Text("Купить за ${stickerShopPrice(price)}")
