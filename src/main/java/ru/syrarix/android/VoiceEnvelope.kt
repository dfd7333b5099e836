package ru.syrarix.android

/**
 * Огибающая голосовой записи.
 *
 * @param durationMillis длительность
 * @param peaks огибающая записи для отрисовки формы волны
 */
internal data class VoiceEnvelope(
    val durationMillis: Int,
    val peaks: FloatArray?,
)
