/*
 * A composable object that draws a purchase button and runs the purchase in a coroutine on the
 * caller's scope. It shares three caller-owned states: confirmed, buying and problem. A click
 * resets them, then calls model.purchaseStickerPack. A failure shows its message and reloads the
 * catalog, and buying is cleared however the coroutine ends.
 */
package ru.syrarix.android

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/** Button that buys the chosen sticker pack at the given price. */
private class StickerShopPurchaseButton(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val model: ru.syrarix.android.NativeModel,
    private val choice: ru.syrarix.android.StickerShopPack,
    private val price: Long,
    private val confirmed: androidx.compose.runtime.MutableState<ru.syrarix.android.StickerShopPack?>,
    private val buying: androidx.compose.runtime.MutableState<Boolean>,
    private val problem: androidx.compose.runtime.MutableState<String>,
) : @androidx.compose.runtime.Composable () -> kotlin.Unit {
    @androidx.compose.runtime.Composable
    override fun invoke() {
        // All three states change synchronously in the click handler, before the coroutine starts.
        Button(
            onClick = {
                confirmed.value = null
                buying.value = true
                problem.value = ""
                scope.launch {
                    try {
                        model.purchaseStickerPack(choice.id, price)
                    } catch (e: CancellationException) {
                        // Cancellation is rethrown so that a cancelled scope stops the work
                        // instead of being shown as a purchase error.
                        throw e
                    } catch (e: Exception) {
                        // This falls back to a fixed message when the exception carries none.
                        problem.value = e.message ?: "Не удалось купить набор."
                        // Reload the catalog after a failed purchase; reload errors are ignored.
                        try {
                            model.loadStickerCatalog()
                        } catch (e: CancellationException) {
                            throw e
                        } catch (ignored: Exception) { }
                    } finally {
                        // This runs on success, failure and cancellation alike, so buying is
                        // always reset.
                        buying.value = false
                    }
                }
            },
            content = { Text(text = "Купить за ${stickerShopPrice(price)}") },
        )
    }
}
