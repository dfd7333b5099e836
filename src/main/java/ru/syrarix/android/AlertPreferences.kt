/*
 * Holds four alert on/off flags, all defaulting to true when omitted.
 */
package ru.syrarix.android

data class AlertPreferences(
    val all: Boolean = true,
    val messages: Boolean = true,
    val accountEvents: Boolean = true,
    val showKind: Boolean = true
)
