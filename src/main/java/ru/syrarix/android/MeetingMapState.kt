package ru.syrarix.android

/** Load state of the meeting map. */
internal enum class MeetingMapState { Loading, Ready, Failed }
