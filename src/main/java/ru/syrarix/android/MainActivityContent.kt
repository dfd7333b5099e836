/*
 * Builds the activity's whole screen from four activity-scoped view models: it ties the account's
 * session to the native model, then lays out a Scaffold whose top bar, bottom bar and body come
 * from content objects fed with shared MutableState holders. Overlays are drawn after the Scaffold
 * or as dialogs. Their visibility lives in remembered states (locality picker flag, settings page,
 * bug report route, photo selection) that children set to open them and clear to close them. A
 * lifecycle observer keeps alert readiness and a foreground flag current. The helpers below supply
 * the home/section switch, alert hint dismissal, message strip, pull-to-refresh wrapper and
 * top-bar icons, plus the bottom tabs and photo viewer.
 */
package ru.syrarix.android

import android.Manifest
import android.content.SharedPreferences
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.DarkMode
import androidx.compose.material.icons.outlined.LightMode
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import org.json.JSONObject

/**
 * The activity's content: the top bar, the current section and the bottom tabs, with the overlays
 * (locality picker, bug report, app settings, update dialog, photo viewer) whose state it holds.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun MainActivityContent(
    preferences: SharedPreferences,
    activity: MainActivity,
    theme: String,
    setTheme: (String) -> Unit,
    incomingDestination: Destination?,
    onIncomingHandled: () -> Unit,
) {
    // viewModel() takes each model from the current ViewModelStoreOwner, so the same instances
    // come back on every recomposition instead of being rebuilt.
    val model: NativeModel = viewModel()
    val account: AccountModel = viewModel()
    val locality: AppLocality = viewModel()
    val marketplace: MarketplaceViewModel = viewModel()
    // Only "dark" forces dark, and "system" follows the device; any other stored value, e.g.
    // "light", gives false.
    val darkTheme = theme == "dark" || (theme == "system" && isSystemInDarkTheme())
    // The choice is written under "theme" with apply(), which persists asynchronously, and is then
    // handed to the caller so the current screen switches at once.
    val changeTheme: (String) -> Unit = {
        preferences.edit().putString("theme", it).apply()
        setTheme(it)
    }
    // Keyed on the AccountModel instance, so open() runs once for each instance rather than on
    // every recomposition.
    LaunchedEffect(account) { account.open() }
    // The model follows the account's session; a 401 it met expires the account's session.
    val credential = account.credential()
    // Re-runs whenever the credential changes or model.sessionExpired flips, so both a new login
    // and an expiry reach bindSession.
    LaunchedEffect(credential, model.sessionExpired) { model.bindSession(account) }
    // The media cache is switched on every credential change, including to null. Only with a
    // credential are other sessions' cached media discarded, device alerts scheduled and push
    // refreshed.
    LaunchedEffect(credential) {
        AppMediaCache.activate(credential)
        if (credential != null) {
            AppMediaCache.discardOtherSessions(activity)
            DeviceAlerts.schedule(activity)
            NativePush.refresh(activity)
        }
    }
    // Copies the chosen locality into the model each time it changes.
    LaunchedEffect(locality.selected) { model.catalogLocality = locality.selected }
    // Navigates to an incoming destination once, then reports it handled. Because the effect is
    // keyed on the value, a destination that arrives again after the caller clears it to null runs
    // again.
    LaunchedEffect(incomingDestination) {
        incomingDestination?.let {
            model.navigate(it)
            onIncomingHandled()
        }
    }
    val dest = model.destination
    val route = dest.route
    // Plain remember keeps these overlay states only while the composition lives, so recreating
    // the activity resets them.
    val localityDialog = remember { mutableStateOf(false) }
    val settingsPage = remember { mutableStateOf<AppSettingsPage?>(null) }
    val bugReportScreen = remember { mutableStateOf<String?>(null) }
    // Readiness is read once here and refreshed by the lifecycle observer below on every resume.
    val alertStatus = remember { mutableStateOf(DeviceAlerts.readiness(activity)) }
    // Holds the readiness name that dismissAlertHint stored, or null when the hint was never
    // dismissed.
    val dismissedAlertStatus = remember { mutableStateOf(preferences.getString("alert_hint_dismissed", null)) }
    val foreground = remember { mutableStateOf(false) }
    val viewPhoto = remember { mutableStateOf<PhotoSelection?>(null) }
    val chatAppearance = remember { activity.getSharedPreferences("chat_appearance", 0) }
    // The wallpaper is restored from the private (mode 0) "chat_appearance" preferences when the
    // composition first starts.
    val wallpaper = remember { mutableStateOf(ChatWallpaper.restore(chatAppearance.getString("wallpaper", null))) }
    val profileState = rememberSaveableStateHolder()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The observer runs on every lifecycle event. Alert readiness is re-read only on ON_RESUME,
    // while foreground is recomputed each time, so a pause sets it to false.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) alertStatus.value = DeviceAlerts.readiness(activity)
            foreground.value = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        }
        lifecycle.addObserver(observer)
        // Removing the observer on dispose, or when the lifecycle instance changes, keeps more
        // than one observer from being attached.
        onDispose { lifecycle.removeObserver(observer) }
    }
    // Both conversation routes hide the bottom tabs through navigationAvailable.
    val inConversation = route == "chat.messages" || route == "chat.new"
    val inListing = route == "listing"
    val composing = WindowInsets.isImeVisible
    val navigationAvailable = !inConversation
    // Login is needed only when the destination is not public and the account has not reached the
    // Profile step.
    val needLogin = !dest.public && account.step != AccountStep.Profile
    // A tab whose own destination equals the current one wins. Otherwise chat destinations
    // highlight Chats, public ones Home and all others Profile, e.g. a public listing page selects
    // Home.
    val select = Bottom.entries.firstOrNull { it.destination == dest } ?: when {
        dest.isChat -> Bottom.Chats
        dest.public -> Bottom.Home
        else -> Bottom.Profile
    }
    val focus = LocalFocusManager.current
    // Enabled only while a settings page is open or the model has history; when disabled, system
    // back falls through to the default handling. An open settings page steps to its parent first,
    // so back walks up the settings before leaving them.
    BackHandler(settingsPage.value != null || model.hasBack) {
        val page = settingsPage.value
        if (page != null) settingsPage.value = page.parent() else model.back()
    }
    Box(Modifier.fillMaxSize()) {
        // The bar content objects are built and invoked at once with (). The bottom bar is left
        // out in conversations and while the keyboard is shown.
        Scaffold(
            topBar = {
                NativeAppSurfaceContent(
                    inConversation, model, composing, inListing, dest, localityDialog, locality, changeTheme, darkTheme,
                    model.token != null, route, bugReportScreen, needLogin, settingsPage,
                )()
            },
            bottomBar = {
                if (navigationAvailable && !composing) NativeAppBottomBarContent(select, model, composing, account, dest, focus)()
            },
        ) { padding ->
            NativeAppContent(
                padding, composing, navigationAvailable, model, route, account,
                settingsPage.value == AppSettingsPage.Notifications, alertStatus, dismissedAlertStatus, settingsPage,
                preferences, foreground, locality, localityDialog, needLogin, !inConversation, dest, activity,
                profileState, account.sessionResetCounter, wallpaper, chatAppearance, darkTheme, viewPhoto,
            )
        }
        // Drawn after the Scaffold in the same Box, so the settings surface covers the whole
        // screen.
        settingsPage.value?.let { page ->
            Surface(Modifier.fillMaxSize()) {
                // The trailing lambda closes settings and opens the bug report for the route that
                // was current underneath.
                AppSettingsScreen(page, { settingsPage.value = it }, model, account, marketplace, theme, changeTheme) {
                    settingsPage.value = null
                    // The route is captured here so the bug report names the screen the user came
                    // from.
                    bugReportScreen.value = route
                }
            }
        }
    }
    // The permission launcher is registered only while the picker is shown. Granting either fine
    // or coarse location is enough to start detection; refusing both reports the denial.
    if (localityDialog.value) {
        val permissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
            if (granted.values.any { it }) locality.detect() else locality.permissionDenied()
        }
        // Detection asks for permissions only when they are missing. Closing the picker also ends
        // any detection in progress.
        LocalityPicker(
            locality,
            onDetect = {
                if (hasCatalogLocationPermission(activity)) locality.detect()
                else permissions.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
            },
            onClose = {
                localityDialog.value = false
                locality.endDetection()
            },
        )
    }
    // The dialog stays open while a route is stored; its close callback clears it.
    bugReportScreen.value?.let { screen -> BugReportDialog(model, screen) { bugReportScreen.value = null } }
    // The update dialog appears only for an available release. The dismissed flag is remembered
    // per release, so a newer release shows again. A required release ignores dismissal and cannot
    // be closed.
    marketplace.release?.takeIf { it.available }?.let { release ->
        val dismissed = remember(release) { mutableStateOf(false) }
        if (!dismissed.value) AppUpdateDialog(
            release, marketplace.updateDownload, true,
            onDownload = { marketplace.startUpdateDownload(release) },
            onDismiss = { if (!release.required) dismissed.value = true },
            onError = model::setNotice,
        )
    }
    // The viewer stays open while a selection is set; closing it clears the selection.
    viewPhoto.value?.let { PhotoViewer(it) { viewPhoto.value = null } }
}

/** Home stays composed under its presentation key while visible; every other route is the section. */
@Composable
internal fun HomeAndSection(
    homeVisible: Boolean,
    homePage: Int,
    home: JSONObject,
    homeLocation: () -> NativeAppLocalityContent,
    profile: () -> SectionContent,
) {
    // key(homePage) throws away the home content's composition state whenever homePage changes.
    // homeLocation() builds the content object, which is then invoked with the home JSON.
    if (homeVisible) key(homePage) { homeLocation()(home) } else profile().Content()
}

internal fun homeLocalityContent(model: NativeModel, locality: AppLocality, localityDialog: MutableState<Boolean>) =
    NativeAppLocalityContent(model, locality, localityDialog)

/**
 * Builds the alert row from the shared states and composes it in the same call.
 */
@Composable
internal fun deviceAlertContent(
    page: MutableState<AppSettingsPage?>,
    dismissedStatus: MutableState<String?>,
    settings: SharedPreferences,
    status: MutableState<DeviceAlerts.Readiness>,
) = NativeAppAlertRow(page, dismissedStatus, settings, status)()

/** Hides the readiness hint for the current status; another status brings it back. */
internal fun dismissAlertHint(
    settings: SharedPreferences,
    status: MutableState<DeviceAlerts.Readiness>,
    dismissed: MutableState<String?>,
) {
    // The state changes first so the hint hides at once. apply() then persists the same name under
    // "alert_hint_dismissed", which MainActivityContent reads back when the composition starts.
    dismissed.value = status.value.name
    settings.edit().putString("alert_hint_dismissed", status.value.name).apply()
}

@Composable
internal fun MessageBox(message: String, error: Boolean, onAction: () -> Unit) {
    val colors = MaterialTheme.colorScheme
    // An error gets the error container and a "Повторить" retry button, any other message a close
    // icon. Both buttons call the same onAction.
    Surface(color = if (error) colors.errorContainer else colors.secondaryContainer) {
        Row(Modifier.fillMaxWidth().padding(start = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(message, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
            if (error) TextButton(onAction) { Text("Повторить") }
            else IconButton(onAction) { Icon(Icons.Outlined.Close, "Закрыть") }
        }
    }
}

/** Pull to refresh reloads the current destination; off where the section refreshes itself. */
@Composable
internal fun RefreshableSection(model: NativeModel, enabled: Boolean, content: @Composable () -> Unit) {
    // When disabled, the content still gets a full-size Box, so its layout matches the refreshable
    // case.
    if (!enabled) return Box(Modifier.fillMaxSize()) { content() }
    // pullRefreshing is set before the forced reload, so the indicator shows from the moment of
    // the pull.
    PullToRefreshBox(model.pullRefreshing, { model.pullRefreshing = true; model.reload(force = true) }, Modifier.fillMaxSize()) {
        content()
    }
}

@Composable
internal fun Wordmark(modifier: Modifier = Modifier) {
    Text("SyraRix", modifier, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
}

/**
 * The selected locality serves as the icon's content description.
 */
internal class NativeAppLocalityIcon(private val locality: AppLocality) {
    @Composable
    operator fun invoke() = Icon(Icons.Outlined.LocationOn, locality.selected)
}

internal class NativeAppNotificationsIcon(private val model: NativeModel) {
    @Composable
    operator fun invoke() = BadgedBox({ if (model.notificationsUnread > 0) Badge { Text("${model.notificationsUnread}") } }) {
        Icon(Icons.Outlined.Notifications, "Уведомления")
    }
}

internal class NativeAppThemeIcon(private val darkTheme: Boolean) {
    @Composable
    operator fun invoke() = Icon(if (darkTheme) Icons.Outlined.LightMode else Icons.Outlined.DarkMode, "Тема")
}

@Composable
internal fun BottomNavigation(
    select: Bottom,
    enabled: Boolean,
    chatUnread: Int,
    avatar: String?,
    initial: String?,
    onSelect: (Bottom) -> Unit,
) {
    // One item per Bottom entry in declaration order; enabled applies to every tab alike.
    NavigationBar {
        Bottom.entries.forEach { tab ->
            NavigationBarItem(
                selected = tab == select,
                onClick = { onSelect(tab) },
                enabled = enabled,
                icon = {
                    when {
                        // Icon precedence: the unread badge for Chats; for Profile the avatar
                        // image, else the initial in a primary circle, else the plain tab icon.
                        tab == Bottom.Chats && chatUnread > 0 -> BadgedBox({ Badge { Text("$chatUnread") } }) { Icon(tab.icon, null) }
                        tab == Bottom.Profile && avatar != null ->
                            ListingImage(avatar, Modifier.size(26.dp).background(Color.Transparent, CircleShape), allowNetwork = true)
                        tab == Bottom.Profile && initial != null -> Box(
                            Modifier.size(26.dp).background(MaterialTheme.colorScheme.primary, CircleShape),
                            contentAlignment = Alignment.Center,
                        ) { Text(initial, color = MaterialTheme.colorScheme.onPrimary, style = MaterialTheme.typography.labelMedium) }
                        else -> Icon(tab.icon, null)
                    }
                },
                label = { Text(tab.label) },
            )
        }
    }
}

/** Full-screen photo viewer for the photos a chat hands up; swipes between them. */
@Composable
internal fun PhotoViewer(selection: PhotoSelection, onClose: () -> Unit) {
    // usePlatformDefaultWidth = false lets the dialog span the full screen width.
    Dialog(onClose, DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            // The pager opens on selection.index, and its page count follows the number of URLs.
            val pager = rememberPagerState(selection.index) { selection.urls.size }
            HorizontalPager(pager, Modifier.fillMaxSize()) { page ->
                ListingImage(
                    selection.urls[page], Modifier.fillMaxSize(), ContentScale.Fit, backgroundColor = Color.Black,
                    allowNetwork = true, gallery = selection.source,
                )
            }
            // statusBarsPadding keeps the close button clear of the status bar over the black
            // backdrop.
            IconButton(onClose, Modifier.align(Alignment.TopEnd).statusBarsPadding().padding(8.dp)) {
                Icon(Icons.Outlined.Close, "Закрыть", tint = Color.White)
            }
        }
    }
}
