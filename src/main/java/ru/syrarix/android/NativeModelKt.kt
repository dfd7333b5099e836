@file:JvmName("NativeModelKt")

package ru.syrarix.android

import org.json.JSONObject

internal const val DETAIL_SNAPSHOT_TTL=300_000L

internal const val SCREEN_SNAPSHOT_TTL=30_000L

internal val backgroundReloadRoutes=setOf("home","listings","favorites","own-listings","listing","profile","seller.profile")

/**
 * Every route here also appears in backgroundReloadRoutes.
 */
internal val mainCachedRoutes=setOf("home","favorites","own-listings","profile")

/** True when the listing shows the car history card, whose VIN overview is loaded beside it. */
internal fun JSONObject.hasCarHistoryCard(): Boolean = optBoolean("car_history")
