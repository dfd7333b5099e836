/*
 * Loads social data for the target listing id with the given token.
 */
package ru.syrarix.android

import org.json.JSONObject

internal suspend fun NativeModel.listingSocial(target: Destination, token: String?): JSONObject =
    loadListingSocial(target.id, token)
