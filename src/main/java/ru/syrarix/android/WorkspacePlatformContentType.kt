/*
 * Gives every item the same null content type.
 */
package ru.syrarix.android

import org.json.JSONObject

val WorkspacePlatformContentType = { _: JSONObject -> null }
