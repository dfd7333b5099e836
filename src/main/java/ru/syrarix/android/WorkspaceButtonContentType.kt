/*
 * Gives every JSONObject item the same null content type.
 */
package ru.syrarix.android

import org.json.JSONObject

val WorkspaceButtonContentType = { _: JSONObject -> null }
