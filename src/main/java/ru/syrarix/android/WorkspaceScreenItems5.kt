package ru.syrarix.android

import org.json.JSONObject

/**
 * Ignores the item and always returns null, whatever its content.
 */
val WorkspaceScreenItems5 = { _: JSONObject -> null }
