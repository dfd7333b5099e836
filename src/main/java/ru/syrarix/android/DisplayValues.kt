/*
 * Turns server timestamps in "yyyy-MM-dd HH:mm:ss" form, read as UTC, into display text in one
 * fixed Kaliningrad zone. Every timestamp function goes through localTimestamp, which yields null
 * when parsing fails. On that null, the string formatters return the input unchanged and the
 * others return null. Relative labels compare the local date with a "today" in the same zone.
 * Listing status keys map to fixed labels.
 */
package ru.syrarix.android

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.Locale

/**
 * All conversions use this zone instead of the device zone, so labels do not depend on the phone's
 * settings.
 */
internal val displayZone: ZoneId = ZoneId.of("Europe/Kaliningrad")
/**
 * The pattern has no offset, so localTimestamp attaches UTC itself.
 */
private val serverDate: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
private val shortDateTime: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM, HH:mm")
private val clockTime: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")
private val chatShortDay: DateTimeFormatter = DateTimeFormatter.ofPattern("d MMM", Locale.forLanguageTag("ru"))
private val chatPastYear: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yy")
private val dayInYear: DateTimeFormatter = DateTimeFormatter.ofPattern("d MMMM", Locale.forLanguageTag("ru"))
private val fullDay: DateTimeFormatter = DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.forLanguageTag("ru"))

/**
 * Only a DateTimeParseException is caught and becomes null.
 */
private fun localTimestamp(value: String): ZonedDateTime? = try {
    LocalDateTime.parse(value, serverDate).atOffset(ZoneOffset.UTC).atZoneSameInstant(displayZone)
} catch (_: DateTimeParseException) {
    null
}

/** Formats a UTC server timestamp in the requested absolute Kaliningrad wall time. */
fun displayDate(value: String): String = localTimestamp(value)?.format(shortDateTime) ?: value

/** Converts a UTC server timestamp to fixed Kaliningrad chat wall-clock parts. */
fun chatTimestamp(value: String): ChatTimestamp? = localTimestamp(value)?.let {
    ChatTimestamp(it.toLocalDate(), it.format(clockTime))
}

/** Exact message send instant in epoch milliseconds. */
fun chatSentAtMillis(value: String): Long? = localTimestamp(value)?.toInstant()?.toEpochMilli()

/** Produces the conversation-list timestamp in the fixed Kaliningrad zone. */
fun chatListTimestamp(value: String, now: Instant): String {
    val localDateTime = localTimestamp(value) ?: return value
    val today = now.atZone(displayZone).toLocalDate()
    val messageDate = localDateTime.toLocalDate()
    return when {
        messageDate == today -> localDateTime.format(clockTime)
        // Branch order matters: today, then yesterday, then same year, then an older year.
        messageDate == today.minusDays(1) -> "Вчера"
        messageDate.year == today.year -> messageDate.format(chatShortDay).trimEnd('.')
        else -> messageDate.format(chatPastYear)
    }
}

/** Formats a listing deadline and its remaining interval in one fixed Kaliningrad time zone. */
fun listingDeadline(value: String, now: Instant): ListingDeadline? {
    val deadline = localTimestamp(value) ?: return null
    // The year is dropped from the date when the deadline falls in the current year of the display
    // zone.
    val dateFormatter = if (deadline.year == now.atZone(displayZone).year) dayInYear else fullDay
    val absolute = "${deadline.format(dateFormatter)}, ${deadline.format(clockTime)}"
    val remaining = Duration.between(now, deadline.toInstant())
    // A deadline at or before now gets no remaining text and is not marked as urgent.
    if (remaining.isZero || remaining.isNegative) return ListingDeadline(absolute, null, false)
    val days = remaining.toDays()
    // Hours and minutes are remainders. For example, 27 h 5 min gives 1 day, 3 h and 5 min, shown
    // as "1 день 3 ч", because minutes are dropped whenever days are shown.
    val hours = remaining.toHours() % 24
    val minutes = remaining.toMinutes() % 60
    val dayWord = when {
        // The 11–14 check comes first because 11 ends in 1 but takes "дней". So 21 gives "день",
        // 22 gives "дня", and 12 gives "дней".
        days % 100 in 11..14 -> "дней"
        days % 10 == 1L -> "день"
        days % 10 in 2..4 -> "дня"
        else -> "дней"
    }
    val text = when {
        days > 0 -> if (hours > 0) "$days $dayWord $hours ч" else "$days $dayWord"
        hours > 0 -> if (minutes > 0) "$hours ч $minutes мин" else "$hours ч"
        minutes > 0 -> "$minutes мин"
        else -> "меньше минуты"
    }
    // The last flag is true only when less than one day remains.
    return ListingDeadline(absolute, text, remaining < Duration.ofDays(1))
}

/**
 * The day is compared with today in displayZone, so it should already be a date in that zone, such
 * as one from chatTimestamp.
 */
fun chatDayLabel(day: LocalDate, today: LocalDate = LocalDate.now(displayZone)): String = when (day) {
    today -> "Сегодня"
    today.minusDays(1) -> "Вчера"
    else -> day.format(if (day.year == today.year) dayInYear else fullDay)
}

/** Maps a listing status key to its display label. */
fun listingStatus(status: String, expired: Boolean = false): String = when {
    // The expired check comes before plain "active", so an expired active listing never shows as
    // published.
    status == "active" && expired -> "Срок публикации истёк"
    status == "active" -> "Опубликовано"
    status == "pending" -> "На модерации"
    status == "rejected" -> "Нужны исправления"
    status == "archived" -> "В архиве"
    status == "draft" -> "Черновик"
    status == "paused" -> "На паузе"
    else -> "Статус уточняется"
}
