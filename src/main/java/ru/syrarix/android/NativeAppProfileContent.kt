package ru.syrarix.android

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Profile settings page: renders [ProfileScreen]; going back returns to the settings
 * home page. */
internal class NativeAppProfileContent(
    private val model: NativeModel,
    private val account: AccountModel,
    private val settingsPage: MutableState<AppSettingsPage?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Going back switches the settings page to Home rather than leaving settings altogether.
        ProfileScreen(
            model,
            account,
            { settingsPage.value = AppSettingsPage.Home },
        )
    }
}
