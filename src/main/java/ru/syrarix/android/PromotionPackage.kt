/*
 * Holds one priced promotion offer and derives Russian display labels for its duration and bump
 * count.
 */
package ru.syrarix.android

import org.json.JSONObject

internal data class PromotionPackage(
    val service: PromotionService,
    val days: Int,
    val price: Long,
    val bumps: Int,
    val interval: Int,
    val reason: String,
    val action: JSONObject?
) {
    /**
     * Any days value other than 1 or 3 is labelled as seven days.
     */
    val duration get() = when (days) {
        1 -> "1 день"
        3 -> "3 дня"
        else -> "7 дней"
    }

    val bumpCount get() = when {
        bumps == 1 -> "1 поднятие"
        bumps in 2..4 -> "$bumps поднятия"
        else -> "$bumps поднятий"
    }
}
