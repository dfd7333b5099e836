/*
 * Adds one lazy-list item with a divider and a checkout block whose content is picked from boolean
 * flags in the JSON. The flags are checked in a fixed order: availability, then sign-in, then
 * permission, and only then the credit count. Each button is disabled while model.working is true.
 * The confirm button only sets the shared confirmCheck state and does not start a check itself.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

internal fun LazyListScope.checkoutItem(
    json: JSONObject,
    model: NativeModel,
    credits: Int,
    confirmCheck: MutableState<Boolean>,
    plans: List<VinPlan>,
    typography: Typography,
    colors: ColorScheme,
) {
    item {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
            // The first failing requirement decides what the checkout block shows
            when {
                // optBoolean returns false for a missing key, so a JSON without "available" is
                // treated as unavailable.
                !json.optBoolean("available") -> VinTitleRow(
                    icon = Icons.Outlined.Info,
                    title = "Новые проверки пока недоступны",
                    text = "Можно посмотреть пример отчёта.",
                )

                // Sign-in is only checked once "available" is true, and this is the only branch
                // that offers a login button.
                !json.optBoolean("signed_in") -> {
                    VinTitleRow(
                        icon = Icons.Outlined.Lock,
                        title = "Получить отчёт",
                        text = "Войдите, чтобы сохранить отчёт в личном кабинете.",
                    )
                    Button(onClick = { model.requireLogin() }, modifier = vinButton, enabled = !model.working) { Text("Войти") }
                }

                !json.optBoolean("can_use") -> VinTitleRow(
                    icon = Icons.Outlined.Lock,
                    title = "Получить отчёт",
                    text = "Для проверки нужен аккаунт с подтверждённой почтой и доступом к отчётам.",
                )

                else -> {
                    VinTitleRow(
                        icon = Icons.Outlined.CheckCircle,
                        title = "Получить отчёт",
                        text = "Доступно проверок: $credits",
                    )
                    // Example: with credits = 0 and a non-empty plans list, neither a button nor
                    // the message is shown, so the block holds only the title row reading
                    // "Доступно проверок: 0".
                    if (credits > 0) {
                        // Flips the flag that the caller passed in, so whatever reads confirmCheck
                        // decides what happens next.
                        Button(onClick = { confirmCheck.value = true }, modifier = vinButton, enabled = !model.working) { Text("Согласен получить отчёт") }
                    } else if (plans.isEmpty()) {
                        Text("Покупка пакетов пока недоступна.", color = colors.onSurfaceVariant, style = typography.bodyMedium)
                    }
                }
            }
        }
    }
}
