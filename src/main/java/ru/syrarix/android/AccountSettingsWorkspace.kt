/*
 * Renders one account settings section as a scrolling Compose list, built from the server page in
 * model.content. The entry point checks that the page describes the requested section, indexes its
 * actions by name and picks a renderer for that section. The renderers read the page's "entries",
 * "fields" and "actions" arrays. User input goes into model.form through model.edit, and the
 * server is called through model.action. All controls are disabled while the model is loading or
 * working, and SessionsScreen redirects to the devices section.
 */
package ru.syrarix.android

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
fun AccountSettingsWorkspace(
    model: NativeModel,
    section: String,
    onDeviceAlerts: () -> Unit,
) {
    val page = model.content
    // Draws nothing until model.content describes the requested section, for example while the
    // previous section's page is still loaded.
    if (text(page, "section") != section) return
    // associateBy keeps the last row when two rows share an action name, and every lookup below
    // goes by that name.
    val actions = rows(page, "actions").associateBy { text(it, "action") }
    // One flag gates every button, chip and field below, so nothing can fire a second action while
    // a load or an action is in progress.
    val enabled = !model.loading && !model.working

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = navigationScreenPadding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Each known section has its own layout; any other section falls back to the generic
        // renderer, with headings taken from the page's title and subtitle.
        when (section) {
            "security" -> {
                item { ProfileHeading("Пароль и проверка", "Код из письма и текущий пароль") }
                item { SecurityContent(page, enabled, model) }
                // The devices list is a separate section, so this item navigates to it instead of
                // showing sessions inline.
                item { SettingsGroup { SettingsItem("Устройства и входы", "Активные сеансы", onClick = { model.navigate(Destination("workspace", "security-devices")) }) } }
            }
            "security-devices" -> item { SecurityDevicesContent(model, page, actions, enabled) }
            "settings" -> {
                item { ProfileHeading("Оповещения", "Выбор разрешений и событий") }
                item { SettingsAlertsContent(onDeviceAlerts) }
                item { SettingsEmailContent(model, page, actions, enabled) }
            }
            "publication-settings" -> {
                item { ProfileHeading("Публикация", "Репутация для покупателей") }
                item { AccountSettingsPublicationItem(page, actions, model, enabled) }
            }
            else -> {
                item {
                    ProfileHeading(
                        text(page, "title").ifBlank { "Раздел профиля" },
                        text(page, "subtitle").ifBlank { "Настройки аккаунта" },
                    )
                }
                item { DefaultContent(section, actions, page, model, enabled) }
            }
        }
    }
}

@Composable
private fun SecurityContent(page: JSONObject, enabled: Boolean, model: NativeModel) {
    val actions = rows(page, "actions").associateBy { text(it, "action") }
    val fields = rows(page, "fields").associateBy { text(it, "key") }
    SettingsExplanation("Письмо появляется только там, где резервный вход действительно нужен, и подтверждается на телефоне, где оно пришло.")
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each mode chip maps to one security action; a chip is selected when the page's "mode"
        // field has that value, and tapping it does nothing if the page lacks the matching action.
        listOf("password", "recovery", "email").forEach { mode ->
            val action = actions[when(mode){"password"->"account.security.password"; "recovery"->"account.security.recovery"; else->"account.security.email"}]
            FilterChip(selected = fields["mode"]?.optString("value")==mode, onClick={ if(action!=null) model.action(action) }, enabled=enabled, label={Text(when(mode){"password"->"Пароль"; "recovery"->"Код дня"; else->"Письмо"})})
        }
    }
    Spacer(Modifier.height(6.dp))
    SettingsGroup(model.status) {
        rows(page, "fields").forEach { SecurityField(model, it, enabled, true) }
        // The verify action wins only in email mode; otherwise update is used, then recovery, then
        // email. For example, in mode "password" with both verify and update offered, the button
        // runs update.
        val verifyChange = actions["account.security.verify"]?.takeIf { fields["mode"]?.optString("value") == "email" }
            ?: actions["account.security.update"]
        val mainAction = verifyChange ?: actions["account.security.recovery"] ?: actions["account.security.email"]
        if (mainAction != null) {
            // A "code" field on the page means a code is expected. SecurityField keeps that input
            // to at most six digits, so a length of exactly 6 means the code is complete.
            val verificationRequired = fields.containsKey("code")
            Button(
                onClick = { model.action(mainAction) },
                enabled = enabled && (!verificationRequired || model.form.optString("code").length == 6),
                modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp),
            ) { Text(text(mainAction, "label")) }
        }
    }
}

@Composable
private fun SecurityDevicesContent(model: NativeModel, page: JSONObject, actions: Map<String, JSONObject>, enabled: Boolean) {
    // Without a "devices" entry the page has not delivered sessions yet, so a heading, progress
    // bar and the model status are shown instead.
    val devices = rows(page, "entries").firstOrNull { text(it, "entry_id") == "devices" }
    if (devices == null) {
        ProfileHeading(text(page, "title").ifBlank { "Устройства и входы" }, text(page, "subtitle").ifBlank { "Активные сеансы" })
        LinearProgressIndicator(Modifier.fillMaxWidth())
        SettingsGroup(null) { SettingsExplanation("Загружаем устройства..."); if (model.status.isNotBlank()) Text(model.status) }
    } else AccountDevices(model, devices, actions, enabled)
}

@Composable
private fun SettingsAlertsContent(onDeviceAlerts: () -> Unit) {
    SettingsGroup("Этот телефон") {
        // The device permission check is left to the caller through onDeviceAlerts.
        SettingsItem("Разрешения устройства", "Push, точное напоминание и возврат после перезагрузки", "Проверить", {}, false) { onDeviceAlerts() }
    }
}

@Composable
private fun SettingsEmailContent(model: NativeModel, page: JSONObject, actions: Map<String, JSONObject>, enabled: Boolean) {
    val item = rows(page, "entries").firstOrNull { text(it, "entry_id") == "email-notifications" }
    // While the email-notifications entry is missing, only a placeholder group is shown.
    if (item == null) SettingsGroup("Электронная почта") { SettingsExplanation("Сохраняем текущий выбор...") }
    else EmailSettings(model, item, actions["account.settings.email"], enabled)
}

@Composable
fun SettingsExplanation(message: String) {
    // Blank text renders nothing, so callers can pass optional server text such as "lead" straight
    // through.
    if (message.isBlank()) return
    Text(message, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(horizontal = 15.dp, vertical = 10.dp))
}

@Composable
internal fun EmailSettings(model: NativeModel, settings: JSONObject, action: JSONObject?, enabled: Boolean) {
    // Holds the name of the single open group, or null when all are collapsed; opening one group
    // closes any other.
    val expanded = rememberSaveable { mutableStateOf<String?>(null) }
    val fields = rows(settings, "fields").filter { text(it, "key").startsWith("mail_") }
    val groups = fields.groupBy { text(it, "group", "События") }
    // Unsaved changes exist when any form value differs from the server "value". optBoolean reads
    // a missing key as false, so a field with value true and no form entry counts as changed.
    val dirty = groups.values.flatten().any { model.form.optBoolean(text(it, "key")) != it.optBoolean("value") }
    val canSave = enabled && dirty
    SettingsGroup("Электронная почта") {
        SettingsExplanation("Выберите, о каких событиях Лавка будет писать на почту. Письма с кодами входа и важными событиями безопасности остаются включёнными.")
        groups.forEach { (group, groupFields) ->
            SettingsDivider()
            val opened = expanded.value == group
            // Counts switches that are on in the form, not on the server, so the summary follows
            // unsaved edits, e.g. "Включено 2 из 5".
            val enabledCount = groupFields.count { model.form.optBoolean(text(it, "key")) }
            SettingsItem(group, "Включено $enabledCount из ${groupFields.size}", if (opened) "Свернуть" else null) {
                expanded.value = if (opened) null else group
            }
            if (opened) {
                groupFields.forEach { field ->
                    val key = text(field, "key")
                    // Toggles only write to model.form; nothing reaches the server until the save
                    // button runs the action.
                    SettingsSwitch(text(field, "label"), model.form.optBoolean(key), { model.edit(key, it) }, emailEventDescription(key), enabled)
                }
            }
        }
    }
    if (action != null) {
        Spacer(Modifier.height(12.dp))
        // Saving is possible only when some toggle differs from the server value and the model is
        // idle.
        Button(onClick={model.action(action)}, enabled=canSave, modifier=Modifier.fillMaxWidth(), content={Text("Сохранить почтовые уведомления")})
    }
}

/**
 * Known email event keys get a one-line description under their switch; any other key returns
 * null.
 */
private fun emailEventDescription(key: String): String? = when(key){
    "mail_listing_published" -> "Когда объявление появится в каталоге."
    "mail_listing_pending" -> "После отправки объявления модератору."
    "mail_listing_rejected" -> "Если модератор попросит исправить объявление."
    "mail_listing_expiring" -> "Напоминание до окончания публикации."
    "mail_listing_expired" -> "Когда срок публикации закончится."
    "mail_listing_renewed" -> "Когда срок публикации будет продлён."
    "mail_booking_reminder" -> "Письмо перед началом записи на услугу."
    "mail_chat_unread" -> "Напоминание о сообщениях, которые вы ещё не открыли."
    "mail_wallet_credit" -> "Письмо о поступлении KD в кошелёк."
    "mail_wallet_debit" -> "Письмо о расходе KD из кошелька."
    "mail_notification" -> "Копия нового уведомления из личного кабинета."
    else -> null
}

@Composable
private fun AccountDevices(model: NativeModel, devices: JSONObject, actions: Map<String, JSONObject>, enabled: Boolean) {
    // Holds what the open dialog confirms: "all", "others" or a session id; null means no dialog.
    val confirm = rememberSaveable { mutableStateOf<String?>(null) }
    val filter = rememberSaveable { mutableStateOf("all") }
    // The number of shown sessions starts over whenever the platform filter changes.
    val shownSessions = rememberSaveable(filter.value) { mutableIntStateOf(4) }
    val entries = rows(devices, "entries")
    // The current device is the first entry flagged current, or else the first whose body contains
    // the marker text.
    val current = entries.firstOrNull { it.optBoolean("current") || text(it,"body").contains("Это устройство") }
    // Compares by identity, so only that exact row is left out, even if another row has equal
    // content.
    val others = entries.filter { it !== current }
    val visibleOthers = others.filter { session ->
        val platform = text(session, "platform").ifBlank { if (text(session, "body").startsWith("Сайт")) "site" else "android" }
        filter.value == "all" || filter.value == platform
    }
    // A missing or zero session_limit means no limit is shown; session_count falls back to the
    // number of entries. With a limit of 5 and a count of 5, the warning below appears.
    val max = devices.optInt("session_limit"); val count = devices.optInt("session_count", entries.size)
    ScreenHeading("Устройства и входы", if(max>0)"Активных сеансов $count из $max" else "Активных сеансов $count", selected=true) { Icon(Icons.Filled.Phone, contentDescription = null) }
    SettingsExplanation("Сеанс — сохранённый вход в браузере или приложении. Чтобы завершить его, выйдите из аккаунта.")
    if (max>0 && count>=max) SettingsExplanation("Достигнут предел в $max сеансов. При следующем входе самый давний сеанс завершится.")
    if(current!=null) SettingsGroup("Это устройство"){
        DeviceReadout(current, showButton = false) { }
    }
    // Signing out the other sessions is offered only when other sessions exist; signing out of all
    // sessions is offered only when the page reports a limit.
    if (others.isNotEmpty()) OutlinedButton({confirm.value="others"}, Modifier.fillMaxWidth(), enabled=enabled, content={Text("Выйти на остальных устройствах")})
    if (max>0) OutlinedButton({confirm.value="all"}, Modifier.fillMaxWidth(), enabled=enabled, content={Text("Выйти на всех устройствах")})
    if (others.isNotEmpty()) {
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement=Arrangement.spacedBy(8.dp)){
            listOf("all" to "Все", "android" to "Приложение", "site" to "Сайт").forEach {(key,label)-> FilterChip(selected=filter.value==key, onClick={filter.value=key}, label={Text(label)}) }
        }
        SettingsGroup("Другие входы"){
            if(visibleOthers.isEmpty()) SettingsExplanation("В этой группе нет активных входов.")
            // At most shownSessions rows are drawn. With 10 visible sessions and 4 shown,
            // "Показать ещё" reports 6 more; two taps raise the count to 12, which is not below
            // 10, so the item disappears.
            visibleOthers.take(shownSessions.intValue).forEachIndexed { index, session ->
                if (index>0) SettingsDivider()
                val sessionId = text(session, "session_id")
                // A row gets its own exit button only when the session has an id to revoke.
                DeviceReadout(session, showButton = enabled && sessionId.isNotBlank()) { confirm.value = sessionId }
            }
            if (shownSessions.intValue < visibleOthers.size) SettingsItem("Показать ещё", "${visibleOthers.size-shownSessions.intValue} сеансов") { shownSessions.intValue += 4 }
        }
    } else SettingsGroup { Text("На этом аккаунте больше нет активных входов.", modifier=Modifier.padding(15.dp)) }
    // The revoke action receives "all", "others" or the session id followed by "\nyes". When the
    // page has a current_password field, confirming stays disabled until a password is typed.
    confirm.value?.let { sessionId ->
        val all = sessionId == "all"; val others = sessionId == "others"
        // Only used for the single-session title; it stays null for "all" and "others" unless a
        // session carries that id.
        val selected = entries.firstOrNull { text(it, "session_id") == sessionId }
        val action = actions["account.security.revoke"]
        val password = rows(devices, "fields").firstOrNull { text(it, "key") == "current_password" }
        AppAlertDialog(
            { confirm.value = null },
            { action?.let { Button({ model.action(it, if(all)"all" else if(others)"others" else "$sessionId\nyes"); confirm.value=null }, enabled=enabled && (password==null || model.form.optString("current_password").isNotBlank()), content={Text("Подтвердить выход")}) } ?: Text("Подтверждение появится после письма с кодом.") },
            { TextButton({confirm.value=null}, content={Text("Закрыть")}) },
            title = { Text(if (all) "Выйти на всех устройствах?" else if (others) "Завершить остальные сеансы?" else "Завершить этот вход?") },
            text = {
                Column(verticalArrangement=Arrangement.spacedBy(10.dp)){
                    Text(if(all)"Из аккаунта выйдут и на этом телефоне." else if(others)"На этом телефоне вы останетесь в аккаунте." else selected?.let{text(it,"title")}.orEmpty())
                    // Without a revoke action, the dialog shows the email code flow in place of
                    // the password field.
                    if (action == null) {
                        Text("Чтобы завершить вход, подтвердите действие кодом из письма.")
                        SecurityEmailVerification(model, devices, actions, enabled)
                    } else password?.let { SecurityField(model, it, enabled, indented = false) }
                }
            },
        )
    }
}

@Composable
private fun DeviceReadout(device: JSONObject, showButton: Boolean, onExit: () -> Unit) {
    val last = text(device, "last_seen")
    // When last_seen is present, the caption is built from the platform and that time; otherwise
    // the server body is shown as is.
    val body = if (last.isBlank()) text(device, "body") else {
        (if (text(device,"platform")=="site") "Веб-сайт" else "Приложение Android") + " · Активность " + last
    }
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 15.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(text(device, "title"), style = MaterialTheme.typography.titleSmall)
            ProfileCaption(body)
            if (text(device, "signed_in").isNotBlank()) ProfileCaption("Вход " + text(device, "signed_in"))
        }
        if (showButton) TextButton(onExit) { Text("Выйти") }
    }
}

@Composable
internal fun SecurityEmailVerification(model: NativeModel, settings: JSONObject, actions: Map<String, JSONObject>, enabled: Boolean) {
    // With no code field the button sends the email, through account.security.email; once a code
    // field appears, the same button verifies and needs exactly six characters.
    val fields = rows(settings, "fields"); val code = fields.firstOrNull{ text(it,"key")=="code" }
    code?.let { SecurityField(model, it, enabled, indented = false) }
    val action = actions[if(code==null)"account.security.email" else "account.security.verify"]
    if (action != null) FilledTonalButton({ model.action(action) }, Modifier.fillMaxWidth(), enabled=enabled && (code==null || text(model.form,"code").length==6), content={Text(text(action,"label"))})
    // Resending is offered only while a code is awaited and the page still provides the email
    // action.
    if (code != null) actions["account.security.email"]?.let { TextButton({model.action(it)}, enabled=enabled, content={Text("Отправить код повторно")}) }
}

@Composable
internal fun SecurityField(model: NativeModel, field: JSONObject, enabled: Boolean, indented: Boolean = true) {
    val key = text(field,"key"); val password=text(field,"type")=="password"; val value=text(model.form,key)
    // Code input keeps digits only, up to six; other fields are cut to 128 characters.
    // Password-type fields are masked with a password keyboard, and every other type gets a
    // numeric keyboard.
    OutlinedTextField(value,{model.edit(key, if(key=="code") it.filter { c -> c in '0'..'9' }.take(6) else it.take(128))},Modifier.fillMaxWidth().padding(horizontal = if (indented) 14.dp else 0.dp, vertical=4.dp), enabled=enabled,label={Text(text(field,"label"))},visualTransformation=if(password)PasswordVisualTransformation() else VisualTransformation.None, keyboardOptions=KeyboardOptions(keyboardType=if(password)KeyboardType.Password else KeyboardType.Number), singleLine=true)
}

@Composable
internal fun ProfileHeading(title: String, subtitle: String) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
        // A blank subtitle is left out, so the title stands alone.
        if (subtitle.isNotBlank()) ProfileCaption(subtitle)
    }
}

/**
 * Any other account section as the server describes it: the lead, its entries, its fields and a
 * button per action.
 */
@Composable
private fun DefaultContent(section: String, actions: Map<String, JSONObject>, page: JSONObject, model: NativeModel, enabled: Boolean) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        SettingsExplanation(text(page, "lead"))
        rows(page, "entries").forEach { entry ->
            ProfileCard { with(ProfileEntryContent(entry, section, model)) { Content() } }
        }
        val fields = rows(page, "fields")
        // Fields are grouped under model.status as the caption and are indented.
        if (fields.isNotEmpty()) SettingsGroup(model.status) { fields.forEach { SecurityField(model, it, enabled) } }
        // One full-width button per action, in the order each action name first appeared in the
        // page.
        actions.values.forEach { action ->
            Button({ model.action(action) }, Modifier.fillMaxWidth(), enabled = enabled) { Text(text(action, "label")) }
        }
    }
}

/**
 * The sessions route. Sessions are managed on the account's devices page, which opens in its place.
 */
@Composable
internal fun SessionsScreen(model: NativeModel) {
    // Keyed on model, so the redirect runs once per model instance rather than on every
    // recomposition.
    LaunchedEffect(model) { model.navigate(Destination("workspace", "security-devices"), replace = true) }
}
