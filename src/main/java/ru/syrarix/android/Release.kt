package ru.syrarix.android

data class Release(
    val catalogEnabled: Boolean,
    val minimum: Int,
    val latest: Int,
    val versionName: String,
    val downloadUrl: String?,
    val notes: String
) {
    // 106 is the version code of the installed build
    val required get() = minimum > 106
    /**
     * A required update always counts as available, e.g. minimum 107 with latest 100.
     */
    val available get() = latest > 106 || required
}
