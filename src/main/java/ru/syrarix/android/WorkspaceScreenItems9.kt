package ru.syrarix.android

import org.json.JSONObject

val WorkspaceScreenItems9 = { _: JSONObject -> null }
