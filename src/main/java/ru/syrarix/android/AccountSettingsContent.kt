/*
 * Lays out the account block of a settings column: two navigation rows split by a divider, an
 * explanatory note, and a full-width outlined delete button. Each tap calls model.navigate with a
 * "workspace" destination. The same enabled flag goes to every control, so one flag switches the
 * whole block on or off.
 */
package ru.syrarix.android

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.AccountSettingsContent(enabled: Boolean, model: NativeModel) {
    SettingsItem(
        title = "Подтверждение возраста",
        leadingDrawable = R.drawable.ic_person_check,
        enabled = enabled,
        onClick = remember(model) { { model.navigate(Destination("workspace", "age")) } },
    )
    SettingsDivider()
    SettingsItem(
        title = "Пароль и устройства",
        leadingDrawable = R.drawable.ic_profile_shield,
        enabled = enabled,
        onClick = remember(model) { { model.navigate(Destination("workspace", "security")) } },
    )
    SettingsDivider()
    SettingsExplanation(
        "Для удаления нужен код из письма. После подтверждения профиль и объявления будут " +
            "скрыты. Аккаунт можно восстановить при входе в течение 30 дней.",
    )
    // Delete is styled as destructive: its text and 1 dp border use the theme's error color. The
    // border alpha is set here from enabled, 1 when on and 0.38 when off.
    OutlinedButton(
        onClick = remember(model) { { model.navigate(Destination("workspace", "delete")) } },
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 10.dp)
            .heightIn(min = 48.dp),
        enabled = enabled,
        colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error),
        border = BorderStroke(
            1.dp,
            MaterialTheme.colorScheme.error.copy(alpha = if (enabled) 1f else 0.38f),
        ),
    ) { R.string.destructive_delete.text() }
}

/**
 * Draws the string resource with this id.
 */
@Composable
private fun Int.text() {
    // The id is resolved through stringResource, so the label follows the current configuration.
    Text(stringResource(this))
}
