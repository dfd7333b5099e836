package ru.syrarix.android

import java.time.LocalDate

/**
 * Equality compares both the day and the time text.
 */
data class ChatTimestamp(val day: LocalDate, val time: String)
