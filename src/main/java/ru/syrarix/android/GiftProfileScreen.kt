/*
 * Renders the gift-profile screen from a JSON payload held by the model. It shows either an
 * overview list of gift entries, or an editor for the birthday or for the gender used for holiday
 * gifts. Each composable reads the payload's rows and the model's form, and writes only through
 * model.edit for form values and model.action for buttons. The only state kept locally is whether
 * a picker sheet is open and the birthday editor's own unlock tick. The birthday editor shows an
 * email-code step whenever the payload offers the email action, and only otherwise shows the date
 * pickers; save buttons enable only when their completeness and consent rules hold.
 */
package ru.syrarix.android

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material3.ColorScheme
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.time.Month
import org.json.JSONObject

/**
 * Draws nothing when the payload's section differs from the destination's, so a payload meant for
 * another section is never shown under the wrong editor.
 */
@Composable
fun GiftProfileScreen(model: NativeModel) {
    val c = model.content
    val section = model.destination.section
    if (c.text("section") != section) return
    // Inputs are only enabled while nothing is loading or being submitted.
    val enabled = !model.loading && !model.working
    val actions = c.rows("actions")
    // Fields are indexed by their key text; if two share a key, associateBy keeps the last one.
    val fields = c.rows("fields").associateBy { it.text("key") }
    val palette = MaterialTheme.colorScheme
    // imePadding lifts the list above the on-screen keyboard, so the code field and buttons stay
    // reachable while typing.
    LazyColumn(Modifier.fillMaxSize().imePadding(), contentPadding = navigationScreenPadding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { SectionHeader(section, palette, c) }
        if (section == "gifts") {
            c.rows("entries").forEach { entry ->
                val action = entry.rows("actions").firstOrNull() ?: return@forEach
                // An entry counts as the birthday one only when its first action's data targets
                // the gifts-birthday section; every other entry is treated as the gender entry.
                val birthday = action.optJSONObject("data")?.text("section") == "gifts-birthday"
                // filled only chooses the body colour: a birthday entry is filled when its body is
                // the saved-date text, a gender entry when its body is one of the two gender
                // labels; any other body is shown as a hint.
                val filled = entry.text("body").let {
                    if (birthday) it == "Дата сохранена" else it in setOf("Женский", "Мужской")
                }
                item { GiftEntry(palette, model, action, enabled, birthday, entry, filled, entry.text("body")) }
            }
            item { GiftsFooter(palette, c) }
        } else {
            item {
                // Any section other than gifts and gifts-birthday falls through to the gender
                // editor.
                if (section == "gifts-birthday") BirthdayGiftEditor(model, fields, actions, enabled)
                else GenderGiftEditor(model, fields, actions, enabled)
            }
        }
    }
}

/**
 * Shows either the email-code step or the date editor, chosen by the actions the payload offers.
 * With the email action present and no confirm action, only the request button shows; once confirm
 * is offered, a code field, the confirm button and a resend button show instead. The date editor
 * needs both birth_day and birth_month fields and draws nothing without them.
 */
@Composable
internal fun BirthdayGiftEditor(model: NativeModel, fields: Map<String, JSONObject>, actions: List<JSONObject>, enabled: Boolean) {
    actions.firstOrNull { it.text("action") == "account.gifts.birthday.email" }?.let { email ->
        val confirm = actions.firstOrNull { it.text("action") == "account.gifts.birthday.confirm" }
        val code = model.form.text("code")
        GiftPanel {
            Icon(Icons.Outlined.Lock, null, Modifier.size(26.dp), MaterialTheme.colorScheme.primary)
            Text("Подтвердите почту", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
            Text("Код из письма откроет сохранённую дату для просмотра и редактирования.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            if (confirm == null) {
                GiftActionButton(email, enabled, model)
            } else {
                // Keeps only digits and at most six of them, e.g. typing 12a3456789 stores 123456.
                OutlinedTextField(code, { model.edit("code", it.filter { char -> char in '0'..'9' }.take(6)) }, Modifier.fillMaxWidth(), enabled = enabled, label = { Text("Код из письма") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true, shape = RoundedCornerShape(12.dp))
                // Confirm stays disabled until exactly six digits are held in the form.
                GiftActionButton(confirm, enabled && code.length == 6, model)
                TextButton(onClick = { model.action(email) }, enabled = enabled) { Text("Повторить запрос кода") }
            }
        }
        // Returning here keeps the date editor hidden for as long as the email action is offered.
        return
    }
    val day = fields["birth_day"] ?: return
    val month = fields["birth_month"] ?: return
    val selectedDay = model.form.text("birth_day")
    val selectedMonth = model.form.text("birth_month")
    val monthOptions = month.rows("options")
    // Day options are cut to the chosen month's length, e.g. month 4 keeps ids 1 to 30; ids that
    // are not numbers are dropped too, since null is outside any range.
    val days = daysInGiftMonth(selectedMonth)
    val dayOptions = day.rows("options").filter { it.text("id").toIntOrNull() in 1..days }
    // untouched looks at the form values, not at the saved field values read below.
    val untouched = selectedDay.isBlank() && selectedMonth.isBlank()
    // A date is complete only if its day is still valid for the month, so day 31 with month 2
    // fails and saving stays disabled.
    val completeDate = selectedMonth.isNotBlank() && dayOptions.any { it.text("id") == selectedDay }
    // savedDate comes from the fields' stored values, whatever the form currently holds.
    val savedDate = day.text("value").isNotBlank() && month.text("value").isNotBlank()
    val consent = fields["birth_date_consent"]
    val accepted = model.form.optBoolean("birth_date_consent")
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        GiftPanel {
            // partial holds while either part is blank; it drives the hint at the bottom of the
            // panel and resets the unlock tick.
            val partial = selectedDay.isBlank() || selectedMonth.isBlank()
            // An untouched form shows a checkbox that mirrors whether a date is stored; tapping it
            // sets both form values to empty.
            if (untouched) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 40.dp)
                        .selectable(savedDate, enabled = enabled, role = Role.Checkbox) {
                            model.edit("birth_day", "")
                            model.edit("birth_month", "")
                        },
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Checkbox(savedDate, null, enabled = enabled)
                    Column {
                        Text("Нужно сохранить дату", fontWeight = FontWeight.SemiBold)
                        Text("Поле пустое, состояния «не указано» нет.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                    }
                }
                // With a stored date and an untouched form the panel ends here, so the pickers and
                // their unlock tick are not shown.
                if (savedDate) {
                    Text("Дата сохранена", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium)
                    return@GiftPanel
                }
            } else {
                // Once any part is chosen, this button empties both parts, which makes the form
                // untouched again.
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("Повторите выбор нужного дня и месяца.", Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                    TextButton(onClick = {
                        model.edit("birth_day", "")
                        model.edit("birth_month", "")
                    }, enabled = enabled) { Text("Не указывать") }
                }
            }
            // This tick is local and saved across recreation; it only unlocks the two pickers and
            // is never written to the model.
            var editorConsent by rememberSaveable { mutableStateOf(false) }
            // Runs on first composition and whenever partial changes; each time a part is blank
            // the tick is cleared, so emptying a part locks the pickers again.
            LaunchedEffect(partial) { if (partial) editorConsent = false }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The day sheet lays options out in 4 columns and the month sheet in 2; both cards
                // stay disabled until the tick is set.
                GiftDateField("День", selectedDay, dayOptions, 4, enabled && editorConsent, Modifier.weight(0.9f)) { model.edit("birth_day", it) }
                GiftDateField("Месяц", selectedMonth, monthOptions, 2, enabled && editorConsent, Modifier.weight(1.4f)) { model.edit("birth_month", it) }
            }
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 40.dp)
                    .selectable(editorConsent, enabled = enabled, role = Role.Checkbox) { editorConsent = !editorConsent },
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Checkbox(editorConsent, null, enabled = enabled)
                Text("Хочу сохранить дату рождения", style = MaterialTheme.typography.bodyMedium)
            }
            if (partial) Text("Выберите день и месяц.", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium)
        }
        // The stored-consent panel appears only after a date part has been chosen, and not at all
        // when the payload has no such field.
        if (!untouched) GiftConsent(consent, accepted, enabled, model)
        GiftDocumentLink(actions, enabled, model)
        // E.g. day 15, month 3 and consent ticked enable saving; an untouched form with no stored
        // date leaves it disabled.
        actions.firstOrNull { it.text("action") == "account.gifts.birthday.save" }?.let {
            // A new date needs consent; an untouched form may only re-save a stored date.
            GiftActionButton(it, enabled && (completeDate && accepted || untouched && savedDate), model)
        }
    }
}

/**
 * Gives the month's length in a leap year, so February allows 29 days; a blank, non-numeric or
 * out-of-range value gives 31, e.g. 2 gives 29, 4 gives 30, empty gives 31.
 */
internal fun daysInGiftMonth(value: String): Int = value.toIntOrNull()?.takeIf { it in 1..12 }?.let { Month.of(it).length(true) } ?: 31

/**
 * A card showing the chosen option's label, or a prompt when value matches no option; when
 * enabled, tapping it opens a bottom sheet with a grid of all options. Choosing one calls onChoose
 * with its id and closes the sheet, leaving the parent to store the value. Option ids serve as
 * lazy grid keys, so they must be unique within options.
 */
@Composable
internal fun GiftDateField(
    label: String,
    value: String,
    options: List<JSONObject>,
    columns: Int,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onChoose: (String) -> Unit,
) {
    // Saved so an open sheet stays open across recreation.
    var expanded by rememberSaveable { mutableStateOf(false) }
    val selected = options.firstOrNull { it.text("id") == value }?.text("label").orEmpty()
    OutlinedCard(onClick = { expanded = true }, modifier = modifier, enabled = enabled, shape = RoundedCornerShape(12.dp)) {
        Row(Modifier.fillMaxWidth().padding(10.dp).heightIn(min = 40.dp), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                Text(selected.ifBlank { "Выбрать" }, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
            }
            Icon(Icons.Outlined.KeyboardArrowDown, null, Modifier.size(18.dp))
        }
    }
    // Dismissing the sheet only closes it; the value is left unchanged.
    if (expanded) AppBottomSheet(onDismissRequest = { expanded = false }) {
        Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(label, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
            LazyVerticalGrid(GridCells.Fixed(columns), Modifier.heightIn(max = 410.dp).selectableGroup(), contentPadding = PaddingValues(bottom = 16.dp), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                items(options, key = { it.text("id") }) { option ->
                    val optionValue = option.text("id")
                    // Marks the option matching the current value, shadowing the card's label text
                    // above.
                    val selected = optionValue == value
                    Row(Modifier
                        .fillMaxWidth()
                        .heightIn(48.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(if (selected) MaterialTheme.colorScheme.primaryContainer else Color.Transparent)
                        .selectable(selected, role = Role.RadioButton) {
                            onChoose(optionValue)
                            expanded = false
                        }
                        .padding(horizontal = 14.dp, vertical = 12.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        CustomRadio(selected)
                        Text(option.text("label"), fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal, color = if (selected) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurface)
                    }
                }
            }
        }
    }
}

/**
 * Shows the gender options as a radio group backed by the gift_gender form value, and draws
 * nothing without that field. A consent panel is added once an option is chosen. Saving is enabled
 * with no choice at all, or with a choice and the consent ticked.
 */
@Composable
internal fun GenderGiftEditor(model: NativeModel, fields: Map<String, JSONObject>, actions: List<JSONObject>, enabled: Boolean) {
    val field = fields["gift_gender"] ?: return
    val selected = model.form.text("gift_gender")
    val consent = model.form.optBoolean("gift_gender_consent")
    val palette = MaterialTheme.colorScheme
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        GiftPanel {
            Text("Для подарков к праздникам", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
            Column(Modifier.selectableGroup(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                field.rows("options").forEach { option ->
                    val id = option.text("id")
                    val checked = id == selected
                    Surface(shape = RoundedCornerShape(12.dp), color = if (checked) palette.primaryContainer else palette.surfaceVariant, contentColor = if (checked) palette.onPrimaryContainer else palette.onSurface) {
                        // Choosing an option writes its id to the form; tapping the selected one
                        // writes the same id again.
                        Row(Modifier.fillMaxWidth().heightIn(48.dp).selectable(checked, enabled = enabled, role = Role.RadioButton) { model.edit("gift_gender", id) }.padding(horizontal = 14.dp, vertical = 13.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                            CustomRadio(checked)
                            Text(option.text("label"), fontWeight = if (checked) FontWeight.SemiBold else FontWeight.Normal)
                        }
                    }
                }
            }
        }
        // The consent panel is hidden while nothing is chosen, which is also when saving needs no
        // consent.
        if (selected.isNotEmpty()) GiftConsent(fields["gift_gender_consent"], consent, enabled, model)
        GiftDocumentLink(actions, enabled, model)
        actions.firstOrNull { it.text("action") == "account.gifts.gender" }?.let {
            GiftActionButton(it, enabled && (selected.isEmpty() || consent), model)
        }
    }
}

/**
 * Shared bordered card whose column spaces children 10 dp apart; the birthday editor returns from
 * this content lambda to end a panel early.
 */
@Composable
private fun GiftPanel(content: @Composable ColumnScope.() -> Unit) {
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), color = MaterialTheme.colorScheme.surface, border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp), content = content)
    }
}

/**
 * Draws nothing without a consent field. The tick is stored in the form under the field's own key,
 * so each caller's checked value must be read from that same key.
 */
@Composable
private fun GiftConsent(field: JSONObject?, checked: Boolean, enabled: Boolean, model: NativeModel) {
    field ?: return
    GiftPanel {
        Row(Modifier.fillMaxWidth().heightIn(48.dp).toggleable(checked, enabled = enabled, role = Role.Checkbox) { model.edit(field.text("key"), it) }, horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked, null, enabled = enabled)
            Text(field.text("label"), style = MaterialTheme.typography.bodyMedium)
        }
    }
}

@Composable
private fun GiftDocumentLink(actions: List<JSONObject>, enabled: Boolean, model: NativeModel) {
    // Only the first action named open becomes a link; any later ones are ignored.
    actions.firstOrNull { it.text("action") == "open" }?.let {
        TextButton(onClick = { model.action(it) }, enabled = enabled) { Text(it.text("label")) }
    }
}

/**
 * Full-width button that runs and is labelled by the given action; each caller computes enabled
 * from its own rules.
 */
@Composable
private fun GiftActionButton(action: JSONObject, enabled: Boolean, model: NativeModel) {
    Button(
        onClick = { model.action(action) },
        Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp),
        enabled = enabled,
        shape = RoundedCornerShape(13.dp),
    ) { Text(action.text("label")) }
}

@Composable
private fun SectionHeader(section: String, palette: ColorScheme, content: JSONObject) {
    // The payload's title heads the page; the gifts overview also shows its lead text.
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(content.text("title"), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
        if (section == "gifts" && content.text("lead").isNotBlank()) {
            Text(content.text("lead"), color = palette.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

@Composable
private fun GiftEntry(palette: ColorScheme, model: NativeModel, action: JSONObject, enabled: Boolean, birthday: Boolean, entry: JSONObject, filled: Boolean, body: String) {
    // A tap runs the entry's action, which opens the birthday or the gender editor.
    Surface(
        onClick = { model.action(action) },
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        shape = RoundedCornerShape(18.dp),
        color = palette.surface,
        border = BorderStroke(1.dp, palette.outlineVariant),
    ) {
        Row(Modifier.padding(14.dp).heightIn(min = 48.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // A blank title falls back to the birthday or gender name, chosen by the birthday
                // flag.
                Text(entry.text("title").ifBlank { if (birthday) "День рождения" else "Пол" }, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                // A filled entry shows its saved value in the primary colour, an empty one its hint.
                Text(body, color = if (filled) palette.primary else palette.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            }
            Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, null, Modifier.size(20.dp), palette.onSurfaceVariant)
        }
    }
}

@Composable
private fun GiftsFooter(palette: ColorScheme, content: JSONObject) {
    // The payload's description closes the overview list; a blank one adds nothing.
    val note = content.text("description")
    if (note.isNotBlank()) Text(note, color = palette.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
}

@Composable
private fun CustomRadio(selected: Boolean) {
    // A ring, with a dot inside while selected; the row around it handles the tap.
    val palette = MaterialTheme.colorScheme
    // The outline is primary when selected and outline otherwise; the inner dot is half the ring's
    // size.
    Box(Modifier.size(20.dp).border(2.dp, if (selected) palette.primary else palette.outline, CircleShape), contentAlignment = Alignment.Center) {
        if (selected) Box(Modifier.size(10.dp).background(palette.primary, CircleShape))
    }
}
