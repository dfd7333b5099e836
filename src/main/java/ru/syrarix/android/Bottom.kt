/*
 * Defines five bottom-navigation tabs, each pairing a Cyrillic label and a Material outlined icon
 * with a Destination built from one or two strings.
 */
package ru.syrarix.android

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Person
import androidx.compose.ui.graphics.vector.ImageVector

// Bottom navigation tabs: label, icon and the destination each one opens.
enum class Bottom(val label: String, val icon: ImageVector, val destination: Destination) {
    /**
     * Declaration order sets each entry's ordinal and the order values() returns.
     */
    Home("Главная", Icons.Outlined.Home, Destination("home")),
    Favorites("Избранное", Icons.Outlined.FavoriteBorder, Destination("favorites")),
    /**
     * Only this entry builds its Destination from two strings.
     */
    Add("Подать", Icons.Outlined.Add, Destination("workspace", "composer")),
    Chats("Чаты", Icons.Outlined.Email, Destination("chat.list")),
    Profile("Профиль", Icons.Outlined.Person, Destination("profile")),
}
