/*
 * Renders the verified-phone card and the consent settings list from a NativeModel's JSON content,
 * and turns masked phone strings into display masks. verifiedPhoneMask takes the masked number
 * from phone_summary or from the lead text, then passes it to profilePhoneMask, which returns null
 * when neither regex matches. Every settings tap sends that row's JSON action to model.action.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Verified
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
internal fun VerifiedPhoneCard(mask: String, canChange: Boolean) {
    ProfileCard {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            ProfileIcon { Icon(Icons.Rounded.Verified, contentDescription = null) }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                ProfileCaption("Номер в профиле")
                Text(mask, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
                ProfileSuccess("Номер подтверждён")
            }
        }
        if (!canChange) ProfileCaption("Смена номера временно недоступна.")
    }
}

/**
 * Matches a whole "+7 " prefix, nine asterisks and one digit, e.g. "+7 *********5".
 */
private val maskedPhonePattern = Regex("""\+7 \*{9}\d""")
/**
 * Needs exactly one trailing digit: "+*****2" matches, "+****12" does not.
 */
private val otherMaskedPhonePattern = Regex("""\+\*+[0-9]""")

@Composable
internal fun PrivacySettingsScreen(model: NativeModel) {
    val content = model.content
    // Nothing is rendered unless the section is "consents".
    if (text(content, "section") != "consents") return
    // Entries without actions are dropped, and each kept entry is paired only with its first
    // action.
    val rowsList = rows(content, "entries").mapNotNull { row -> rows(row, "actions").firstOrNull()?.let { row to it } }
    // A missing data object or purpose counts as an empty string, so that entry joins the
    // non-marketing group.
    val (marketing, other) = rowsList.partition { (_, action) ->
        action.optJSONObject("data")?.let { text(it, "purpose") }.orEmpty().startsWith("marketing.")
    }
    LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = navigationScreenPadding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        item { ProfileHeading("Доступность данных", "") }
        // An empty group emits no item, and the title is the lazy item key, so the two titles must
        // differ.
        listOf("Видимость данных" to other, "Реклама" to marketing).forEach { (title, group) ->
            if (group.isNotEmpty()) item(key = title) {
                SettingsGroup(title = title) {
                    group.forEachIndexed { index, (entry, action) ->
                        if (index > 0) SettingsDivider()
                        // The "allowed" flag decides the status when present, otherwise the body
                        // text is compared; items are disabled while loading or working.
                        SettingsItem(
                            text(entry, "title"),
                            if (entry.optBoolean("allowed", text(entry, "body") == "Показ разрешён")) "Разрешено" else "Отключено",
                            enabled = !model.loading && !model.working,
                            onClick = { model.action(action) },
                        )
                    }
                }
            }
        }
        val personalActions = rows(content, "actions")
        if (personalActions.isNotEmpty()) item {
            SettingsGroup(title = "Профиль и данные") {
                personalActions.forEachIndexed { index, action ->
                    if (index > 0) SettingsDivider()
                    SettingsItem(
                        text(action, "label"),
                        enabled = !model.loading && !model.working,
                        onClick = { model.action(action) },
                    )
                }
            }
        }
    }
}

internal fun profilePhoneMask(maskedNumber: String): String? {
    // The short form only swaps asterisks for bullets and is not regrouped.
    if (otherMaskedPhonePattern.matches(maskedNumber)) {
        return maskedNumber.replace('*', '•')
    }
    val digits = when {
        // The last ten characters are the nine asterisks plus the digit, so "+7 *********5"
        // becomes "+7 ••• ••• •• •5".
        maskedPhonePattern.matches(maskedNumber) -> maskedNumber.takeLast(10).replace('*', '•')
        else -> return null
    }
    return "+7 ${digits.take(3)} ${digits.substring(3, 6)} ${digits.substring(6, 8)} ${digits.takeLast(2)}"
}

internal fun verifiedPhoneMask(content: JSONObject): String? {
    val summary = content.optJSONObject("phone_summary")
    // Without a phone summary, the mask is taken from the lead text instead.
    val masked = if (summary != null) {
        // Once a summary exists, its verified flag alone decides, and the lead is not consulted.
        summary.takeIf { it.optBoolean("verified") }?.let { text(it, "masked_number") }
    } else {
        // find searches anywhere in the lead, but the lead must also contain the confirmed
        // wording.
        maskedPhonePattern.find(text(content, "lead"))?.value
            ?.takeIf { text(content, "lead").contains("подтверждён") }
    }
    // A summary number that matches neither pattern still yields null.
    return masked?.let(::profilePhoneMask)
}
