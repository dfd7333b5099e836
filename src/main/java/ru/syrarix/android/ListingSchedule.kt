/*
 * Finds the working-hours and contact-hours fields among a listing's JSON rows and groups each
 * kind's days, start and end fields. It shows them either read-only, as a weekday strip plus a
 * time line, or as an editable weekday picker bound to the model's form. listingSchedules calls
 * listingSchedulesGroup once per kind. ListingScheduleDetails reads the values back through
 * weekdaysShown and workTimeRange, while WeekdayFields maps days to option ids with weekdayOptions
 * and writes the toggled id list through model.edit. Both views draw through WeekdayStrip, which
 * becomes interactive only when given a toggle callback.
 */
package ru.syrarix.android

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import org.json.JSONArray
import org.json.JSONObject

/**
 * Options whose label names no weekday are dropped; if two options name the same weekday, toMap
 * keeps the later one's id.
 */
fun JSONObject.weekdayOptions(): Map<Weekday, String> =
    rows("options").mapNotNull { option ->
        Weekday.named(option.text("label"))?.let { day -> day to option.text("id") }
    }.toMap()

/** Weekdays named in the item's comma-separated value, or null when it is empty or any entry is not a weekday. */
fun JSONObject.weekdaysShown(): Set<Weekday>? {
    // A value such as "a, , b" yields [a, b], so stray commas and blank entries are not counted as
    // unmatched labels.
    val labels = text("value").split(',').map(String::trim).filter(String::isNotEmpty)
    if (labels.isEmpty()) return null
    val days = labels.mapNotNull { label -> Weekday.named(label) }
    // Any unmatched label makes the sizes differ and gives null; repeated weekdays collapse into
    // one set entry.
    return days.takeIf { it.size == labels.size }?.toSet()
}

private fun listingSchedulesGroup(
    rows: List<JSONObject>,
    editing: Boolean,
    dayLabels: List<String>,
    fromLabel: String,
    toLabel: String,
    daysLabel: String,
    timeLabel: String,
): ListingScheduleGroup? {
    // The days field needs one of the accepted labels. When editing, it must also be a multi field
    // whose options map one-to-one onto every weekday with non-blank ids. Read-only mode only
    // needs a value that fully parses as weekdays.
    val daysField = rows.firstOrNull { field ->
        dayLabels.any { label -> label.equals(field.text("label").trim(), ignoreCase = true) } &&
            if (editing) {
                field.text("type") == "multi" &&
                    field.rows("options").size == Weekday.entries.size &&
                    field.weekdayOptions().size == Weekday.entries.size &&
                    field.weekdayOptions().values.all { it.isNotBlank() }
            } else {
                field.weekdaysShown() != null
            }
    }
    // Start and end fields are matched by trimmed, case-insensitive label, and the first match
    // wins; each can be found without the other.
    val fromField = rows.firstOrNull { it.text("label").trim().equals(fromLabel, ignoreCase = true) }
    val toField = rows.firstOrNull { it.text("label").trim().equals(toLabel, ignoreCase = true) }
    // The earliest of the group's rows; without one the group is absent.
    val anchorField = rows.firstOrNull { it === daysField || it === fromField || it === toField } ?: return null
    // Any of days, from and to may be null here; only the anchor is guaranteed.
    return ListingScheduleGroup(daysField, fromField, toField, anchorField, daysLabel, timeLabel)
}

/**
 * Yields at most two groups, working hours before contact hours, and skips a kind when none of its
 * rows were found.
 */
internal fun listingSchedules(rows: List<JSONObject>, editing: Boolean): List<ListingScheduleGroup> =
    listOfNotNull(
        listingSchedulesGroup(
            rows,
            editing,
            listOf("Дни работы", "Рабочие дни"),
            "Время работы с",
            "Время работы до",
            "Дни работы",
            "Время работы",
        ),
        listingSchedulesGroup(
            rows,
            editing,
            listOf("Дни, когда вы на связи"),
            "Вы на связи с",
            "Вы на связи до",
            "Дни на связи",
            "Время на связи",
        ),
    )

/** Joins the start and end of a time range into display text, prefixing a lone numeric bound. */
fun workTimeRange(from: String, to: String): String = when {
    // Examples: ("", "18:00") gives "До 18:00", ("09:00", "") gives "С 09:00", and ("09:00",
    // "18:00") gives "09:00 — 18:00"; the blank checks above guarantee first() has a character.
    from.isBlank() && to.isBlank() -> ""
    from.isBlank() -> if (to.first().isDigit()) "До $to" else to
    to.isBlank() -> if (from.first().isDigit()) "С $from" else from
    // Identical non-numeric bounds are shown once, while identical numeric bounds still form a
    // range.
    from == to && !from.first().isDigit() -> from
    else -> "$from — $to"
}

@Composable
internal fun ListingScheduleDetails(group: ListingScheduleGroup) {
    // Null when there is no days field or its value does not fully parse, which hides both the
    // days label and the strip.
    val days = group.days?.weekdaysShown()
    val time = workTimeRange(
        group.from?.text("value")?.trim().orEmpty(),
        group.to?.text("value")?.trim().orEmpty(),
    )
    Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
        if (days != null) {
            Text(
                group.daysLabel,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            WeekdayStrip(days)
        }
        // The time row appears only when at least one bound is non-blank.
        if (time.isNotBlank()) ListingCharacteristicRow(group.timeLabel, time)
    }
}

/**
 * Editable weekday picker; the selection is saved under the field's key as an
 * array of the chosen options' ids.
 */
@Composable
fun WeekdayFields(
    field: JSONObject,
    model: NativeModel,
    label: String,
    error: String,
) {
    val key = field.text("key")
    val options = field.weekdayOptions()
    // org.json gives null when the key is missing or not an array, which leaves the selection
    // empty.
    val saved = model.form.optJSONArray(key)
    val selected = List(saved?.length() ?: 0) { index ->
        saved?.optString(index).orEmpty()
    }

    Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
        Text(
            text = label + if (field.optBoolean("required")) " *" else "",
            style = MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.SemiBold,
        )
        // A day is highlighted when its option id is in the saved array; ids that belong to no
        // weekday stay in the array untouched.
        WeekdayStrip(
            set = options.filterValues { it in selected }.keys,
            enabled = !model.loading && !model.working,
        ) { day ->
            val value = options.getValue(day)
            // Toggling removes the id's first occurrence or appends it, and the whole new array
            // replaces the form value, with the field's reload flag passed along.
            val next = if (value in selected) selected - value else selected + value
            model.edit(key, JSONArray(next), field.optBoolean("reload"))
        }
        if (error.isNotBlank()) {
            Text(error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
private fun WeekdayStrip(
    set: Set<Weekday>,
    enabled: Boolean = true,
    onToggle: ((Weekday) -> Unit)? = null,
) {
    val scheme = MaterialTheme.colorScheme
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // One equal-width tile per weekday, in Weekday.entries order, because each Surface takes
        // weight 1f.
        for (day in Weekday.entries) {
            val selected = day in set
            // Without a callback the tile gets a plain Modifier, so the read-only strip is neither
            // clickable nor focusable.
            val toggle = if (onToggle == null) Modifier else Modifier.toggleable(
                value = selected,
                enabled = enabled,
                role = Role.Checkbox,
                onValueChange = { onToggle(day) },
            )
            Surface(
                Modifier
                    .weight(1f)
                    .then(toggle)
                    .semantics(mergeDescendants = false) {
                        // Read-only tiles announce the day and whether it is a working day;
                        // toggleable tiles announce only the name, since the checkbox role carries
                        // their state.
                        contentDescription = if (onToggle == null) {
                            "${day.fullName}, ${if (selected) "рабочий день" else "выходной"}"
                        } else {
                            day.fullName
                        }
                    },
                shape = RoundedCornerShape(9.dp),
                color = if (selected) scheme.primaryContainer else scheme.surface,
                contentColor = if (selected) scheme.onPrimaryContainer else scheme.onSurfaceVariant,
                border = if (selected) null else BorderStroke(1.dp, scheme.outlineVariant),
            ) {
                Box(
                    Modifier.heightIn(min = if (onToggle == null) 34.dp else 42.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = day.shortName,
                        style = MaterialTheme.typography.labelMedium,
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}
