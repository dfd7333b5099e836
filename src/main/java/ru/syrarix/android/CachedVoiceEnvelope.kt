package ru.syrarix.android

/**
 * Internal, so the voice player in ChatVoice.kt can cache it.
 */
internal data class CachedVoiceEnvelope(val value: VoiceEnvelope, val freshUntil: Long)
