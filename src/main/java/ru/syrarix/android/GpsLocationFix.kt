/*
 * Calls findGpsLocation with fixed arguments and an identity mapping, and returns its Location or
 * null.
 */
package ru.syrarix.android

import android.content.Context
import android.location.Location

private suspend fun fixLocation(context: Context): Location? =
    findGpsLocation(context, true, 100f) { it }
