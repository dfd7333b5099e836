/*
 * Renders the location rows of a profile settings group: an optional locality row and an optional
 * profile-address row. A click on either row sets a MutableState flag owned by the caller. Blank
 * values fall back to placeholder text, and a divider separates the rows only when both appear.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject

class ProfileLocationSettingsContent(
    private val canChooseLocality: Boolean,
    private val locality: String,
    private val enabled: Boolean,
    private val chooseLocality: MutableState<Boolean>,
    private val addressAction: JSONObject?,
    private val savedAddress: String,
    private val editAddress: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(settingsGroup: ColumnScope) {
        if (canChooseLocality) {
            SettingsItem(
                title = "Населённый пункт",
                value = locality.ifBlank { "Для новых объявлений" },
                enabled = enabled,
                onClick = { chooseLocality.value = true }
            )
        }
        // The address row is shown only when the profile offers an address action
        if (addressAction != null) {
            // Without the locality row above it, a divider here would stand at the top of the
            // group.
            if (canChooseLocality) SettingsDivider()
            SettingsItem(
                title = "Адрес в профиле",
                value = savedAddress.ifBlank { "Добавить адрес" },
                enabled = enabled,
                onClick = { editAddress.value = true }
            )
        }
    }
}
