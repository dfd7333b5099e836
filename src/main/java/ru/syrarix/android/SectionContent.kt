/*
 * Picks which screen to compose for the current home route. SectionContent takes all of its inputs
 * when it is built. Its Content composable shows the account screen when a login is needed.
 * Otherwise it switches on the route string inside a refreshable section, and for the workspace
 * route it also switches on dest.section. Several branches only write to shared MutableState
 * holders (locality dialog, settings page, wallpaper, photo viewer) and leave the reaction to
 * whoever observes them. homeProfileContent passes its arguments straight through to the
 * constructor.
 */
package ru.syrarix.android

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Modifier

/**
 * The MutableState fields belong to the caller and are both read and written here. Reading .value
 * inside Content makes those branches recompose when the caller's state changes.
 */
internal class SectionContent(
    private val needLogin: Boolean,
    private val account: AccountModel,
    private val model: NativeModel,
    private val refreshSection: Boolean,
    private val route: String,
    private val dest: Destination,
    private val locality: AppLocality,
    private val localityDialog: MutableState<Boolean>,
    private val context: Context,
    private val profileState: SaveableStateHolder,
    private val profilePresentation: Int,
    private val wallpaper: MutableState<ChatWallpaper>,
    private val chatAppearance: SharedPreferences,
    private val settingsPage: MutableState<AppSettingsPage?>,
    private val darkTheme: Boolean,
    private val foreground: MutableState<Boolean>,
    private val viewPhoto: MutableState<PhotoSelection?>,
    private val alertStatus: MutableState<DeviceAlerts.Readiness>,
) {
    @Composable
    fun Content() {
        // Login wins over routing. When needLogin is true, no section screen is composed and
        // refreshSection goes unused.
        if (needLogin) AccountScreen(account, Modifier.fillMaxSize())
        else RefreshableSection(model, refreshSection) {
            // A route with no matching branch composes nothing inside the refreshable section; the
            // chat list's filter chips open inbox.<view>.
            when (route) {
                "own-listings", "listings" -> key(dest) {
                    // key(dest) throws away the catalog's remembered state whenever dest changes,
                    // even if the route string stays the same. The callback only sets
                    // localityDialog to true and does not open anything itself.
                    CatalogScreen(model, locality.selected) { localityDialog.value = true }
                }
                "profile" -> profileState.SaveableStateProvider(profilePresentation) {
                    // The enclosing SaveableStateProvider stores saved state under the
                    // profilePresentation key. Each distinct value therefore keeps its own
                    // rememberSaveable state in profileState, and switching back restores it.
                    ProfileTabContent(
                        model,
                        account,
                        settingsPage = settingsPage,
                    )
                }
                "notifications" -> {
                    // Preferences are read again each time this branch recomposes. Notifications
                    // count as allowed only when both the all flag and the accountEvents flag are
                    // true.
                    val alertPreferences = DeviceAlerts.preferences(context)
                    // Reading alertStatus.value here makes this branch recompose when readiness
                    // changes.
                    val alertReadiness = alertStatus.value
                    NotificationsScreen(
                        model,
                        alertStatus = alertReadiness,
                        notificationsAllowed = alertPreferences.all &&
                            alertPreferences.accountEvents,
                        onDeviceAlerts = {
                            settingsPage.value = AppSettingsPage.Notifications
                        },
                    )
                }
                "chat.messages", "chat.new" -> key(dest) {
                    // On a new wallpaper, the in-memory state is updated first and the wallpaper's
                    // name is then saved under "wallpaper" with apply(), which writes
                    // asynchronously. Tapping a photo only sets viewPhoto.
                    ChatScreen(
                        model,
                        foreground = foreground.value,
                        wallpaper = wallpaper.value,
                        onWallpaper = {
                            wallpaper.value = it
                            chatAppearance.edit().putString("wallpaper", it.name).apply()
                        },
                        onPhoto = {
                            viewPhoto.value = it
                        },
                    )
                }
                "favorites" -> key(dest) { FavoritesScreen(model) }
                "wallet" -> WalletScreen(model)
                "wallet.payments", "payments" -> WalletPaymentsScreen(model, foreground.value)
                // Workspace sections; unknown ones fall back to the workspace overview.
                "workspace" -> when (dest.section) {
                    "map" -> ListingsMapScreen(model, darkTheme)
                    "business-directory" -> BusinessDirectoryScreen(model)
                    "business-public" -> BusinessScreen(model)
                    "business-reviews" -> BusinessReviewsScreen(model)
                    "fortune" -> FortuneScreen(model)
                    "document" -> LegalScreen(model)
                    "viewed" -> ViewedListingsScreen(model)
                    "consents" -> PrivacySettingsScreen(model)
                    "publication-settings", "settings", "security",
                    "security-recovery", "security-password", "security-devices", -> key(dest) {
                        // One settings workspace serves six section names and takes the section as
                        // its argument. Its device-alerts callback does the same thing as the one
                        // in the notifications branch.
                        AccountSettingsWorkspace(
                            model = model,
                            section = dest.section,
                            onDeviceAlerts = { settingsPage.value = AppSettingsPage.Notifications },
                        )
                    }
                    "support-request", "cases", "case-appeal" -> key(dest) {
                        // key(dest) resets the screen when moving between support-request, cases
                        // and case-appeal, even though the same composable is shown for all three.
                        AccountCasesScreen(model)
                    }
                    "gifts", "gifts-gender", "gifts-birthday" -> key(dest) {
                        // Three gift section names share this screen. key(dest) gives each
                        // destination fresh remembered state.
                        GiftProfileScreen(model)
                    }
                    "bookings", "coupons", "drafts" -> key(dest) {
                        // Bookings, coupons and drafts share one screen, and each destination
                        // change rebuilds it through key(dest).
                        ProfileActivityScreen(model)
                    }
                    "achievements" -> key(dest) { AchievementsScreen(model) }
                    "profile" -> key(dest) { PersonalDataScreen(model) }
                    "promote-packages" -> key(dest) { PromotionScreen(model) }
                    else -> WorkspaceScreen(model, foreground.value)
                }
                "seller.profile" -> key(dest.id) { SellerProfileScreen(model) }
                "listing" -> key(dest) {
                    // DetailScreen passes back a listing id. The callback builds a plain-text
                    // ACTION_SEND intent that contains the id and starts it through a system
                    // chooser, using context.
                    DetailScreen(model) { id ->
                        context.startActivity(
                            Intent.createChooser(
                                Intent(Intent.ACTION_SEND).apply {
                                    type = "text/plain"
                                    putExtra(Intent.EXTRA_TEXT, "https://listings.example/listing.php?id=$id")
                                },
                                "Поделиться объявлением",
                            ),
                        )
                    }
                }
                "sessions" -> SessionsScreen(model)
                "chat.list", "messenger" -> key(dest) { DialogsScreen(model) }
                "vin.report" -> key(dest) { VinSavedReportScreen(model) }
                "vin.library" -> VinLibraryScreen(model)
                "vin.checkout" -> key(dest) { VinCheckoutScreen(model) }
                else -> if (route.startsWith("inbox.")) key(dest) { DialogsScreen(model) }
            }
        }
    }
}

/**
 * Builds a SectionContent from its arguments by position. detailState becomes profileState and
 * detailBackStack becomes profilePresentation, so the argument order must stay in step with the
 * constructor. Nothing is composed until the caller invokes Content() on the result.
 */
internal fun homeProfileContent(
    needLogin: Boolean,
    account: AccountModel,
    model: NativeModel,
    refreshSection: Boolean,
    route: String,
    dest: Destination,
    locality: AppLocality,
    localityDialog: MutableState<Boolean>,
    context: Context,
    detailState: SaveableStateHolder,
    detailBackStack: Int,
    chatWallpaper: MutableState<ChatWallpaper>,
    chatAppearance: SharedPreferences,
    settingsPage: MutableState<AppSettingsPage?>,
    darkTheme: Boolean,
    runtimeForeground: MutableState<Boolean>,
    photo: MutableState<PhotoSelection?>,
    alertStatus: MutableState<DeviceAlerts.Readiness>,
) = SectionContent(
    needLogin, account, model, refreshSection, route, dest, locality, localityDialog, context, detailState, detailBackStack,
    chatWallpaper, chatAppearance, settingsPage, darkTheme, runtimeForeground, photo, alertStatus,
)
