/*
 * Draws the top bar row in this order: an optional back button, the wordmark, then action buttons
 * that show or hide by destination, route and login state. Clicks either call the model (back,
 * navigate) or write the MutableState holders passed in (locality dialog, bug report screen,
 * settings page). The caller reads those holders to open the matching screens. Theme switching
 * goes through the setTheme callback.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp

internal class NativeAppRowContent(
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
        Row(
            modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 10.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The button also shows while composing or in a listing. There may be no history
            // there, and then a click goes home.
            if (model.hasBack || composing || inListing) {
                IconButton(
                    onClick = {
                        // Without back history, fall back to the home screen
                        if (model.hasBack) {
                            model.back()
                        } else {
                            model.navigate(Destination("home"), true)
                        }
                    },
                    enabled = !model.working
                ) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                }
            }
            Wordmark(
                modifier = Modifier.weight(1.0f)
            )
            if (dest.usesCatalogLocality) {
                IconButton(
                    onClick = { localityDialog.value = true },
                    modifier = Modifier.semantics {
                        // Exposes the selected locality to accessibility services as the button's
                        // state.
                        stateDescription = locality.selected
                    }
                ) {
                    NativeAppLocalityIcon(locality)()
                }
            }
            IconButton(
                onClick = { model.navigate(Destination("notifications")) },
                modifier = Modifier.semantics {
                    // Announces a fixed prefix followed by the count, so 3 unread appends "3".
                    stateDescription = "Непрочитанных уведомлений: " + model.notificationsUnread
                },
                enabled = !model.working
            ) {
                NativeAppNotificationsIcon(model)()
            }
            IconButton(
                onClick = { setTheme(if (darkTheme) "light" else "dark") }
            ) {
                NativeAppThemeIcon(darkTheme)()
            }
            // Shown only on the home route with bug reports enabled. The click puts "home" into
            // the shared holder.
            if (bugReportsEnabled && route == "home") {
                IconButton(
                    onClick = { bugReportScreen.value = "home" }
                ) {
                    Icon(Icons.Filled.Warning, contentDescription = null)
                }
            }
            // Shown only on the profile route when no login is required. The click opens settings
            // at their Home page.
            if (route == "profile" && !needLogin) {
                IconButton(
                    onClick = { settingsPage.value = AppSettingsPage.Home }
                ) {
                    Icon(Icons.Filled.Settings, contentDescription = null)
                }
            }
        }
    }
}
