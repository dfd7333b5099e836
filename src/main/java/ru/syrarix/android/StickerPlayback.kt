/*
 * Data class wrapping one nullable Drawable, so equality and hashing follow that Drawable's own.
 */
package ru.syrarix.android

import android.graphics.drawable.Drawable

internal data class StickerPlayback(val drawable: Drawable?)
