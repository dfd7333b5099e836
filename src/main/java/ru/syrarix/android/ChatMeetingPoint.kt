/*
 * Holds a meeting point and turns it into chat text and back. message puts the address and a map
 * link on separate lines, and fromMessage finds that link in a received body and decodes its
 * coordinates again.
 */
package ru.syrarix.android

import kotlin.math.roundToInt

data class ChatMeetingPoint(
    val latitude: Double,
    val longitude: Double,
    val address: String = "",
) {
    fun mapLink(): String = "https://meetpoint.example/meeting-point.php?p=" + encodedCoordinates()

    fun message(): String = listOf(address, mapLink()).filter(String::isNotBlank).joinToString("\n")

    // Coordinates shifted to non-negative values, scaled to 1e-5 degrees and written in base 36
    fun encodedCoordinates(): String =
        ((latitude + 90) * 100_000).roundToInt().toString(36) + "~" +
            ((longitude + 180) * 100_000).roundToInt().toString(36)

    companion object {
        // Multiline mode means the link must take up a whole line. Five base-36 digits reach
        // 60,466,176, which is above the largest encoded value of 360 * 100,000 = 36,000,000.
        private val linkPattern = Regex(
            "(?m)^https://meetpoint\\.example/meeting-point\\.php\\?p=" +
                "([0-9a-z]{1,5})~([0-9a-z]{1,5})$"
        )

        fun fromMessage(body: String): Pair<ChatMeetingPoint, String>? {
            val match = linkPattern.find(body) ?: return null
            val latitude = match.groupValues[1].toInt(36) / 100_000.0 - 90.0
            val longitude = match.groupValues[2].toInt(36) / 100_000.0 - 180.0
            if (latitude !in -85.0..85.0 || longitude !in -180.0..180.0) return null
            // The text around the link, trimmed, is returned as the address, and the returned
            // point itself has an empty address.
            val address = body.removeRange(match.range).trim()
            return ChatMeetingPoint(latitude, longitude) to address
        }
    }
}
