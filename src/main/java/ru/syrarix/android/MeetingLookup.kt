package ru.syrarix.android

/** Kind of meeting location lookup. */
internal enum class MeetingLookup { Address, Location }
