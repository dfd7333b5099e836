/*
 * Adds two rows to a settings column, separated by a divider, that navigate to the "gifts" and
 * "consents" workspace screens.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun ColumnScope.PersonalSettingsContent(enabled: Boolean, model: NativeModel) {
    // Each click lambda is remembered per model, and the single enabled flag turns both rows on or
    // off together.
    SettingsItem(
        title = "Данные для подарков",
        body = "День рождения и пол",
        leadingDrawable = R.drawable.ic_gift,
        enabled = enabled,
        onClick = remember(model) { { model.navigate(Destination("workspace", "gifts")) } },
    )
    SettingsDivider()
    SettingsItem(
        title = "Приватность",
        body = "Что видно другим",
        leadingDrawable = R.drawable.ic_profile_privacy,
        enabled = enabled,
        onClick = remember(model) { { model.navigate(Destination("workspace", "consents")) } },
    )
}
