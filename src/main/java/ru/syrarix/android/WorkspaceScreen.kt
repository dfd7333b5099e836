package ru.syrarix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every workspace section without a screen of its own, as the server describes it: title and lead,
 * the form error, the fields, a security check, entries, platform statuses, one button per action,
 * connections and profile cards. The composer ("composer") shows its fields in two stages, then a
 * preview with the submit button, and fills the car from its VIN.
 */
@Composable
fun WorkspaceScreen(model: NativeModel, foreground: Boolean) {
    val content = model.content
    val section = model.destination.section
    // Another section's page is not drawn under this one while it loads.
    if (content.text("section").let { it.isNotEmpty() && it != section }) return
    val composer = section == "composer"
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    val stage = rememberSaveable(model.destination) { mutableIntStateOf(0) }
    val formError = rememberSaveable(model.destination) { mutableStateOf("") }
    val invalidField = rememberSaveable(model.destination) { mutableStateOf("") }
    val showVinPreview = rememberSaveable(model.destination) { mutableStateOf(false) }
    val vehicleDetailsOpened = rememberSaveable(model.destination) { mutableStateOf(false) }
    val fields = content.rows("fields")
    val actions = content.rows("actions")
    val search = if (section == "search") null else fields.firstOrNull { it.text("key") == "query" }
        ?.let { actions.firstOrNull { action -> action.text("action") == "search" } }
    val editable = fields.filter { search == null || it.text("key") != "query" }
    // A composer field belongs to the stage it names (0 or 1); stage 2 is the preview.
    val selected = if (composer) editable.filter { it.optInt("stage").coerceIn(0, 1) == stage.intValue } else editable
    // Required fields of the title and the address count as filled when one of their group is.
    val titleFields = editable.filter { it.text("group") == "title" && it.optBoolean("required") }.map { it.text("key") }.toSet()
    val addressFields = editable.filter { it.text("group") == "address" && it.optBoolean("required") }.map { it.text("key") }.toSet()
    // Vehicle details stay folded until opened, unless one of them is already filled.
    val vehicle = editable.filter { it.text("group") == "vehicle" }
    val vehicleShown = vehicleDetailsOpened.value || vehicle.any { !workspaceBlank(model.form.opt(it.text("key"))) }
    val schedules = listingSchedules(selected, editing = true)
    val shown = selected.filter { field ->
        (vehicleShown || field !in vehicle) && schedules.none { it.contains(field) && it.anchor !== field }
    }
    val submitAction = content.optJSONObject("submit")
    val deletionCaptcha = content.optJSONObject("captcha")
    val captchaProvider = deletionCaptcha?.text("provider").orEmpty()
    val captchaAnswer = model.form.text(if (captchaProvider == "local") "captcha_answer" else "captcha_token")
    val needsCaptcha = content.optBoolean("needs_captcha") && captchaAnswer.isBlank()
    val publicationBlocked = content.optBoolean("publication_blocked")
    val phoneCall = content.optJSONObject("phone_call")
    val enabled = !model.working && !model.loading
    // A confirmation by call is checked again when the app comes back from the dialer.
    val left = remember { mutableStateOf(false) }
    LaunchedEffect(foreground) {
        if (!foreground) left.value = true
        else if (left.value) {
            left.value = false
            if (phoneCall != null) model.reload(keepOffline = true)
        }
    }
    Column(Modifier.fillMaxSize()) {
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            state = listState,
            contentPadding = navigationScreenPadding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (content.text("title").isNotBlank()) {
                item { ProfileHeading(content.text("title"), content.text("subtitle")) }
            }
            if (content.text("lead").isNotBlank()) item { with(LeadItem(content)) { Item() } }
            if (formError.value.isNotBlank()) item { FormErrorItem(formError)(this) }
            val readiness = content.rows("readiness")
            if (composer && (readiness.isNotEmpty() || publicationBlocked)) {
                item { with(WorkspaceSurfaceItem(readiness, publicationBlocked, model)) { invoke() } }
            }
            if (search != null) item { with(WorkspaceSearchItem(model, fields, search)) { invoke() } }
            if (composer && stage.intValue == 2) {
                item { WorkspaceFormContent(model, stage, scope, listState)() }
            } else if (composer || section == "search") {
                items(
                    shown.size,
                    key = WorkspaceFieldKey({ "field:" + it.text("key") }, shown),
                    contentType = WorkspaceFieldContentType(WorkspaceFieldNullContentType, shown),
                ) { index ->
                    WorkspaceFieldItem(
                        shown, schedules, composer, model, model.listingVinResult != null,
                        showVinPreview, vehicleDetailsOpened, formError, invalidField,
                    )(this, index)
                }
                if (composer && vehicle.isNotEmpty() && !vehicleShown) item {
                    TextButton({ vehicleDetailsOpened.value = true }, enabled = enabled) { Text("Указать данные автомобиля") }
                }
            } else if (shown.isNotEmpty()) {
                item { with(WorkspaceProfileCardItem(section, shown, model, invalidField, formError)) { invoke() } }
            }
            if (deletionCaptcha != null && captchaProvider != "off") {
                item { CaptchaItem(deletionCaptcha, captchaAnswer, captchaProvider, model) }
            }
            phoneCall?.let { call -> item { with(PhoneConfirmationItem(call, model)) { Item() } } }
            val entries = content.rows("entries")
            items(entries.size) { index ->
                ProfileCard { with(ProfileEntryContent(entries[index], section, model)) { Content() } }
            }
            val platforms = content.rows("platforms")
            items(platforms.size, contentType = WorkspaceContentTypeAt(WorkspacePlatformContentType, platforms)) { index ->
                WorkspacePlatformItem(platforms, model)(this, index)
            }
            // The composer submits from its bottom bar; other pages get a button per action.
            val buttons = if (composer) actions.filter { it !== submitAction } else actions.filter { it !== search }
            items(buttons.size, contentType = WorkspaceContentTypeAt(WorkspaceButtonContentType, buttons)) { index ->
                WorkspaceActionItem(
                    buttons, needsCaptcha, deletionCaptcha, model, shown, section, composer, stage, scope,
                    listState, editable, titleFields, addressFields, formError, invalidField,
                )(this, index)
            }
            val connections = content.rows("connections")
            items(connections.size, contentType = WorkspaceConnectionContentType(WorkspaceNullContentType, connections)) { index ->
                WorkspaceConnectionItem(connections, model)(this, index)
            }
            val profile = content.rows("profile")
            items(profile.size, contentType = WorkspaceProfileContentType(WorkspaceNullContentType, profile)) { index ->
                WorkspaceProfileItem(profile, section, model)(this, index)
            }
        }
        if (composer) {
            WorkspaceScreenColumnContent(
                model, composer, stage, scope, listState, editable, selected, submitAction, needsCaptcha,
                publicationBlocked, content.optBoolean("autosave", true), titleFields, addressFields, formError, invalidField,
            )()
        }
    }
    // The VIN answer is offered as a choice of cars while the preview is open.
    val vinResult = model.listingVinResult
    if (showVinPreview.value && vinResult != null) {
        ListingVinOptions(model, vinResult) { showVinPreview.value = false }
    }
}

/** Empty for a missing value, JSON null, blank text or an empty array. */
internal fun workspaceBlank(value: Any?): Boolean = when (value) {
    null, JSONObject.NULL -> true
    is String -> value.isBlank()
    is JSONArray -> value.length() == 0
    else -> false
}

/**
 * Checks the required fields: the ones on screen, or with final every field. The first empty one is
 * marked in invalidField with its message in formError, the composer goes back to that field's
 * stage and the list goes to the top, where the message shows. True when nothing is missing.
 */
internal fun isWorkspaceValid(
    composer: Boolean,
    model: NativeModel,
    scope: CoroutineScope,
    fields: List<JSONObject>,
    selected: List<JSONObject>,
    titleFields: Set<String>,
    addressFields: Set<String>,
    stage: MutableIntState,
    formError: MutableState<String>,
    invalidField: MutableState<String>,
    listState: LazyListState,
    final: Boolean = false,
): Boolean {
    val filled = { key: String -> !workspaceBlank(model.form.opt(key)) }
    val missing = (if (final) fields else selected).firstOrNull { field ->
        when (val key = field.text("key")) {
            in titleFields -> titleFields.none(filled)
            in addressFields -> addressFields.none(filled)
            else -> field.optBoolean("required") && !filled(key)
        }
    }
    if (missing == null) {
        formError.value = ""
        invalidField.value = ""
        return true
    }
    invalidField.value = missing.text("key")
    formError.value = when (missing.text("key")) {
        in titleFields -> "Укажите название объявления."
        in addressFields -> "Укажите адрес."
        else -> "Заполните поле «${missing.text("label")}»."
    }
    if (composer) stage.intValue = missing.optInt("stage").coerceIn(0, 1)
    scope.launch { with(ScrollToFirstItem(listState)) { invoke() } }
    return false
}

/** Label of the composer's step back. */
@Composable
internal fun RowScope.textButtonLabel() {
    Text("Назад")
}

/**
 * The VIN of the listing with the lookup that fills the car: the field itself, then the lookup and
 * the way to enter the car by hand.
 */
@Composable
internal fun ComposerVinCard(
    field: JSONObject,
    model: NativeModel,
    error: String,
    awaitingChoice: Boolean,
    onPreview: () -> Unit,
    onDetails: () -> Unit,
) {
    ProfileCard {
        NativeField(field, model, error)
        // A VIN has 17 characters; the lookup waits for all of them.
        val vin = model.form.text(field.text("key")).trim()
        val enabled = !model.working && !model.loading && !model.listingVinLoading
        FilledTonalButton(onPreview, Modifier.fillMaxWidth(), enabled = enabled && vin.length == 17) {
            ComposerVinCardLabel(model)(this)
        }
        if (awaitingChoice) ProfileCaption("Выберите автомобиль из найденных по VIN.")
        TextButton(onDetails, enabled = enabled) { Text("Заполнить вручную") }
    }
}

/** The days of a listing's schedule as a weekday strip, and its hours as two fields side by side. */
@Composable
internal fun ListingAvailabilityScheduleEditor(
    group: ListingScheduleGroup,
    model: NativeModel,
    invalidField: MutableState<String>,
    formError: MutableState<String>,
) {
    val error = { field: JSONObject -> if (field.text("key") == invalidField.value) formError.value else "" }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        group.days?.let { WeekdayFields(it, model, group.daysLabel, error(it)) }
        if (group.from != null || group.to != null) {
            Text(group.timeLabel, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                group.from?.let { Box(Modifier.weight(1f)) { NativeField(it, model, error(it)) } }
                group.to?.let { Box(Modifier.weight(1f)) { NativeField(it, model, error(it)) } }
            }
        }
    }
}

/** One linked account or connection, with the way to unlink it by its key. */
@Composable
internal fun ConnectionRow(item: JSONObject, enabled: Boolean, onAction: (String) -> Unit) {
    ProfileCard {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            val avatar = item.text("avatar")
            if (avatar.isNotBlank()) ListingImage(avatar, Modifier.size(42.dp).clip(CircleShape))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(item.text("title"), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                if (item.text("subtitle").isNotBlank()) ProfileCaption(item.text("subtitle"))
            }
            // Only a row that names its key can be unlinked.
            if (item.text("key").isNotBlank()) {
                TextButton({ onAction(item.text("key")) }, enabled = enabled) { Text("Отключить") }
            }
        }
    }
}

/** A small label; positive ones are drawn in the primary container colour. */
@Composable
internal fun StatusBadge(text: String, positive: Boolean) {
    val colors = MaterialTheme.colorScheme
    Surface(
        shape = RoundedCornerShape(50),
        color = if (positive) colors.primaryContainer else colors.surfaceVariant,
        contentColor = if (positive) colors.onPrimaryContainer else colors.onSurfaceVariant,
    ) {
        Text(text, Modifier.padding(horizontal = 10.dp, vertical = 4.dp), style = MaterialTheme.typography.labelMedium)
    }
}

/** A status line: the icon (described by the title), the description and the status badge. */
@Composable
internal fun DetailRow(icon: ImageVector, title: String, description: String, status: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        Icon(icon, title, Modifier.size(18.dp), tint = MaterialTheme.colorScheme.primary)
        Text(description, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        if (status.isNotBlank()) StatusBadge(status, status == "ok")
    }
}

/**
 * What the listing still needs before it can be published: one line per readiness row, done or not,
 * with the row's action when it has one.
 */
@Composable
internal fun WorkspaceSurfaceContent(readiness: List<JSONObject>, publicationBlocked: Boolean, model: NativeModel) {
    Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Готовность к публикации", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        readiness.forEach { row ->
            val done = row.optBoolean("done")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    if (done) Icons.Outlined.CheckCircle else Icons.Outlined.Info,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = if (done) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Text(row.text("label"), Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                row.optJSONObject("action")?.let { action ->
                    TextButton({ model.action(action) }, enabled = !model.working && !model.loading) { ActionLabel(action) }
                }
            }
        }
        if (publicationBlocked) {
            Text("Публикация пока недоступна.", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
    }
}
