package ru.syrarix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect

/**
 * The app settings overlay: one page at a time under a back arrow and the page title. The arrow
 * goes to page.parent(), so onPage(null) means the settings close. The Help page offers the bug
 * report only to a signed-in account; the support row shows the config's support_email when valid.
 */
@Composable
internal fun AppSettingsScreen(
    page: AppSettingsPage,
    onPage: (AppSettingsPage?) -> Unit,
    model: NativeModel,
    account: AccountModel,
    marketplace: MarketplaceViewModel,
    theme: String,
    onThemeChange: (String) -> Unit,
    onReportBug: () -> Unit,
) {
    val context = LocalContext.current
    val colors = MaterialTheme.colorScheme
    val goBack = { onPage(page.parent()) }
    val reportBug = onReportBug.takeIf { account.step == AccountStep.Profile }
    val supportEmail = model.config.text("support_email")
    Surface(Modifier.fillMaxSize(), color = colors.background) {
        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 4.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AppSettingsBackButton(goBack)()
                Text(page.title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
            }
            // Each page starts at its top.
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(key(page) { rememberScrollState() })
                    .navigationBarsPadding()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                when (page) {
                    AppSettingsPage.Home -> {
                        SettingsGroup { AppSettingsPrimaryItems(onPage, theme)(this) }
                        SettingsGroup { AppSettingsSecondaryItems(onPage)(this) }
                    }
                    AppSettingsPage.Notifications -> AlertSettingsPage()
                    AppSettingsPage.Media -> MediaSettingsPage(onStorage = { onPage(AppSettingsPage.Storage) })
                    AppSettingsPage.Storage -> MediaStoragePage()
                    AppSettingsPage.Appearance -> SettingsGroup { AppSettingsThemeOptions(theme, onThemeChange)(this) }
                    AppSettingsPage.Help -> SettingsGroup { AppSettingsLinkItems(reportBug, supportEmail, context)(this) }
                    AppSettingsPage.About -> {
                        SettingsGroup { with(UpdatesAndPrivacySettings(colors, { marketplace.checkVersion() }, context)) { Content() } }
                        if (marketplace.updateResult.isNotBlank()) {
                            Text(marketplace.updateResult, style = MaterialTheme.typography.bodySmall, color = colors.onSurfaceVariant)
                        }
                        SettingsGroup("Источники данных") { with(AttributionSettings(context)) { Content() } }
                    }
                }
            }
        }
    }
}

/**
 * Notifications and sound: the phone's readiness, the app-level alert options and the Android
 * channel settings. Readiness is read again on every resume, so returning from Android's settings
 * shows the new state.
 */
@Composable
private fun AlertSettingsPage() {
    val context = LocalContext.current
    var options by remember { mutableStateOf(DeviceAlerts.preferences(context)) }
    var readiness by remember { mutableStateOf(DeviceAlerts.readiness(context)) }
    LifecycleResumeEffect(Unit) {
        readiness = DeviceAlerts.readiness(context)
        onPauseOrDispose { }
    }
    val update = { next: AlertPreferences ->
        DeviceAlerts.updatePreferences(context, next)
        options = next
    }
    SettingsGroup("На телефоне") {
        SettingsItem(readiness.label, subtitle = "Настройки Android", onClick = { DeviceAlerts.openSettings(context) })
    }
    SettingsGroup("Уведомления") {
        SettingsSwitch("Все уведомления", options.all, { update(options.copy(all = it)) })
        SettingsDivider()
        SettingsSwitch("Сообщения", options.messages, { update(options.copy(messages = it)) }, enabled = options.all)
        SettingsDivider()
        SettingsSwitch("События аккаунта", options.accountEvents, { update(options.copy(accountEvents = it)) }, enabled = options.all)
        SettingsDivider()
        SettingsSwitch(
            "Показывать тип события",
            options.showKind,
            { update(options.copy(showKind = it)) },
            description = "Иначе в уведомлении только название приложения",
            enabled = options.all,
        )
    }
    SettingsGroup("Звук") {
        SettingsItem("Звук сообщений", onClick = { DeviceAlerts.openChannelSettings(context, true) })
        SettingsDivider()
        SettingsItem("Звук событий", onClick = { DeviceAlerts.openChannelSettings(context, false) })
    }
    SettingsGroup {
        SettingsItem(
            "Проверить уведомления",
            enabled = readiness != DeviceAlerts.Readiness.OFF,
            onClick = { DeviceAlerts.test(context) },
        )
    }
}
