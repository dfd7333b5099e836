/*
 * Renders the updates and privacy section of settings. It has an app name and version row, a row
 * that forwards taps to the supplied update-check callback, and a row that opens the privacy page
 * through openExternal. The header's background comes from the passed ColorScheme, while its icon
 * tint reads MaterialTheme.
 */
package ru.syrarix.android

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

class UpdatesAndPrivacySettings(
    private val colors: ColorScheme,
    private val onCheckUpdates: () -> Unit,
    private val context: Context,
) {
    @Composable
    fun ColumnScope.Content() {
        // This header row has no click handler. The version text is the BuildConfig value fixed at
        // build time.
        ListItem(
            headlineContent = { Text(stringResource(R.string.app_name)) },
            supportingContent = { Text(BuildConfig.VERSION_NAME) },
            leadingContent = {
                Icon(painterResource(R.drawable.kd_settings_updates), null, modifier = Modifier.size(28.dp).padding(1.dp), tint = MaterialTheme.colorScheme.primary)
            },
            colors = ListItemDefaults.colors(containerColor = colors.surface),
        )
        SettingsDivider()
        // The row does no checking itself; the caller's onCheckUpdates does all the work.
        SettingsItem("Проверить обновления", icon = R.drawable.kd_settings_download, onClick = onCheckUpdates)
        SettingsDivider()
        SettingsItem("Обработка данных в приложении", icon = R.drawable.kd_chat_document) {
            openExternal(context, Uri.parse("https://privacy.example/mobile-privacy.php"))
        }
    }
}
