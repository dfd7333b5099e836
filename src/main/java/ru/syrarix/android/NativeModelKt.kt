@file:JvmName("NativeModelKt")

package ru.syrarix.android

private const val DETAIL_SNAPSHOT_TTL=300_000L

private const val SCREEN_SNAPSHOT_TTL=30_000L

internal val backgroundReloadRoutes=setOf("home","listings","favorites","own-listings","listing","profile","seller.profile")

/**
 * Every route here also appears in backgroundReloadRoutes.
 */
internal val mainCachedRoutes=setOf("home","favorites","own-listings","profile")
