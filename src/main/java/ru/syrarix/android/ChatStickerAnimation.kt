/*
 * Renders a remote chat sticker, animating it when the API level and animation settings allow and
 * otherwise showing the static image through ListingImage. The file is loaded through
 * readRemoteSticker inside produceState and decoded by decodeStickerDrawable, which caps the
 * larger side at STICKER_DISPLAY_SIDE. The resulting drawable goes to a StickerImageView in
 * AndroidView, which starts an animatable drawable when it is shown and stops it when another
 * drawable or null replaces it.
 */
package ru.syrarix.android

import android.animation.ValueAnimator
import android.graphics.ImageDecoder
import android.content.Context
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.widget.ImageView
import android.os.Build
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.produceState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.MotionDurationScale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import java.io.File
import java.nio.ByteBuffer
import kotlin.math.max
import kotlin.math.roundToInt

@Composable
internal fun RemoteChatStickerArt(
    url: String,
    modifier: Modifier,
    isStatic: Boolean,
    forceLoad: Boolean,
    contentDescription: String?,
    isAnimated: Boolean,
) {
    val context = LocalContext.current
    // Animated playback needs ImageDecoder (API 28); otherwise the static image is shown.
    if (!isStatic && isAnimated && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        val scope = rememberCoroutineScope()
        // Null when the scope's context carries no MotionDurationScale, so only an explicit 0f
        // scale forces the static fallback here.
        val animatorScale = scope.coroutineContext[MotionDurationScale]?.scaleFactor
        // Respect disabled animations by showing the static image instead.
        if (animatorScale == 0f || !ValueAnimator.areAnimatorsEnabled()) {
            ListingImage(
                url,
                modifier,
                ContentScale.Fit,
                "Стикер",
                Color.Transparent,
                forceLoad,
                contentDescription = contentDescription,
            )
            return
        }
        // forceLoad overrides the photo-loading preference, and the result is passed on to
        // readRemoteSticker.
        val mayLoad = forceLoad || MediaPreferences.canLoad(context, CachedMedia.Photos)
        // Keying on url and mayLoad discards the old state and reloads when either changes, for
        // example once loading becomes allowed.
        val playback by key(url, mayLoad) {
            produceState<StickerPlayback?>(null, context) {
                val drawable = readRemoteSticker(context, url, mayLoad, ::decodeStickerDrawable)
                value = StickerPlayback(drawable)
            }
        }
        // There are three states: null while loading shows an empty Box taking the modifier's
        // space, a drawable plays in the view, and a playback without a drawable falls back to the
        // static image.
        val current = playback
        if (current?.drawable != null) {
            val drawable = current.drawable
            // update runs on every recomposition, so showSticker may receive the same drawable
            // again, and onRelease passes null so the animation stops when the view is discarded.
            AndroidView(
                factory = ::StickerImageView,
                update = { view ->
                    view.contentDescription = contentDescription
                    view.showSticker(drawable)
                },
                onRelease = { it.showSticker(null) },
                modifier = modifier,
            )
        } else if (current == null) {
            Box(modifier)
        } else {
            // No decodable drawable: fall back to the static image.
            ListingImage(
                url,
                modifier,
                ContentScale.Fit,
                "Стикер",
                Color.Transparent,
                forceLoad,
                contentDescription = contentDescription,
            )
        }
        return
    }
    ListingImage(
        url,
        modifier,
        ContentScale.Fit,
        "Стикер",
        Color.Transparent,
        forceLoad,
        contentDescription = contentDescription,
    )
}

private fun decodeStickerDrawable(file: File): Drawable =
    ImageDecoder.decodeDrawable(ImageDecoder.createSource(ByteBuffer.wrap(file.readBytes()))) { decoder, info, _ ->
        // Downscale oversized stickers while keeping their aspect ratio.
        val largestSide = max(info.size.width, info.size.height)
        if (largestSide > STICKER_DISPLAY_SIDE) {
            // For example, a 1024×512 sticker gives a scale of 0.625 and a target of 640×320, and
            // coerceAtLeast keeps a very thin side from rounding down to 0.
            val scale = STICKER_DISPLAY_SIDE.toFloat() / largestSide
            decoder.setTargetSize(
                (info.size.width * scale).roundToInt().coerceAtLeast(1),
                (info.size.height * scale).roundToInt().coerceAtLeast(1),
            )
        }
    }

private const val STICKER_DISPLAY_SIDE = 640

/** Shows a decoded sticker; an animated one runs while it is shown and stops when replaced. */
internal class StickerImageView(context: Context) : ImageView(context) {
    init {
        scaleType = ScaleType.FIT_CENTER
    }

    fun showSticker(sticker: Drawable?) {
        val previous = drawable
        // When it is the same instance there is nothing to do, and without this check the running
        // animation would be stopped and restarted on each update.
        if (previous === sticker) return
        (previous as? Animatable)?.stop()
        setImageDrawable(sticker)
        (sticker as? Animatable)?.start()
    }
}
