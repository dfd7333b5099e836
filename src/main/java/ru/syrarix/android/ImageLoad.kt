package ru.syrarix.android

import android.graphics.Bitmap

/**
 * State of one ListingImage load: the bitmap shown so far, and whether loading has ended, so a
 * null bitmap with finished set means the photo is unavailable.
 */
internal data class ImageLoad(val bitmap: Bitmap?, val finished: Boolean)
