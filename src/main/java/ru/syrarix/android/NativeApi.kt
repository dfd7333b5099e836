package ru.syrarix.android

import java.security.SecureRandom
import org.json.JSONObject

/** Objects of the array under [key]; a missing array gives an empty list. */
fun JSONObject.rows(key: String = "items"): List<JSONObject> =
    optJSONArray(key)?.let { nested -> (0 until nested.length()).mapNotNull(nested::optJSONObject) }.orEmpty()

/** A missing or null value yields [fallback] instead of the literal "null". */
fun JSONObject.text(key: String, fallback: String = ""): String =
    if (isNull(key)) fallback else optString(key, fallback)

/**
 * Deep copy by serializing and reparsing, so nested objects and arrays are not shared with the
 * source object.
 */
fun JSONObject.copyJson(): JSONObject = JSONObject(toString())

/** Random 32-byte key as lowercase hex. */
fun requestKey(): String = ByteArray(32).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
