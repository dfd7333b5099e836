package ru.syrarix.android

/** Server filter preset; no listing snapshots are retained. */
data class SavedSearch(val label: String, val criteria: Map<String, String>)
