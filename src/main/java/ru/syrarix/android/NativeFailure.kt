package ru.syrarix.android

import org.json.JSONObject

/** Native call failure with status, error code and optional data. */
class NativeFailure(val status: Int, val code: String, message: String, val data: JSONObject? = null) : Exception(message)
