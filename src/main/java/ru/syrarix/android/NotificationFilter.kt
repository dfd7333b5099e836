/*
 * Notification list filters, each with a key, a tab label and an empty-state text.
 */
package ru.syrarix.android

import org.json.JSONObject

enum class NotificationFilter(val key: String, val label: String, val empty: String) {
    All("all", "Все", "Уведомлений пока нет"),
    Unread("unread", "Непрочитанные", "Всё прочитано"),
    Read("read", "Прочитанные", "Прочитанных уведомлений пока нет"),
    Archive("archived", "Архив", "В архиве пока пусто");

    /**
     * Counts for All are read under "total"; the other filters use their own key.
     */
    val countKey: String get() = if (this == All) "total" else key

    companion object {
        /**
         * Matches "notice_filter" from the destination's JSON params against the keys, e.g.
         * "archived" gives Archive, while an unknown or missing value such as "archive" falls back
         * to All.
         */
        fun from(destination: Destination) = JSONObject(destination.params)
            .text("notice_filter")
            .let { value -> entries.firstOrNull { it.key == value } } ?: All
    }
}
