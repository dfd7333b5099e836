/*
 * Pairs a terms version string with a captcha payload held as a JSON object.
 */
package ru.syrarix.android

import org.json.JSONObject

data class RegistrationForm(val termsVersion: String, val captcha: JSONObject)
