/*
 * Archives or restores a VIN report, drops its row from the loaded content, reloads and shows a
 * notice.
 */
package ru.syrarix.android

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun NativeModel.setVinReportArchivedRequest(id: String, archived: Boolean) {
    api.call(
        "vin.archive",
        payload = JSONObject().put("report", id).put("archive", archived),
        token = requireNotNull(token)
    )
    // The row is dropped for both archive and restore.
    val items = JSONArray(content.rows().filter { it.text("id") != id })
    content = copyJson(content).put("items", items)
    reload(keepOffline = true)
    setNotice(
        if (archived) "Отчёт перенесён в архив."
        else "Отчёт возвращён из архива."
    )
}
