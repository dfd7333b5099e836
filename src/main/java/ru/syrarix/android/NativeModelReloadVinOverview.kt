/*
 * Loads the VIN overview for the listing id in the target.
 */
package ru.syrarix.android

import org.json.JSONObject

internal suspend fun NativeModel.vinOverview(target: Destination): JSONObject = loadVinOverview(target.id)
