package ru.syrarix.android

/**
 * Private at top level, so only code in this file can use it.
 */
private data class CachedVoiceEnvelope(val value: VoiceEnvelope, val freshUntil: Long)
