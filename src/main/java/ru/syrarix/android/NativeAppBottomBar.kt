/*
 * Draws a bottom navigation bar with four items, but only when navigationAvailable is true. The
 * bar slides out of view while composing is true. Each item is highlighted when select matches its
 * Bottom value. Each tap clears focus with force=true and makes a different mix of calls on
 * NativeModel and AccountModel, depending on dest. None of the taps changes select, so which item
 * is highlighted depends entirely on the select value passed in.
 */
package ru.syrarix.android

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.Forum
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Psychology
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.focus.FocusManager

internal class NativeAppBottomBar(
    private val navigationAvailable: Boolean,
    private val composing: Boolean,
    private val select: Bottom,
    private val model: NativeModel,
    private val account: AccountModel,
    private val dest: Destination,
    private val focus: FocusManager,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The bottom navigation strip collapses while the user is composing.
        if (navigationAvailable) {
        // Showing and hiding both take 220 ms and are anchored to the bottom edge, so the bar
        // grows up from the screen bottom and shrinks back down into it.
        AnimatedVisibility(
            visible = !composing,
            enter = expandVertically(
                animationSpec = tween(220),
                expandFrom = Alignment.Bottom,
            ),
            exit = shrinkVertically(
                animationSpec = tween(220),
                shrinkTowards = Alignment.Bottom,
            ),
        ) {
        NavigationBar
        {
            // The Home item also needs !composing to be highlighted. For example, with select =
            // Home and composing = true, no item is highlighted while the bar slides away.
            NavigationBarItem(
                selected = select == Bottom.Home && !composing,
                onClick =
                    {
                        // While a composer is open, the first tap only
                        // dismisses editing.
                        if (
                            dest == Destination.Composer ||
                            dest == Destination.Reply ||
                            dest == Destination.Attachment
                        ) {
                            // On this path openHome is not called, so the screen stays on the
                            // composer, reply or attachment view.
                            focus.clearFocus(true)
                        } else {
                            // goAccountRoot runs only when leaving from Account, and it runs
                            // before openHome.
                            if (dest == Destination.Account) {
                                account.goAccountRoot()
                            }
                            // Focus is cleared before openHome, so any focused field lets go
                            // before the home screen opens.
                            focus.clearFocus(true)
                            model.openHome()
                        }
                    },
                icon =
                    { Icon(
                        imageVector = Icons.Outlined.Forum,
                        contentDescription = "Чаты",
                    ) },
                label = { Text("Чаты") },
            )
            // Calendar calls goAccountRoot on every tap, whatever dest is, unlike Home and
            // Profile, which call it only when dest is Account.
            NavigationBarItem(
                selected = select == Bottom.Calendar,
                onClick =
                    {
                        account.goAccountRoot()
                        focus.clearFocus(true)
                    },
                icon =
                    { Icon(
                        imageVector = Icons.Outlined.CalendarMonth,
                        contentDescription = "Календарь",
                    ) },
                label = { Text("Календарь") },
            )
            // Assistant calls warmCachedLocation first and then clears focus.
            NavigationBarItem(
                selected = select == Bottom.Assistant,
                onClick =
                    {
                        model.warmCachedLocation()
                        focus.clearFocus(true)
                    },
                icon =
                    { Icon(
                        imageVector = Icons.Outlined.Psychology,
                        contentDescription = "Ассистент",
                    ) },
                label = { Text("Ассистент") },
            )
            NavigationBarItem(
                selected = select == Bottom.Profile,
                onClick =
                    {
                        if (dest == Destination.Account) {
                            // Profile resets the account flow to its root only when dest is
                            // already Account.
                            account.goAccountRoot()
                        }
                        focus.clearFocus(true)
                    },
                icon =
                    { Icon(
                        imageVector = Icons.Outlined.Person,
                        contentDescription = "Профиль",
                    ) },
                label = { Text("Профиль") },
            )
        }
    }
        }
    }
}
