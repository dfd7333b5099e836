/*
 * Draws the default auto-renew switch, which writes each new value into the model's form under the
 * given key, followed by explanations of how renewal behaves.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

internal class AccountSettingsRenewContent(
    private val checked: Boolean,
    private val model: NativeModel,
    private val key: String,
    private val enabled: Boolean,
    private val content: JSONObject,
    private val extension: String,
) {
    @Composable
    fun ColumnScope.invoke() {
        SettingsSwitch(
            "Автопродление по умолчанию",
            checked,
            { model.edit(key, it) },
            "Для новых объявлений",
            enabled,
        )
        SettingsDivider()
        // The unlimited-term text appears only when the key is present and equals 0; a missing key
        // also reads as 0 but gets the renewal sentence with the caller's extension text.
        SettingsExplanation(
            if (content.has("renew_days") && content.optInt("renew_days") == 0)
                "Сейчас публикации бессрочные. Автопродление применяется к объявлениям со сроком действия."
            else
                "Когда срок активного объявления закончится, Кдвито бесплатно продлит его $extension.",
        )
        SettingsExplanation("Выбор можно изменить при подаче и в карточке своего объявления.")
    }
}
