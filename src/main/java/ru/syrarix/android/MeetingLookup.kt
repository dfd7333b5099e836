package ru.syrarix.android

/** Kind of meeting location lookup. */
private enum class MeetingLookup { Address, Location }
