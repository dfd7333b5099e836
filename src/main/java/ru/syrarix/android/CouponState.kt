/*
 * Lists the coupon states, each with a tab label, an empty-list title and a visibility flag.
 */
package ru.syrarix.android

internal enum class CouponState(val label: String, val emptyTitle: String, val alwaysVisible: Boolean = true) {
    Active("Активные", "Активных купонов пока нет"),
    Expired("Просроченные", "Просроченных купонов нет"),
    Used("Использованные", "Использованных купонов нет"),
    /**
     * Revoked and Unavailable are the only states with alwaysVisible set to false.
     */
    Revoked("Отозванные", "Отозванных купонов нет", false),
    Unavailable("Недоступные", "Недоступных купонов нет", false)
}
