/*
 * Lays out the main screen body inside the padding it is given. The bottom inset is recomputed
 * from whether the user is composing and whether navigation is shown. Below that it stacks a
 * progress bar, error and notice boxes, an optional device-alert banner, and the home/section
 * content. Bottom padding that is left off the column is published through
 * LocalBottomNavigationOverlap so descendants can account for it themselves. The alertStatus and
 * settingsPage state holders go both to the banner and to the profile content, and
 * dismissedAlertStatus is read here and passed to the banner, so writes from one side show up in
 * the other on recomposition.
 */
package ru.syrarix.android

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.dp

@Composable
internal fun NativeAppContent(
    padding: PaddingValues,
    composing: Boolean,
    navigationAvailable: Boolean,
    model: NativeModel,
    route: String,
    account: AccountModel,
    notificationSetupVisible: Boolean,
    alertStatus: MutableState<DeviceAlerts.Readiness>,
    dismissedAlertStatus: MutableState<String?>,
    settingsPage: MutableState<AppSettingsPage?>,
    settings: SharedPreferences,
    foreground: MutableState<Boolean>,
    locality: AppLocality,
    localityDialog: MutableState<Boolean>,
    needLogin: Boolean,
    refreshSection: Boolean,
    dest: Destination,
    context: Context,
    profileState: SaveableStateHolder,
    profilePresentation: Int,
    wallpaper: MutableState<ChatWallpaper>,
    chatAppearance: SharedPreferences,
    darkTheme: Boolean,
    viewPhoto: MutableState<PhotoSelection?>,
) {
    // Top and bottom are read once here because the bottom value is replaced below and reused to
    // compute the overlap.
    val topPadding = padding.calculateTopPadding()
    val bottomPadding = padding.calculateBottomPadding()
    val layoutDirection = LocalLayoutDirection.current
    // Only the navigation bar's own bottom inset, used as the threshold while composing.
    val systemNavigationPadding = WindowInsets.navigationBars
        .asPaddingValues()
        .calculateBottomPadding()
    // While composing, the bottom padding only applies when it exceeds the system navigation bar.
    val sessionNavigationPadding = if (composing) {
        // For example, with a 48dp navigation bar, a 48dp bottomPadding gives 0dp while 300dp is
        // kept as 300dp.
        if (bottomPadding <= systemNavigationPadding) 0.dp else bottomPadding
    } else {
        // With navigation shown the column draws down to the bottom edge, and the skipped padding
        // is handed on as an overlap instead.
        if (navigationAvailable) 0.dp else bottomPadding
    }
    // Start and end are resolved with the current layout direction so right-to-left layouts keep
    // their side insets.
    val effectivePadding = PaddingValues(
        start = padding.calculateStartPadding(layoutDirection),
        top = topPadding,
        end = padding.calculateEndPadding(layoutDirection),
        bottom = sessionNavigationPadding,
    )
    // consumeWindowInsets marks the applied padding as used, so inset-aware children do not add
    // the same space a second time.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(effectivePadding)
            .consumeWindowInsets(effectivePadding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        if (model.loading || model.working) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        // Remembering the lambda per model keeps its identity stable across recompositions unless
        // the model instance changes.
        if (model.error.isNotEmpty()) MessageBox(
            model.error,
            true,
            remember(model) {
                {
                    model.reload(force = true)
                }
            },
        )
        // The dismiss reference is remembered per model for the same reason as the retry lambda
        // above.
        if (model.notice.isNotEmpty()) MessageBox(
            model.notice,
            false,
            remember(model) { model::dismissNotice },
        )
        // The banner shows only on home at the profile step, without notification setup, while
        // readiness is not READY. A dismissal is stored as the status name, so a different
        // non-ready status brings the banner back.
        if (route == "home" &&
            account.step == AccountStep.Profile &&
            !notificationSetupVisible &&
            alertStatus.value != DeviceAlerts.Readiness.READY &&
            dismissedAlertStatus.value != alertStatus.value.name
        ) {
            Surface(color = MaterialTheme.colorScheme.surfaceVariant) {
                deviceAlertContent(
                    page = settingsPage,
                    dismissedStatus = dismissedAlertStatus,
                    settings = settings,
                    status = alertStatus,
                )
            }
        }
        // For example, with navigation shown, not composing and 80dp bottomPadding,
        // sessionNavigationPadding is 0dp, so the overlap is 80dp. While composing the padding is
        // already applied, so the overlap is 0dp.
        val bottomOverlap = if (navigationAvailable && !composing) {
            bottomPadding - sessionNavigationPadding
        } else {
            0.dp
        }
        CompositionLocalProvider(LocalBottomNavigationOverlap provides bottomOverlap) {
            ListingPromotionClock(foreground.value) {
                // Home and profile are both passed as slots, and homeVisible alone switches on the
                // route.
                HomeAndSection(
                    homeVisible = route == "home",
                    homePage = model.homePresentation,
                    home = model.content,
                    homeLocation = {
                        homeLocalityContent(
                            model = model,
                            locality = locality,
                            localityDialog = localityDialog,
                        )
                    },
                    profile = {
                        homeProfileContent(
                            needLogin = needLogin,
                            account = account,
                            model = model,
                            refreshSection = refreshSection,
                            route = route,
                            dest = dest,
                            locality = locality,
                            localityDialog = localityDialog,
                            context = context,
                            detailState = profileState,
                            detailBackStack = profilePresentation,
                            chatWallpaper = wallpaper,
                            chatAppearance = chatAppearance,
                            settingsPage = settingsPage,
                            darkTheme = darkTheme,
                            runtimeForeground = foreground,
                            photo = viewPhoto,
                            alertStatus = alertStatus,
                        )
                    },
                )
            }
        }
    }
}
