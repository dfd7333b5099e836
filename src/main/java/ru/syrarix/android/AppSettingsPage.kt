/*
 * Lists the app settings screens with their Russian titles and gives each screen's parent for
 * going back; Storage sits under Media.
 */
package ru.syrarix.android

internal enum class AppSettingsPage(val title: String) {
    Home("Настройки приложения"),
    Notifications("Уведомления и звук"),
    Media("Хранение и загрузка медиа"),
    Storage("Использование памяти"),
    Appearance("Оформление"),
    Help("Помощь"),
    About("О приложении");

    fun parent(): AppSettingsPage? = when (this) {
        Home -> null
        Storage -> Media
        else -> Home
    }
}
