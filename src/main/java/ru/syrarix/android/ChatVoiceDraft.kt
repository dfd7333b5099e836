/*
 * Records one voice message from the microphone into an AAC file in the cache directory and
 * exposes its progress as Compose state. start creates the file and recorder. finish stops
 * recording and keeps the file only if it is long enough. clear stops any recorder and deletes the
 * file. A new take can start only after clear has dropped the previous file.
 */
package ru.syrarix.android

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File

class ChatVoiceDraft(private val context: Context) {
    private var recorder: MediaRecorder? = null

    /**
     * Zero means idle. Any other value is the elapsedRealtime at which recording began, which
     * finish uses to measure length.
     */
    var recordingSince by mutableLongStateOf(0L)
        private set

    var file by mutableStateOf<File?>(null)
        private set

    var duration by mutableIntStateOf(0)
        private set

    var problem by mutableStateOf("")

    val recording: Boolean get() = recordingSince != 0L

    fun start(): Boolean {
        if (recording || file != null) return false
        problem = ""
        return runCatching {
            val directory = File(context.cacheDir, "chat-files").apply { mkdirs() }
            file = File.createTempFile("voice-", ".m4a", directory)
            val usedRecorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                MediaRecorder(context)
            } else {
                @Suppress("DEPRECATION")
                MediaRecorder()
            }
            recorder = usedRecorder
            usedRecorder.apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setAudioChannels(1)
                setAudioEncodingBitRate(48_000)
                setAudioSamplingRate(44_100)
                // Reaching this 120 s cap fires the info listener, which calls finish as if the
                // user had stopped.
                setMaxDuration(120_000)
                setOnInfoListener { _, what, _ ->
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) finish()
                }
                setOnErrorListener { _, _, _ ->
                    clear()
                    // This is set after clear because clear resets problem to empty.
                    problem = "Не удалось записать голосовое сообщение."
                }
                setOutputFile(requireNotNull(file).absolutePath)
                prepare()
                start()
            }
            recordingSince = SystemClock.elapsedRealtime()
        }.onFailure {
            clear()
            problem = "Микрофон недоступен. Проверьте разрешение в настройках."
        }.isSuccess
    }

    fun finish() {
        val usedRecorder = recorder ?: return
        // The length is capped to match setMaxDuration. For example, 3700 ms gives a duration of
        // 3, and anything from 450 to 999 ms rounds up to 1.
        val length = (SystemClock.elapsedRealtime() - recordingSince).coerceAtMost(120_000L)
        recorder = null
        recordingSince = 0L
        // stop can throw, for example when no audio was captured, and release still runs
        // afterwards.
        val stopped = runCatching { usedRecorder.stop() }.isSuccess
        usedRecorder.release()
        if (stopped && length >= 450L && (file?.length() ?: 0L) != 0L) {
            duration = (length / 1_000).toInt().coerceAtLeast(1)
        } else {
            clear()
            problem = "Запись слишком короткая. Попробуйте ещё раз."
        }
    }

    fun clear() {
        recorder?.let { activeRecorder ->
            recorder = null
            // A stop failure is ignored so that release always follows.
            runCatching { activeRecorder.stop() }
            activeRecorder.release()
        }
        recordingSince = 0L
        duration = 0
        file?.delete()
        file = null
        problem = ""
    }
}
