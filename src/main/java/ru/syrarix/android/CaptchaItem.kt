/*
 * Wraps the captcha section in a profile card so it can sit as one item in a lazy list.
 */
package ru.syrarix.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import org.json.JSONObject

@Composable
internal fun LazyItemScope.CaptchaItem(deletionCaptcha: JSONObject, captchaAnswer: String?, captchaProvider: String, model: NativeModel) {
    ProfileCard { CaptchaSection(deletionCaptcha, captchaAnswer, captchaProvider, model) }
}
