package ru.syrarix.android

/** Load state of the meeting map. */
private enum class MeetingMapState { Loading, Ready, Failed }
