/*
 * Provides the chat's voice-message controls: a record button, a live recording timer, a preview
 * row for a finished draft, and a player row with a seekable waveform. The record button drives a
 * ChatVoiceDraft and asks for the microphone permission first when needed. The preview hands the
 * draft file to ChatAudio and uploads it on send. ChatAudio runs two effects: one finds the file
 * (local, cached or downloaded) and computes its waveform, the other plays it with MediaPlayer
 * while the caller holds the on/off flag through active and onActive. Downloads and waveform
 * decoding share a two-permit semaphore, and finished waveforms go to an in-memory LRU cache tied
 * to the media cache's validity.
 */
package ru.syrarix.android

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.State
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.SystemClock
import android.util.LruCache
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.ranges.coerceIn
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import kotlin.text.padStart

// A press longer than timeout starts hold recording; a short tap toggles recording instead.
private suspend fun PressGestureScope.awaitVoicePress(
    draft: ChatVoiceDraft,
    toggle: State<() -> Any?>,
    timeout: Long,
    beginHold: State<() -> Boolean>,
): Unit = coroutineScope {
    // held is set once the timeout passes; started is set only if beginHold then actually began a
    // recording.
    var held = false
    var started = false
    val timer = launch { delay(timeout); held = true; started = beginHold.value() }
    // tryAwaitRelease returns true on release and false when the gesture is cancelled, for example
    // when a scroll consumes it.
    val released = tryAwaitRelease()
    // Cancelling the timer on a quick release keeps a short tap from also starting a hold.
    timer.cancel()
    when {
        // A hold recording is kept when the finger lifts and discarded when the gesture is
        // cancelled.
        started -> if (released) draft.finish() else draft.clear()
        // If the timeout passed but beginHold refused, neither branch runs, so the press does
        // nothing.
        !held && released -> toggle.value()
    }
}

private const val maxRecordingMillis = 120_000
/**
 * At most two voice downloads or waveform analyses run at once across all ChatAudio rows, and both
 * steps take a permit from here.
 */
private val voicePreviews = Semaphore(permits = 2)
/**
 * Holds waveforms in memory, up to 64 entries; it is filled only for files that the media cache
 * retained and is read through freshVoiceEnvelope.
 */
private val voiceEnvelopes = LruCache<MediaCacheKey, CachedVoiceEnvelope>(64)

/**
 * Renders a round record/stop button. A tap or the accessibility click toggles recording, and a
 * press held past the system long-press timeout records until release. onStart runs whenever a
 * recording actually starts, either directly or after the permission prompt is granted.
 */
@Composable
fun ChatVoiceButton(
    draft: ChatVoiceDraft,
    enabled: Boolean,
    onStart: () -> Unit,
) {
    val context = LocalContext.current
    // rememberUpdatedState lets the launcher callback and the gesture lambdas call the newest
    // onStart without being recreated.
    val currentOnStart by rememberUpdatedState(onStart)
    val permission = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted && enabled && draft.start()) {
            currentOnStart()
        }
        // A denial leaves a message in draft.problem for the UI to show.
        if (!granted) {
            draft.problem = "Разрешите доступ к микрофону, чтобы записать сообщение."
        }
    }
    // The lambda is typed as returning Any so that both branches' results fit; callers ignore the
    // value.
    val toggleRecording by rememberUpdatedState<() -> Any> {
        if (draft.recording) {
            draft.finish()
        } else {
            permission.startVoice(context, draft, currentOnStart)
        }
    }
    // Used for holds: it is true only when a new recording really began, so the gesture knows
    // whether to wait for release.
    val beginRecording by rememberUpdatedState<() -> Boolean> {
        if (draft.recording) {
            false
        } else {
            permission.startVoice(context, draft, currentOnStart)
        }
    }
    val longPressTimeout = LocalViewConfiguration.current.longPressTimeoutMillis
    // stop mirrors draft.recording at composition and picks the stop icon, the error colours and
    // the label.
    val stop = draft.recording
    val description = if (stop) "Завершить запись" else "Записать голосовое"
    val color = MaterialTheme.colorScheme
    Box(
        Modifier
            .size(48.dp)
            .semantics {
                contentDescription = description
                // The accessibility click is offered only while enabled, matching the pointer
                // handling below.
                if (enabled) {
                    onClick(label = description) {
                        toggleRecording()
                        true
                    }
                }
            }
            .pointerInput(enabled, draft, longPressTimeout) {
                if (enabled) {
                    detectTapGestures(
                        onPress = {
                            // A short tap toggles recording; holding past the long-press timeout records until release.
                            val released = withTimeoutOrNull(longPressTimeout) { tryAwaitRelease() }
                            if (released == true) {
                                toggleRecording()
                            } else if (released == null && beginRecording()) {
                                // The recording is finished whether the finger lifts or the
                                // gesture is cancelled, but only if it is still running.
                                tryAwaitRelease()
                                if (draft.recording) draft.finish()
                            }
                        },
                    )
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        Surface(
            shape = CircleShape,
            color = if (stop) color.errorContainer else color.primary,
        ) {
            Box(Modifier.size(39.dp), contentAlignment = Alignment.Center) {
                Icon(
                    painter = painterResource(if (stop) R.drawable.kd_chat_stop else R.drawable.kd_chat_mic),
                    contentDescription = null,
                    modifier = Modifier.size(21.dp),
                    tint = if (stop) color.onErrorContainer else color.onPrimary,
                )
            }
        }
    }
}

/**
 * Starts a recording if RECORD_AUDIO is already granted; otherwise it launches the permission
 * request and returns false, leaving the start to the launcher callback. It returns true only when
 * draft.start() succeeded, and in that case onStart has already run.
 */
private fun ManagedActivityResultLauncher<String, Boolean>.startVoice(
    context: Context,
    draft: ChatVoiceDraft,
    onStart: () -> Unit,
): Boolean {
    val permitted = ContextCompat.checkSelfPermission(
        context,
        android.Manifest.permission.RECORD_AUDIO,
    ) == PackageManager.PERMISSION_GRANTED
    if (!permitted) {
        launch(android.Manifest.permission.RECORD_AUDIO)
        return false
    }
    return draft.start().also { started -> if (started) onStart() }
}

@Composable
fun ChatRecordingText(since: Long) {
    // The counter resets to zero whenever a new start timestamp arrives.
    var seconds by remember(since) { mutableIntStateOf(0) }
    LaunchedEffect(since) {
        // The loop runs until the effect leaves composition or since changes; polling every 150 ms
        // keeps the shown second at most that far behind.
        while (true) {
            // since is an elapsedRealtime timestamp; the elapsed time is floored to whole seconds
            // and clamped at zero, so 65 400 ms elapsed gives 65, shown as 1:05.
            seconds = ((SystemClock.elapsedRealtime() - since) / 1000).toInt().coerceAtLeast(0)
            delay(150)
        }
    }
    Text(
        "Запись  •  ${seconds.voiceTime()}",
        color = MaterialTheme.colorScheme.error,
        maxLines = 1,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/**
 * Shows a finished draft with delete, playback of the local file and send, and renders nothing
 * until the draft has a file.
 */
@Composable
fun ChatVoicePreview(
    draft: ChatVoiceDraft,
    model: NativeModel,
    chatId: Long,
    onSent: () -> Unit,
) {
    val context = LocalContext.current
    val source = draft.file ?: return
    // Playback state is kept per file, so a new draft file starts paused.
    var active by remember(source) { mutableStateOf(false) }
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Delete and send are disabled while the model reports work in progress.
        TextButton(onClick = draft::clear, enabled = !model.working) {
            Icon(ImageVector.vectorResource(R.drawable.kd_chat_delete), null)
        }
        Box(Modifier.weight(1f)) {
            // Because the local file is given and the url is empty, ChatAudio skips loading and
            // only analyses and plays the file.
            ChatAudio(
                file = source,
                url = "",
                active = active,
                onActive = { active = it },
                durationSeconds = draft.duration,
            )
        }
        // Sending first stops the preview, then exposes the file through FileProvider under the
        // package's ".updates" authority and uploads it as a "voice" attachment.
        IconButton(
            onClick = {
                active = false
                val uri = FileProvider.getUriForFile(
                    context,
                    "${context.packageName}.updates",
                    source,
                )
                model.uploadChatAttachment(
                    uri = uri,
                    draftKind = "voice",
                    chatId = chatId,
                ) {
                    // The lambda handed to the upload clears the draft and then reports onSent.
                    draft.clear()
                    onSent()
                }
            },
            enabled = !model.working,
        ) {
            Icon(ImageVector.vectorResource(R.drawable.kd_chat_send), "Отправить")
        }
    }
}

/**
 * Drops every in-memory waveform; the media cache itself is not touched here.
 */
fun clearVoiceMemoryCache() {
    voiceEnvelopes.evictAll()
}

/**
 * Returns a cached waveform only when the key exists, the media cache still regards it as current
 * and the entry's freshUntil wall-clock time lies ahead; otherwise it returns null. An expired
 * entry is not removed, only ignored.
 */
private fun freshVoiceEnvelope(key: MediaCacheKey?): VoiceEnvelope? {
    if (key != null && AppMediaCache.isCurrent(key)) {
        val cached = voiceEnvelopes.get(key) ?: return null
        val value = cached.value
        if (cached.freshUntil > System.currentTimeMillis()) {
            return value
        }
    }
    return null
}

/** A voice message already in the media cache, or null. */
internal fun Context.cachedVoiceFile(url: String): ChatMediaFile? = cachedChatMedia(this, url)

/** Downloads a voice message; only m4a, ogg and webm files are taken. Cancellation stops the transfer. */
internal suspend fun Context.fetchVoiceFile(url: String): ChatMediaFile? {
    val job = currentCoroutineContext()[Job]
    return downloadChatMedia(this, url, setOf("m4a", "ogg", "webm")) { job?.ensureActive() }
}

/**
 * The waveform of a voice file. When decoding gives no duration, the known one is kept, unless
 * playback has started and the player reports its own.
 */
internal suspend fun voiceEnvelope(source: File, playbackStarted: Boolean, fallbackMilliseconds: Int): VoiceEnvelope {
    val envelope = analyzeChatVoice(source) {}
    // For example, if decoding reports 0 ms before playback with a fallback of 7000, the envelope
    // gets 7000 ms; once playback has started, the 0 is kept.
    return if (envelope.durationMillis > 0 || playbackStarted) envelope else envelope.copy(durationMillis = fallbackMilliseconds)
}

/** Until when a cached voice file stays valid, or null when it is not in the cache. */
internal fun Context.voiceValidUntil(key: MediaCacheKey): Long? = AppMediaCache.image(this, key)?.freshUntil

/**
 * Renders the player row for one voice message. The caller owns the playing flag: active is read,
 * onActive(!active) is called on a tap and onActive(false) on completion, error or failed loading.
 * The audio comes from file when given, otherwise from the media cache or a download of url.
 */
@Composable
fun ChatAudio(
    file: File?,
    url: String,
    active: Boolean,
    onActive: (Boolean) -> Unit,
    durationSeconds: Int = 0,
    content: (@Composable () -> Unit)? = null,
) {
    val context = LocalContext.current
    val toggle by rememberUpdatedState(onActive)
    val running by rememberUpdatedState(active)
    val source by rememberUpdatedState(url)
    val cacheKey = remember(url) { chatMediaReference(url) }
    // mediaKey is the cache reference when url has one, else the raw url; together with file it
    // keys every piece of state below, so switching messages resets them all.
    val mediaKey: Any = cacheKey ?: url
    // A fresh cached waveform shows at once without decoding.
    val initialEnvelope = remember(mediaKey, file) { freshVoiceEnvelope(cacheKey) }
    var downloaded by remember(mediaKey, file) { mutableStateOf<ChatMediaFile?>(null) }
    var downloading by remember(mediaKey, file) { mutableStateOf(false) }
    var envelope by remember(mediaKey, file) { mutableStateOf(initialEnvelope) }
    // Duration is kept in milliseconds; it starts from the cached waveform or from the caller's
    // whole seconds, so 12 becomes 12 000.
    var duration by remember(mediaKey, file) {
        mutableIntStateOf(initialEnvelope?.durationMillis ?: durationSeconds * 1000)
    }
    var position by remember(mediaKey, file) { mutableIntStateOf(0) }
    var fetchAttempt by remember(mediaKey, file) { mutableIntStateOf(0) }
    var fetchFailed by remember(mediaKey, file) { mutableStateOf(false) }
    var playbackRequested by remember(mediaKey, file) { mutableStateOf(false) }
    var playbackError by remember(mediaKey, file) { mutableStateOf(false) }
    var playbackStarted by remember(mediaKey, file) { mutableStateOf(false) }
    // The prepared listener and the cleanup compare against this player, so callbacks from a
    // replaced player are ignored.
    var media by remember(mediaKey, file) { mutableStateOf<MediaPlayer?>(null) }
    // downloaded is read at disposal time, so whatever file is held when the message changes or
    // leaves composition is discarded.
    DisposableEffect(mediaKey, file) {
        onDispose {
            downloaded?.discardTemporary()
        }
    }
    // fetchAttempt is a key so that bumping it from the play button reruns loading after a failure
    // or a skipped download.
    LaunchedEffect(mediaKey, file, fetchAttempt, url) {
        var fetched: ChatMediaFile? = null
        try {
            // Loading runs only when there is no local file and nothing has been downloaded yet.
            if (file == null && downloaded == null) {
                downloading = true
                fetched = withContext(Dispatchers.IO) { context.cachedVoiceFile(source) }
                // A download happens when the user has pressed play or preferences allow loading
                // voice messages automatically; otherwise the effect ends at the source check
                // below, with no waveform.
                if (fetched == null && (playbackRequested || MediaPreferences.canLoad(context, CachedMedia.Voice))) {
                    // An automatic download first waits 180 ms, so a row that leaves composition
                    // during that time is cancelled before it takes a permit.
                    if (!playbackRequested) delay(180)
                    voicePreviews.withPermit {
                        withContext(Dispatchers.IO) { fetched = context.fetchVoiceFile(source) }
                    }
                }
                // Moving the file into downloaded and clearing fetched keeps the finally block
                // from discarding it; if cancellation comes before this step, finally discards the
                // temporary file.
                downloaded = fetched
                fetched = null
                if (downloaded != null) fetchFailed = false
                downloading = false
            }
            // If there is still nothing to analyse (not cached, or the download was skipped or
            // failed), the effect ends here.
            val source = file ?: downloaded?.file ?: return@LaunchedEffect
            // The waveform is looked up in order: current state, then the memory cache, then
            // decoding under the shared permit on the IO dispatcher.
            val result = envelope ?: freshVoiceEnvelope(cacheKey) ?: voicePreviews.withPermit {
                withContext(Dispatchers.IO) {
                    voiceEnvelope(
                        source = source,
                        playbackStarted = playbackStarted,
                        fallbackMilliseconds = duration,
                    )
                }
            }
            // Only files the media cache retained go into the memory cache, and each entry expires
            // with the file's validity; draft files never do, since downloaded stays null for
            // them.
            if (cacheKey != null && downloaded?.retained == true) {
                val validUntil = withContext(Dispatchers.IO) {
                    context.voiceValidUntil(cacheKey)
                }
                if (validUntil != null && AppMediaCache.isCurrent(cacheKey)) {
                    voiceEnvelopes.put(
                        cacheKey,
                        CachedVoiceEnvelope(result, validUntil),
                    )
                }
            }
            envelope = result
            // Once playback has started, the player's own duration wins and analysis no longer
            // overwrites it.
            if (result.durationMillis > 0 && !playbackStarted) {
                duration = result.durationMillis
            }
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown so that leaving composition or a key change is not counted
            // as a failure.
            throw cancelled
        } catch (_: Exception) {
            // A failure counts as a fetch failure only when no file was obtained, and the row then
            // stops being active; a failed analysis of an existing file just leaves the waveform
            // empty.
            if (file == null && downloaded == null) {
                fetchFailed = true
                toggle(false)
            }
        } finally {
            downloading = false
            // Discards a file that was fetched but not yet handed to downloaded.
            fetched?.discardTemporary()
        }
    }
    val playable = file ?: downloaded?.file
    // Starts a new MediaPlayer whenever the row becomes active with a playable file. The effect is
    // cancelled when active turns false or the file or key changes, and finally then releases the
    // player.
    LaunchedEffect(active, playable, mediaKey) {
        if (!active) return@LaunchedEffect
        // When play is pressed before the download finishes, this returns, and the effect reruns
        // once playable changes.
        if (playable == null || fetchFailed) return@LaunchedEffect
        playbackError = false
        val player = MediaPlayer().also { media = it }
        try {
            player.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            player.setDataSource(playable.absolutePath)
            player.setOnPreparedListener { prepared ->
                if (media === prepared && running) {
                    duration = prepared.duration.coerceAtLeast(0)
                    if (duration > 0 && position > 0) {
                        // Playback resumes from the saved position, clamped below the end: a
                        // position of 9500 with a duration of 9000 seeks to 8999.
                        prepared.seekTo(position.coerceAtMost(duration - 1))
                    }
                    try {
                        prepared.start()
                        playbackStarted = true
                    } catch (_: Throwable) {
                        playbackError = true
                        toggle(false)
                    }
                }
            }
            // Completion rewinds to the start and deactivates the row, which cancels this effect
            // and releases the player.
            player.setOnCompletionListener {
                playbackStarted = false
                position = 0
                toggle(false)
            }
            player.setOnErrorListener { _, _, _ ->
                playbackStarted = false
                playbackError = true
                toggle(false)
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                true
            }
            player.prepareAsync()
            // The position is polled every 70 ms while playing, and the loop runs until the effect
            // is cancelled.
            while (true) {
                if (playbackStarted) position = player.currentPosition
                delay(70)
            }
        } catch (failure: CancellationException) {
            throw failure
        } catch (_: Exception) {
            // Any synchronous failure, such as setDataSource rejecting the file, shows the retry
            // state and deactivates the row.
            playbackError = true
            toggle(false)
        } finally {
            // The last position is saved only for the current player, so the next activation
            // resumes there; the player is released in every case.
            if (media === player) {
                if (playbackStarted) runCatching { position = player.currentPosition }
                playbackStarted = false
                media = null
            }
            player.release()
        }
    }
    val tint = MaterialTheme.colorScheme
    // A download failure shows as unavailable only after the user has asked to play, so a skipped
    // or failed automatic load stays quiet.
    val unavailable = playbackError || (fetchFailed && playbackRequested)
    // Milliseconds are rounded to the nearest second, with 1 as the minimum: 1499 gives 1 and 1500
    // gives 2.
    val roundedDuration = (((duration.toLong() + 500) / 1000).toInt()).coerceAtLeast(1)
    // The waveform's playback fraction stays 0 while the duration is unknown.
    val fraction = if (duration > 0) (position.toFloat() / duration).coerceIn(0f, 1f) else 0f
    Row(
        Modifier.width(226.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Pressing play with nothing local, nothing downloaded and no load in progress clears the
        // failure and bumps fetchAttempt; because playbackRequested is now true, the rerun
        // download ignores the preference and the 180 ms wait.
        IconButton(
            onClick = {
                playbackRequested = true
                if (!active && file == null && downloaded == null && !downloading) {
                    fetchFailed = false
                    fetchAttempt++
                }
                toggle(!active)
            },
        ) {
            Surface(shape = CircleShape, color = tint.primary) {
                Box(Modifier.size(39.dp), contentAlignment = Alignment.Center) {
                    // A spinner shows between pressing play and the player actually starting.
                    if (active && !playbackStarted && !unavailable) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            color = tint.onPrimary,
                            strokeWidth = 2.dp,
                        )
                    } else {
                        Icon(
                            painter = painterResource(
                                when {
                                    unavailable -> R.drawable.kd_chat_retry
                                    active -> R.drawable.kd_chat_pause
                                    else -> R.drawable.kd_chat_play
                                },
                            ),
                            contentDescription = null,
                            modifier = Modifier.size(21.dp),
                            tint = tint.onPrimary,
                        )
                    }
                }
            }
        }
        Column(Modifier.weight(1f)) {
            // Seeking maps the fraction to milliseconds clamped to the last one, so 0.5 of 8000
            // gives 4000; a live player seeks at once, and otherwise the prepared listener applies
            // the stored position on the next start.
            ChatVoiceWave(
                peaks = envelope?.peaks,
                progress = fraction,
                active = duration > 0 && !unavailable,
                onSeek = { next ->
                    position = (next * duration).roundToInt().coerceIn(0, (duration - 1).coerceAtLeast(0))
                    if (playbackStarted) media?.seekTo(position)
                },
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    when {
                        unavailable -> "Повторить"
                        duration <= 0 -> "Голосовое"
                        // The elapsed time is floored to whole seconds, while the total is
                        // rounded.
                        position > 0 -> "${(position / 1000).voiceTime()} / ${roundedDuration.voiceTime()}"
                        else -> roundedDuration.voiceTime()
                    },
                    color = tint.onSurfaceVariant,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelSmall,
                )
                // Optional trailing content is pushed to the end of the row.
                if (content != null) {
                    Spacer(Modifier.weight(1f))
                    content()
                }
            }
        }
    }
}

/**
 * Draws the waveform as vertical bars, with those before progress in full colour. Taps and
 * accessibility set-progress actions become a seek fraction in 0..1, and both are offered only
 * while active.
 */
@Composable
private fun ChatVoiceWave(
    peaks: FloatArray?,
    progress: Float,
    active: Boolean,
    onSeek: (Float) -> Unit,
) {
    val color = MaterialTheme.colorScheme.primary
    val inactive = color.copy(alpha = 0.39f)
    val seek by rememberUpdatedState(onSeek)
    Canvas(
        Modifier
            .fillMaxWidth()
            .height(23.dp)
            .semantics {
                contentDescription = "Волна голосового сообщения"
                if (active) {
                    progressBarRangeInfo = ProgressBarRangeInfo(progress, 0f..1f)
                    setProgress { value ->
                        seek(value.coerceIn(0f, 1f))
                        true
                    }
                }
            }
            .pointerInput(active) {
                if (!active) return@pointerInput
                // The tap's x divided by the width gives the fraction: 45 px of 180 px is 0.25.
                detectTapGestures { tap ->
                    seek((tap.x / size.width).coerceIn(0f, 1f))
                }
            },
    ) {
        // There is one bar per 3 dp of width, between 1 and 48; a canvas 180 dp wide would give 60
        // and is capped at 48.
        val barCount = (size.width / 3.dp.toPx()).toInt().coerceIn(1, 48)
        val step = size.width / barCount
        val center = size.height / 2f
        repeat(barCount) { index ->
            val left = (index + 0.5f) * step
            // Each bar samples the peak at its centre's relative position, so peaks of any length
            // stretch or shrink to the bar count.
            val ratio = (index + 0.5f) / barCount
            // Without peaks, every bar gets 0 and is drawn as a short tick.
            val peak = peaks?.let { it[(it.size * ratio).toInt().coerceIn(it.indices)] } ?: 0f
            // The half-length is 1 dp plus the peak times 40% of the height; on a 23 dp canvas, a
            // peak of 1 reaches about 10.2 dp on each side of the centre.
            val extent = 1.dp.toPx() + peak * size.height * 0.4f
            // Bars whose centre lies before progress use the full colour, and the rest use the
            // faded one.
            drawLine(
                color = if (ratio < progress) color else inactive,
                start = Offset(left, center - extent),
                end = Offset(left, center + extent),
                strokeWidth = 1.45.dp.toPx(),
                cap = StrokeCap.Round,
            )
        }
    }
}

/**
 * Converts seconds to m:ss with zero-padded seconds, so 125 gives 2:05; minutes are not split into
 * hours.
 */
private fun Int.voiceTime(): String = "${this / 60}:${(this % 60).toString().padStart(2, '0')}"
