/*
 * Supplies the home categories that reload requests in parallel.
 */
package ru.syrarix.android

import org.json.JSONObject

internal suspend fun NativeModel.homeCategories(): List<JSONObject> = loadHomeCategories()
