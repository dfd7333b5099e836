package ru.syrarix.android

import org.json.JSONObject

/**
 * Only the destination id and token reach loadListingSocial.
 */
private suspend fun NativeModel.listingSocial(target: Destination, token: String): JSONObject =
    loadListingSocial(target.id, token)
