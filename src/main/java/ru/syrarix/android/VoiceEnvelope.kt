package ru.syrarix.android

/**
 * Огибающая голосовой записи.
 *
 * @param durationMillis длительность
 * @param peaks огибающая записи для отрисовки формы волны
 */
data class VoiceEnvelope(
    val durationMillis: Int,
    val peaks: FloatArray?,
)
