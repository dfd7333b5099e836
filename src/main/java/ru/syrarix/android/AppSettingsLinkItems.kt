/*
 * Builds the support and information rows of the settings column. These are an optional bug-report
 * entry, a support-mail entry, and two fixed web pages, with dividers between them. Each external
 * target opens through context.openExternal.
 */
package ru.syrarix.android

import android.content.Context
import android.net.Uri
import android.util.Patterns
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal class AppSettingsLinkItems(
    private val onReportBug: (() -> Unit)?,
    private val supportEmail: String,
    private val context: Context
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        // The bug-report row and its divider appear only when a callback was supplied, so null
        // hides both.
        if (onReportBug != null) {
            SettingsItem("Сообщить об ошибке", icon = R.drawable.ic_bug_report, onClick = onReportBug)
            SettingsDivider()
        }
        // The mail row and its divider are shown only when supportEmail matches Android's address
        // pattern, so a malformed value hides them.
        if (Patterns.EMAIL_ADDRESS.matcher(supportEmail).matches()) {
            SettingsItem("Написать в поддержку", supportEmail, icon = R.drawable.kd_chat_quick) {
                // Uri.fromParts places the address as the scheme-specific part of a mailto URI,
                // encoding it where needed.
                context.openExternal(Uri.fromParts("mailto", supportEmail, null))
            }
            SettingsDivider()
        }
        SettingsItem("Страница приложения", icon = R.drawable.kd_settings_info) {
            context.openExternal(Uri.parse("https://appsite.example/app.php"))
        }
        SettingsDivider()
        SettingsItem("Правила и документы", icon = R.drawable.kd_chat_document) {
            context.openExternal(Uri.parse("https://appsite.example/legal.php"))
        }
    }
}
