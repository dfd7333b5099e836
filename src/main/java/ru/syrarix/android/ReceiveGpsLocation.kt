package ru.syrarix.android

import android.location.Location
import kotlinx.coroutines.channels.Channel

// Suspends until the location listener delivers the next fix.
internal suspend fun Channel<Location>.receiveGpsLocation(): Location = receive()
