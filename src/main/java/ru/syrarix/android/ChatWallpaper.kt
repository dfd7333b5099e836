/*
 * Lists the chat wallpaper choices, each with a display label, three-colour day and night palettes
 * and an optional illustration drawable, and maps saved names back to entries.
 */
package ru.syrarix.android

import androidx.annotation.DrawableRes
import androidx.compose.ui.graphics.Color

/**
 * Omitted arguments leave the palettes empty and the illustration null, as for Default.
 */
enum class ChatWallpaper(val label: String, private val day: List<Color> = emptyList(), private val night: List<Color> = emptyList(), @DrawableRes val illustration: Int? = null) {
    /**
     * Default has no colours, so palette returns an empty list for either theme.
     */
    Default("По умолчанию"),
    Space("Космос", listOf(Color(0xFFF1F2FB),Color(0xFFD5DCF8),Color(0xFFE7E5F5)), listOf(Color(0xFF141725),Color(0xFF263052),Color(0xFF1C2038)), R.drawable.kd_chat_art_space),
    Mountains("Горы", listOf(Color(0xFFF3F6EC),Color(0xFFCDDFD2),Color(0xFFE4EDE8)), listOf(Color(0xFF172320),Color(0xFF284136),Color(0xFF1D2B29)), R.drawable.kd_chat_art_mountains),
    Waves("Морской бриз", listOf(Color(0xFFF0F7F8),Color(0xFFCBE4E7),Color(0xFFE0EBF5)), listOf(Color(0xFF152229),Color(0xFF21444E),Color(0xFF182A3C)), R.drawable.kd_chat_art_coast),
    /**
     * Route has no drawable, yet isIllustrated still counts it as illustrated.
     */
    Route("Маршрут", listOf(Color(0xFFF5F5EA),Color(0xFFDFE5C8),Color(0xFFE8EFE2)), listOf(Color(0xFF1D261F),Color(0xFF35452F),Color(0xFF1D2D24))),
    Sky("Горизонт", listOf(Color(0xFFE8F0F9),Color(0xFFCCDDF1),Color(0xFFF6F8FC)), listOf(Color(0xFF151E2C),Color(0xFF263B55),Color(0xFF162232))),
    Forest("Эвкалипт", listOf(Color(0xFFECF2EE),Color(0xFFD0E3D6),Color(0xFFF1F5EF)), listOf(Color(0xFF152222),Color(0xFF213A35),Color(0xFF142323))),
    Sand("Дюны", listOf(Color(0xFFF6F2EA),Color(0xFFEBDCBE),Color(0xFFFAF6EF)), listOf(Color(0xFF25211F),Color(0xFF403124),Color(0xFF211E20))),
    Lavender("Сумерки", listOf(Color(0xFFF3F0F8),Color(0xFFDEDAEF),Color(0xFFF2EBF5)), listOf(Color(0xFF1E1B2C),Color(0xFF362C4B),Color(0xFF221D30))),
    Graphite("Графит", listOf(Color(0xFFF1F3F5),Color(0xFFDCE3E8),Color(0xFFEEF1F3)), listOf(Color(0xFF181C23),Color(0xFF292F39),Color(0xFF1B2029))),
    Coast("Прилив", listOf(Color(0xFFE8F2F2),Color(0xFFCDE2E6),Color(0xFFE9EFF6)), listOf(Color(0xFF152327),Color(0xFF21414A),Color(0xFF172331))),
    Dusk("Закат", listOf(Color(0xFFF8EEF0),Color(0xFFECD5DC),Color(0xFFF1E9F3)), listOf(Color(0xFF261E29),Color(0xFF3D2B3B),Color(0xFF231D30)));
    /**
     * True for entries with a drawable and for Route.
     */
    val isIllustrated get() = illustration != null || this == Route
    /**
     * Picks the night list for a dark theme and the day list otherwise.
     */
    fun palette(dark: Boolean) = if (dark) night else day
    /**
     * A null or unmatched saved value gives Default, and matching uses the constant's name, not
     * its label.
     */
    companion object {
        // Saved names that are no longer entries map to a replacement; unknown names fall back to Default.
        fun restore(saved: String?) = when (saved) { "Balls" -> Forest; "Dots" -> Graphite; "Smiles" -> Sand; "NightCity" -> Default; else -> entries.firstOrNull { it.name == saved } ?: Default }
    }
}
