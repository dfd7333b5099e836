/*
 * Shows a security-check heading and a captcha built from the deletion captcha JSON, and sends
 * each answer into model fields that depend on the provider.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight

import org.json.JSONObject

@Composable
internal fun ColumnScope.CaptchaSection(deletionCaptcha: JSONObject, captchaAnswer: String?, captchaProvider: String, model: NativeModel) {
    Text("Проверка безопасности", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
    // captchaAnswer!! throws on null, so callers must pass a non-null answer. The remembered
    // lambdas stay the same across recompositions until their keys change. The captcha is enabled
    // only while the model is neither working nor loading.
    RegistrationCaptcha(
        RegistrationForm("", deletionCaptcha),
        captchaAnswer!!,
        remember(captchaProvider, deletionCaptcha, model) {
            { answer: String ->
                // The local provider also needs the issued challenge id and proof alongside the answer
                if (captchaProvider == "local") {
                    // getJSONObject and getString throw if the challenge, its id or its proof is
                    // missing.
                    val challenge = deletionCaptcha.getJSONObject("challenge")
                    model.edit("challenge_id", challenge.getString("id"))
                    model.edit("challenge_proof", challenge.getString("proof"))
                    model.edit("captcha_answer", answer)
                } else {
                    model.edit("captcha_token", answer)
                }
            }
        },
        remember(model) { { model.reload() } },
        !model.working && !model.loading,
    )
}
