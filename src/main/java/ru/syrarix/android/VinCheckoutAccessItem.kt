/*
 * Renders the checkout access row of a lazy list. A signed-in user sees a notice that buying
 * packages is not available yet, and anyone else sees a lock row and a login button that is
 * disabled while the model is working.
 */
package ru.syrarix.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import org.json.JSONObject

internal class VinCheckoutAccessItem(
    private val data: JSONObject,
    private val model: NativeModel,
) {
    @Composable
    fun LazyItemScope.Item() {
        // optBoolean yields false when signed_in is absent, so such data shows the login branch.
        if (data.optBoolean("signed_in")) {
            VinTitleRow(Icons.Outlined.Info, "Покупка пакетов пока недоступна", "Здесь можно будет выбрать пакет на 1, 5 или 10 отчётов.")
        } else {
            VinTitleRow(Icons.Outlined.Lock, "Войдите, чтобы приобрести отчёты")
            Button(
                onClick = { model.requireLogin() },
                modifier = vinButton,
                enabled = !model.working,
            ) { loginButtonLabel() }
        }
    }
}
