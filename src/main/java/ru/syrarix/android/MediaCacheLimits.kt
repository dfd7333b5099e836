package ru.syrarix.android

data class MediaCacheLimits(
    val megabytes: Int = -1,
    val days: Int = -1,
) {
    // A negative size means no limit.
    val maximumBytes: Long? get() = if (megabytes < 0) {
        null
    } else {
        // Mebibytes: 2 gives 2,097,152 bytes. Widening to Long first avoids Int overflow.
        megabytes.toLong() * 1_048_576L
    }
}
