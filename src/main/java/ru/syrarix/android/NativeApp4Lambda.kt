package ru.syrarix.android

// Passes the flag through unchanged, so a flow can wait until it becomes true.
internal val isTrue: suspend (Boolean) -> Boolean = { it }
