/*
 * Renders one of the owner's listings as a card and derives its status, deadline line, promotion
 * styling and action buttons from the listing JSON. Archive, renew and repost first go through a
 * saved confirmation dialog, which then calls the model. Tapping the stats block opens a
 * statistics dialog that loads a report from the model for an optional custom date range. It
 * refetches whenever that range or a retry counter changes. The report's days feed a bar chart of
 * at most 24 bars for the chosen metric and an optional per-day table, with dates moving between
 * ISO text, UTC epoch milliseconds for the picker and a short display form.
 */
package ru.syrarix.android

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePickerDefaults
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DateRangePicker
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDateRangePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

import kotlin.coroutines.cancellation.CancellationException

import org.json.JSONObject

/**
 * Everything is rebuilt from the listing JSON on each composition. Only the pending confirmation
 * and the open-statistics flag are held as state, both saved and keyed by the listing id so they
 * reset when the card shows another listing. When `now` is null no deadline is computed, and only
 * a blank expires_at can show the placeholder line.
 */
@Composable
fun OwnerListingCard(listing: JSONObject, model: NativeModel, now: Instant?) {
    val listingId = listing.getLong("id")
    val title = listing.text("title")
    val status = listing.text("status")
    // optBoolean yields false when "expired" is missing, so only an explicit true marks the
    // listing as expired here.
    val rawExpired = listing.optBoolean("expired")
    val active = status == "active" && !rawExpired
    val expiresAt = listing.text("expires_at")
    // A deadline is computed only for active listings and only once a current instant is
    // available.
    val deadline = if (active && now != null) listingDeadline(expiresAt, now) else null
    // The deadline has passed while the listing is still marked active.
    val justExpired = deadline != null && deadline.remaining == null
    // An active listing with no expiry yet shows the same placeholder line as one whose deadline
    // has just passed.
    val pendingDeadline = active && expiresAt.isBlank()
    val deadlineVisible = deadline != null || pendingDeadline
    // A listing that has just expired loses its promotion styling at once, without waiting for
    // fresh data.
    val promotion = if (justExpired) ListingPromotion.None else listingPromotion(listing)
    val promotionStyle = promotion.style()
    // Kept as a lambda so the label is composed inside the header row. justExpired counts as
    // expired for both the text and the muted colour.
    val statusLabel: @Composable () -> Unit = {
        Text(
            listingStatus(status, rawExpired || justExpired),
            color = if (active && !justExpired) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
        )
    }
    val actions = listing.optJSONObject("owner_actions")
    val metrics = listing.optJSONObject("stats")
    // Every action button is disabled while the model reports work or loading in progress, so a
    // second mutation cannot start over the first.
    val mutationAvailable = !model.working && !model.loading
    // The status-based fallbacks apply only when owner_actions is absent. When the object exists,
    // a missing key reads as false through optBoolean and hides the button.
    val canEdit = actions?.optBoolean("edit") ?: (status in setOf("active", "pending", "rejected", "draft"))
    val canArchive = actions?.optBoolean("archive") ?: active
    val canPromote = actions?.optBoolean("promote") ?: active
    val canRepost = actions?.optBoolean("repost") ?: (status == "archived")
    // Renew and auto-renew have no status fallback, so without owner_actions they are never
    // offered.
    val canRenew = actions?.optBoolean("renew") == true
    val canEnableAutoRenew = actions?.optBoolean("auto_renew") == true
    val autoRenewalEnabled = actions?.optBoolean("auto_renew_enabled") == true
    // Holds the pending action key, and an empty string means no confirmation dialog. It is
    // saveable, so an open confirmation survives recreation.
    var confirmAction by rememberSaveable(listingId) { mutableStateOf("") }
    var statisticsOpen by rememberSaveable(listingId) { mutableStateOf(false) }
    Surface(
        shape = RoundedCornerShape(18.dp),
        color = promotionStyle.background,
        border = promotionStyle.border,
    ) {
        Column(Modifier.padding(horizontal = 12.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Text(title, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    if (deadlineVisible) {
                        val remaining = deadline?.remaining
                        when {
                            remaining != null -> Text(remaining, color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            else -> Text("Обновляется время жизни", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                }
                statusLabel()
            }
            if (metrics != null) {
                // The whole metrics block is the tap target for opening the statistics dialog.
                Box(Modifier.fillMaxWidth().clickable(onClickLabel = "Статистика объявления") { statisticsOpen = true }) {
                    OwnerListingMetrics(metrics)
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                if (canEdit) {
                    // Editing opens the editor directly, with no confirmation step.
                    OutlinedButton(onClick = { model.openEditor(listingId) }, enabled = mutationAvailable, modifier = Modifier.height(40.dp), contentPadding = PaddingValues(horizontal = 10.dp)) {
                        Text("Редактировать", maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelMedium)
                    }
                }
                if (canArchive) {
                    // Archive, repost and renew only record the pending key here. The model is
                    // called from the confirmation dialog below.
                    OutlinedButton(onClick = { confirmAction = "listing.archive" }, enabled = mutationAvailable, modifier = Modifier.height(40.dp), contentPadding = PaddingValues(horizontal = 10.dp)) {
                        Text("В архив", maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelMedium)
                    }
                }
                if (canPromote) {
                    OutlinedButton(onClick = { model.navigate(Destination("workspace", "promote-packages", listingId)) }, enabled = mutationAvailable, modifier = Modifier.height(40.dp), contentPadding = PaddingValues(horizontal = 10.dp)) {
                        Text("Продвижение", maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelMedium)
                    }
                }
                if (canRepost) {
                    Button(onClick = { confirmAction = "listing.repost" }, enabled = mutationAvailable, modifier = Modifier.height(40.dp), contentPadding = PaddingValues(horizontal = 10.dp)) {
                        Text("Повторно", maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelMedium)
                    }
                }
                if (canRenew) {
                    Button(onClick = { confirmAction = "listing.renew" }, enabled = mutationAvailable, modifier = Modifier.height(40.dp), contentPadding = PaddingValues(horizontal = 10.dp)) {
                        Text("Продлить", maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelMedium)
                    }
                }
                // Shown as a plain label, not a control. It is highlighted when auto-renewal is on
                // and muted when it can only be enabled.
                if (canEnableAutoRenew || autoRenewalEnabled) {
                    Text(
                        "Автопродление",
                        color = if (autoRenewalEnabled) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
    }

    // Composed outside the Surface, so the dialog does not depend on the card layout. Closing it
    // clears the saved flag.
    if (statisticsOpen) {
        OwnerStatisticsDialog(listingId, title, model) { statisticsOpen = false }
    }

    if (confirmAction.isNotEmpty()) {
        // Any non-empty key other than archive or renew is treated as repost, both for the wording
        // and for the action name sent to the model.
        val archive = confirmAction == "listing.archive"
        val renew = confirmAction == "listing.renew"
        // Confirming clears the pending key before calling the model, so the dialog closes even
        // while the action is still running.
        AppAlertDialog(
            onDismissRequest = { confirmAction = "" },
            confirmButton = {
                TextButton(onClick = {
                    confirmAction = ""
                    model.ownerListingAction(listingId, if (archive) "archive" else if (renew) "renew" else "repost")
                }) { Text(if (archive) "Снять" else if (renew) "Продлить" else "Опубликовать") }
            },
            dismissButton = { TextButton(onClick = { confirmAction = "" }) { Text("Отмена") } },
            title = { Text(if (archive) "Снять с публикации?" else if (renew) "Продлить объявление?" else "Опубликовать снова?") },
            text = {
                Text(
                    if (archive) "«$title» исчезнет из каталога и переместится в архив. Его можно опубликовать снова."
                    else if (renew) "Для «$title» начнётся новый срок публикации. Если нужна модерация, объявление сначала уйдёт на проверку."
                    else "Если «$title» требует модерации, оно сначала уйдёт на проверку.",
                )
            },
        )
    }
}

@Composable
internal fun OwnerListingMetrics(stats: JSONObject) {
    // The daily row and its caption appear when any of the three daily keys is present and not
    // JSON null. A metric without its own daily value then shows a dash.
    val today = listOf("today", "contact_today", "favorite_today").any { !stats.isNull(it) }
    // Returns null for a missing or null key. Otherwise the number's decimal string goes through
    // money and gets a leading plus, so a stored 5 becomes "+" followed by money's result for "5".
    fun delta(key: String): String? = stats.takeUnless { it.isNull(key) }?.optLong(key)?.let { money(it.toString()).let { value -> "+$value" } }
    Surface(shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.surfaceVariant) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 9.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(9.dp)) {
                // Each metric takes a third of the width. Missing totals read as 0 through
                // optLong.
                OwnerMetric("Просмотры", "Просмотры", stats.optLong("views"), Modifier.weight(1f), delta("today"), today)
                OwnerMetric("Телефон", "Показы телефона", stats.optLong("contact"), Modifier.weight(1f), delta("contact_today"), today)
                OwnerMetric("Избранное", "В избранном", stats.optLong("favorite"), Modifier.weight(1f), delta("favorite_today"), today)
            }
            if (today) {
                Text("Прирост за сегодня", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

@Composable
private fun OwnerMetric(label: String, description: String, value: Long, modifier: Modifier, today: String?, todayAvailable: Boolean) {
    // money receives the count's decimal string, and both the visible value and the spoken
    // description use its result.
    val formatted = money(value.toString())
    val todaySummary = today?.let { ", сегодня $it" }.orEmpty()
    // Screen readers get one merged description that combines the long label, the value and, when
    // present, today's increase.
    Column(modifier.semantics { contentDescription = "$description: $formatted$todaySummary" }, verticalArrangement = Arrangement.spacedBy(1.dp)) {
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(
            formatted,
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // All three metrics share one todayAvailable flag, so the columns keep the same height
        // even when only some have a daily value.
        if (todayAvailable) {
            Text(today ?: "—", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun OwnerStatisticsDialog(listingId: Long, title: String, model: NativeModel, close: () -> Unit) {
    // Report and error use plain remember, so they are fetched again after recreation. The chosen
    // range, metric and day-table toggle are saved per listing.
    var report by remember { mutableStateOf<JSONObject?>(null) }
    var error by remember { mutableStateOf("") }
    // Incremented by the retry button only to restart the loading effect with the same range.
    var queryGeneration by remember { mutableIntStateOf(0) }
    var customFrom by rememberSaveable(listingId) { mutableStateOf<String?>(null) }
    var customTo by rememberSaveable(listingId) { mutableStateOf<String?>(null) }
    var period by rememberSaveable(listingId) { mutableStateOf("views") }
    var showDatePicker by remember { mutableStateOf(false) }
    var showDays by rememberSaveable(listingId) { mutableStateOf(false) }
    val periods = listOf("views" to "Просмотры", "contact" to "Показы телефона", "favorite" to "Добавления в избранное")
    // Restarts whenever the listing, the retry counter or the custom range changes. The metric
    // chip is not a key, so switching it only re-renders the days already loaded.
    LaunchedEffect(listingId, queryGeneration, customFrom, customTo) {
        // Clearing the report first makes the loading row appear while the new request runs.
        report = null
        error = ""
        try {
            report = model.ownerStatistics(listingId, customFrom, customTo)
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            // The exception's message is shown as-is. The fixed text covers exceptions that have
            // no message.
            error = exception.message ?: "Не удалось загрузить статистику."
        }
    }
    AppAlertDialog(onDismissRequest = close, confirmButton = { TextButton(close) { Text("Закрыть") } }, title = { Text("Статистика") }, text = {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(
                title.ifBlank { "Объявление" },
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.fillMaxWidth()) {
                periods.forEach { (key, label) ->
                    FilterChip(
                        selected = period == key,
                        onClick = { period = key },
                        label = { Text(label, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelMedium) },
                        modifier = Modifier.weight(1f),
                    )
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = { showDatePicker = true }, modifier = Modifier.weight(1f)) {
                    // A range is shown only when both ends are set; a single set end still reads
                    // as any period.
                    Text(
                        if (customFrom.isNullOrBlank() || customTo.isNullOrBlank()) "Любой период" else "${customFrom.orEmpty().toShortDate()} - ${customTo.orEmpty().toShortDate()}",
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // Enabled when either end is set. Clearing both changes the effect's keys, so the
                // report is reloaded for the default range.
                TextButton(onClick = { customFrom = null; customTo = null }, enabled = !customFrom.isNullOrBlank() || !customTo.isNullOrBlank()) { Text("Сбросить") }
            }
            // The error branch wins over the report. Because the effect clears both before each
            // load, a failed load leaves only the error set.
            val current = report
            when {
                error.isNotEmpty() -> {
                    Text(error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                    TextButton(onClick = { queryGeneration++ }) { Text("Повторить") }
                }
                current == null -> {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        CircularProgressIndicator(strokeWidth = 2.dp)
                        Text("Загружаем статистику...")
                    }
                }
                else -> {
                    // Entries of "days" that are not objects are skipped, and a missing array
                    // gives an empty list.
                    val days = current.optJSONArray("days")?.let { array -> (0 until array.length()).mapNotNull { array.optJSONObject(it) } }.orEmpty()
                    OwnerStatisticsChart(days, period, periods.firstOrNull { it.first == period }?.second.orEmpty())
                    // The period line shows the from and to that the report itself returns, which
                    // for a default query are whatever the model supplies.
                    Text("Период: ${current.text("from").toShortDate()} - ${current.text("to").toShortDate()}", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    TextButton(onClick = { showDays = !showDays }) { Text(if (showDays) "Скрыть по дням" else "По дням") }
                    if (showDays) {
                        OwnerStatisticsRow(listOf("Дата", "Просмотры", "Телефон", "Избранное"))
                        days.forEach { day ->
                            OwnerStatisticsRow(listOf(day.text("date").toShortDate(), day.optInt("views").toString(), day.optInt("contact").toString(), day.optInt("favorite").toString()))
                        }
                    }
                }
            }
        }
    })
    // The picker is composed only when a report is present, because its initial selection comes
    // from the report's from and to.
    if (showDatePicker) {
        val initial = report
        if (initial != null) {
            // Dates that fail to parse become null, which leaves the picker without a preselected
            // range.
            val state = rememberDateRangePickerState(initial.text("from").toDateMillis(), initial.text("to").toDateMillis())
            val start = state.selectedStartDateMillis
            // Both ends must be chosen and the end must not precede the start. The span limit is
            // 365 × 86,400,000 = 31,536,000,000 ms, so a selection whose first and last days are
            // 365 days apart is still accepted.
            val end = state.selectedEndDateMillis
            // A range of up to one year is accepted.
            val valid = start != null && end != null && end - start in 0L..365L * 86_400_000L
            val pickerColors = DatePickerDefaults.colors(containerColor = appMenuColor())
            // Apply is enabled only when the range is valid, so both ends are non-null when
            // checkNotNull runs. Picker millis are turned back into ISO dates in UTC, the same
            // zone toDateMillis uses, so a chosen day maps back to itself.
            DatePickerDialog(
                onDismissRequest = { showDatePicker = false },
                confirmButton = {
                    TextButton(onClick = {
                        customFrom = Instant.ofEpochMilli(checkNotNull(start)).atZone(ZoneOffset.UTC).toLocalDate().toString()
                        customTo = Instant.ofEpochMilli(checkNotNull(end)).atZone(ZoneOffset.UTC).toLocalDate().toString()
                        showDatePicker = false
                    }, enabled = valid) { Text("Применить") }
                },
                dismissButton = { TextButton(onClick = { showDatePicker = false }) { Text("Отмена") } },
                tonalElevation = 0.dp,
                colors = pickerColors,
            ) {
                DateRangePicker(
                    state = state,
                    modifier = Modifier.heightIn(max = 370.dp),
                    colors = pickerColors,
                    title = { Text("Выберите период", Modifier.padding(start = 24.dp, top = 16.dp)) },
                )
            }
        }
    }
}

/**
 * Parses an ISO local date to midnight UTC in epoch milliseconds. Blank or malformed text yields
 * null instead of throwing.
 */
private fun String.toDateMillis(): Long? = runCatching {
    LocalDate.parse(this).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
}.getOrNull()

/**
 * Keeps the last two dash-separated parts in reverse order, so "YYYY-MM-DD" becomes "DD.MM". Text
 * without a dash is returned unchanged, and a blank string stays blank.
 */
internal fun String.toShortDate(): String = split("-").takeLast(2).reversed().joinToString(".")

@Composable
internal fun OwnerStatisticsChart(points: List<JSONObject>, key: String, label: String) {
    // The days are read in reverse of the array's order, taking the chosen metric from each. A day
    // missing that metric counts as 0.
    val counts = points.asReversed().map { it.optInt(key) }
    // Days are grouped so that the chart has at most 24 bars.
    val buckets = counts.chunked(maxOf(counts.size + 23, 24) / 24).map { it.sum() }
    // The chunk size above works out to ceil(n/24) for n days, and to 1 when there are none. For
    // example, 30 days give size 2 and 15 bars, and 90 days give size 4 and 23 bars. The last
    // bucket is shorter when n is not a multiple of the size, and the total uses the raw counts.
    val total = counts.sum()
    // Kept at 1 or more so the height ratio never divides by zero, including for an all-zero or
    // empty series.
    val maximum = buckets.maxOrNull()?.coerceAtLeast(1) ?: 1
    Surface(shape = RoundedCornerShape(14.dp), color = MaterialTheme.colorScheme.surfaceVariant) {
        Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("$label · $total за период", style = MaterialTheme.typography.titleSmall)
            // With no events the bars are replaced by a message, so an empty days list never
            // renders an empty chart row.
            if (total == 0) Text("За выбранные даты событий нет.", style = MaterialTheme.typography.bodySmall)
            else Row(Modifier.fillMaxWidth().height(80.dp), verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(3.dp)) {
                // Each bar's height is its bucket's share of the largest bucket, with a floor of
                // 2% so empty buckets still leave a visible stub.
                buckets.forEach { count ->
                    Box(
                        Modifier.weight(1f)
                            .fillMaxHeight((count.toFloat() / maximum).coerceAtLeast(0.02f))
                            .clip(RoundedCornerShape(topStart = 3.dp, topEnd = 3.dp))
                            .background(MaterialTheme.colorScheme.primary),
                    )
                }
            }
        }
    }
}

/**
 * Lays the cells out in equal-width columns, so the header and day rows line up as long as they
 * have the same number of cells.
 */
@Composable
internal fun OwnerStatisticsRow(cells: List<String>) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        cells.forEach { cell ->
            Text(cell, Modifier.weight(1f), fontSize = 11.sp)
        }
    }
}
