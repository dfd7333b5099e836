/*
 * Tabs for the owner's listings by status, each with a status key, a label and a hint for an empty
 * list. params and fromParams convert a tab to and from JSON params.
 */
package ru.syrarix.android

import org.json.JSONObject

enum class OwnerListingTab(val status: String, val label: String, val emptyHint: String) {
    Active("active", "", "Здесь появятся опубликованные объявления."),
    Pending("pending", "На проверке", "Здесь появятся объявления, отправленные на модерацию."),
    Rejected("rejected", "", "Здесь появятся объявления, которые нужно исправить."),
    Archive("archived", "", "Здесь будут снятые объявления и объявления с истёкшим сроком.");

    fun params(): String = if (this == Active) "{}" else JSONObject().put("status", status).toString()

    companion object {
        // A missing or unknown status falls back to Active, which matches the empty object that
        // Active writes.
        fun fromParams(params: JSONObject): OwnerListingTab = entries.firstOrNull { it.status == params.text("status") } ?: Active
    }
}
