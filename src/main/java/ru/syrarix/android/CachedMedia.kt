/*
 * Sorts cached files into four media categories by file extension, each with a display label.
 */
package ru.syrarix.android

enum class CachedMedia(val label: String) {
    Photos("Фото"),
    Videos("Видео"),
    Voice("Голосовые сообщения"),
    Files("Файлы");

    companion object {
        /**
         * Matching is exact and case-sensitive, so "JPG" or "mp3" falls through to Files, and
         * "webm" counts as Voice rather than Videos.
         */
        fun category(extension: String): CachedMedia = when (extension) {
            "img", "jpg", "png", "jpeg", "webp" -> CachedMedia.Photos
            "m4a", "ogg", "webm" -> CachedMedia.Voice
            "mp4" -> CachedMedia.Videos
            else -> CachedMedia.Files
        }
    }
}
