/*
 * Requests a new VIN report with consent, then opens the report whose id the response returns.
 */
package ru.syrarix.android

import org.json.JSONObject

internal suspend fun NativeModel.startVinReport(key: String, manualVin: String?) {
    val payload = JSONObject().put("consent", true).put("key", key)
    // Without a manual VIN, the current destination's id is sent instead.
    if (manualVin == null) payload.put("id", destination.id) else payload.put("vin", manualVin)
    val response = api.call("vin.create", token = requireNotNull(token), payload = payload) as JSONObject
    working = false
    openVinReport(response.getString("id"))
}
