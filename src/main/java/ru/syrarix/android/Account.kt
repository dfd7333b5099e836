/*
 * Checks the token format (32 hex, a dot, 64 hex) and maps JSON to AccountProfile. A missing name
 * or email throws.
 */
package ru.syrarix.android

import org.json.JSONObject

internal val validToken = Regex("[a-f0-9]{32}\\.[a-f0-9]{64}")

internal fun JSONObject.toProfile() = AccountProfile(
    name = getString("name"),
    email = getString("email"),
    verified = optBoolean("verified"),
)
