/*
 * Automatic media choices, each holding the Russian label shown for it.
 */
package ru.syrarix.android

enum class AutoMedia(val label: String) {
    Always("Всегда"),
    Wifi("Только по Wi-Fi"),
    Manual("Вручную"),
}
