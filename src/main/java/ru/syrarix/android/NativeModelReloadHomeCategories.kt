package ru.syrarix.android

import org.json.JSONObject

/**
 * Private alias for loadHomeCategories, visible only within this file.
 */
private suspend fun NativeModel.homeCategories(): List<JSONObject> = loadHomeCategories()
