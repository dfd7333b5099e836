/*
 * Lists the three promotion kinds, each with a string id plus a Russian title and subtitle for
 * display.
 */
package ru.syrarix.android

internal enum class PromotionService(
    val id: String,
    val title: String,
    val subtitle: String
) {
    Bump("bump", "Поднять объявление", "Выше в выдаче по актуальности"),
    Highlight("highlight", "Выделить цветом", "Заметный фон карточки"),
    Vip("vip", "Приоритет", "Блок продвигаемых объявлений, выделение и поднятия")
}
