/*
 * Wraps the top bar row in a Surface that uses the theme's surface color and forwards every
 * parameter unchanged to NativeAppRowContent. When a conversation is open, nothing is drawn, so
 * that screen has no top bar.
 */
package ru.syrarix.android

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable

internal class NativeAppSurfaceContent(
    private val inConversation: Boolean,
    private val model: NativeModel,
    private val composing: Boolean,
    private val inListing: Boolean,
    private val dest: Destination,
    private val localityDialog: androidx.compose.runtime.MutableState<Boolean>,
    private val locality: AppLocality,
    private val setTheme: (String) -> Unit,
    private val darkTheme: Boolean,
    private val bugReportsEnabled: Boolean,
    private val route: String,
    private val bugReportScreen: androidx.compose.runtime.MutableState<String?>,
    private val needLogin: Boolean,
    private val settingsPage: androidx.compose.runtime.MutableState<AppSettingsPage?>
) {
    @Composable
    operator fun invoke() {
        // The top bar is hidden while a conversation is open
        if (!inConversation) {
            Surface(
                color = MaterialTheme.colorScheme.surface
            ) {
                // Built and invoked on each composition. Arguments are positional, so their order
                // must match the row's constructor. Several Booleans and MutableStates sit side by
                // side, so a swap would still compile.
                NativeAppRowContent(model, composing,
                    inListing, dest, localityDialog, locality, setTheme, darkTheme, bugReportsEnabled, route, bugReportScreen,
                    needLogin, settingsPage)()
            }
        }
    }
}
