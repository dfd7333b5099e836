/*
 * Builds the bottom navigation bar from the selected tab, the model and the account state, and
 * turns tab taps into navigation. The bar is enabled only while the model is idle and nothing is
 * being composed. On a tap, focus is cleared first, then model.navigate is called.
 */
package ru.syrarix.android

import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusManager

internal class NativeAppBottomBarContent(
    private val select: Bottom,
    private val model: NativeModel,
    private val composing: Boolean,
    private val account: AccountModel,
    private val dest: Destination,
    private val focus: FocusManager
) {
    @Composable
    operator fun invoke() {
        // Letter shown in place of the avatar for a loaded profile
        val initial = if (account.step == AccountStep.Profile) {
            // Upper-cases the first character of the profile name, so "anna" gives "A". A missing
            // or empty name falls back to a fixed letter.
            account.profile?.name?.firstOrNull()?.toString()?.uppercase() ?: "П"
        } else {
            // Before the Profile step no letter is passed, and BottomNavigation gets null.
            null
        }
        BottomNavigation(
            select,
            !model.working && !composing,
            model.chatUnread,
            model.profileAvatar,
            initial
        ) { tab ->
            if (tab.destination != dest) {
                // Focus is cleared only when the tab leads somewhere else, so tapping the current
                // tab keeps an open keyboard.
                focus.clearFocus()
            }
            // Selecting the already open Add tab does nothing
            if (tab != Bottom.Add || tab.destination != dest) {
                // The second argument is false only for Add.
                model.navigate(tab.destination, tab != Bottom.Add)
            }
        }
    }
}
