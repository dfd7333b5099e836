/*
 * Decodes the first audio track of a file into a 48-bar peak-amplitude envelope plus its duration
 * in milliseconds. The duration comes from the track format and is passed to onDuration before any
 * decoding starts. Extractor samples are then fed through a MediaCodec decoder, and each PCM
 * frame's timestamp picks the bar whose maximum absolute sample it may raise. Bars are finally
 * scaled by the loudest bar and square-rooted; the decoder and extractor are released on every
 * exit.
 */
package ru.syrarix.android

import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.SystemClock
import java.io.File
import java.nio.ByteOrder
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.math.abs
import kotlin.math.sqrt
import kotlinx.coroutines.ensureActive

const val voiceBarCount = 48

suspend fun analyzeChatVoice(
    file: File,
    onDuration: suspend (Int) -> Unit
): VoiceEnvelope {
    val extractor = MediaExtractor()
    var decoder: MediaCodec? = null
    var durationUs = 0L
    return try {
        extractor.setDataSource(file.absolutePath)
        val trackIndex = (0 until extractor.trackCount).firstOrNull { track ->
            extractor.getTrackFormat(track).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
        } ?: return VoiceEnvelope(0, null)
        val initialFormat = extractor.getTrackFormat(trackIndex)
        durationUs = if (initialFormat.containsKey(MediaFormat.KEY_DURATION)) {
            initialFormat.getLong(MediaFormat.KEY_DURATION)
        } else {
            0L
        }
        // A missing or zero duration returns early, since the bar mapping below divides by
        // durationUs.
        if (durationUs <= 0L) return VoiceEnvelope(0, null)
        val durationMs = (durationUs / 1_000L).coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()
        // The caller gets the duration before the decode loop, so it stays available even if
        // decoding later fails or times out.
        onDuration(durationMs)

        extractor.selectTrack(trackIndex)
        decoder = MediaCodec.createDecoderByType(requireNotNull(initialFormat.getString(MediaFormat.KEY_MIME)))
        decoder.configure(initialFormat, null, null, 0)
        decoder.start()

        val bars = FloatArray(voiceBarCount)
        var format = initialFormat
        val info = MediaCodec.BufferInfo()
        var sawInputEof = false
        var sawOutputEof = false
        // Decoding is limited to 8 seconds of wall-clock time.
        val deadline = SystemClock.elapsedRealtime() + 8_000
        while (!sawOutputEof && SystemClock.elapsedRealtime() < deadline) {
            coroutineContext.ensureActive()
            if (!sawInputEof) {
                val inputIndex = decoder.dequeueInputBuffer(2_000)
                if (inputIndex >= 0) {
                    val input = requireNotNull(decoder.getInputBuffer(inputIndex))
                    input.clear()
                    val read = extractor.readSampleData(input, 0)
                    // A negative read means the track is exhausted, and end of stream is signalled
                    // with an empty, flagged input buffer.
                    sawInputEof = read < 0
                    if (sawInputEof) {
                        decoder.queueInputBuffer(inputIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                    } else {
                        decoder.queueInputBuffer(inputIndex, 0, read, extractor.sampleTime, 0)
                        extractor.advance()
                    }
                }
            }
            val outputIndex = decoder.dequeueOutputBuffer(info, 2_000)
            // A format change replaces the channel count, sample rate and encoding used to parse
            // every later output buffer.
            if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                format = decoder.outputFormat
                continue
            }
            // Other negative indices, such as a timed-out dequeue, hold no buffer to read or
            // release.
            if (outputIndex < 0) continue
            val output = decoder.getOutputBuffer(outputIndex)?.order(ByteOrder.nativeOrder())
            if (output != null && info.size > 0) {
                val channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT).coerceAtLeast(1)
                val sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE).coerceAtLeast(1)
                val floatPcm = format.containsKey(MediaFormat.KEY_PCM_ENCODING) &&
                    format.getInteger(MediaFormat.KEY_PCM_ENCODING) == AudioFormat.ENCODING_PCM_FLOAT
                // When no PCM encoding key is present, samples are read as 16-bit integers.
                val bytesPerSample = if (floatPcm) 4 else 2
                val frameBytes = channels * bytesPerSample
                // Only every second frame is sampled.
                var frame = 0
                while (frame < info.size / frameBytes) {
                    // A frame's time is the buffer timestamp plus its offset at the sample rate.
                    // At 3 s duration, a frame at 1.5 s gives bar 1_500_000 * 48 / 3_000_000 = 24,
                    // and out-of-range times clamp to the first or last bar.
                    val timeUs = info.presentationTimeUs + (frame * 1_000_000L / sampleRate)
                    val bar = ((timeUs * voiceBarCount) / durationUs).toInt()
                        .coerceIn(bars.indices)
                    var channel = 0
                    while (channel < channels) {
                        val offset = info.offset + (frame * frameBytes) + (channel * bytesPerSample)
                        val value = if (floatPcm) {
                            abs(output.getFloat(offset))
                        } else {
                            // Dividing by 32768 maps 16-bit magnitudes into 0..1, matching the
                            // float path.
                            abs(output.getShort(offset).toInt()) / 32768f
                        }
                        if (value > bars[bar]) {
                            bars[bar] = value
                        }
                        channel++
                    }
                    frame += 2
                }
            }
            decoder.releaseOutputBuffer(outputIndex, false)
            // End of output is detected from the flags of the buffer just handled.
            sawOutputEof = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
        }
        // The 0.035 floor keeps near-silent recordings from being boosted to full height. With a
        // peak of 0.5, a bar of 0.125 becomes sqrt(0.25) = 0.5.
        val peak = bars.maxOrNull()?.coerceAtLeast(0.035f) ?: 1f
        // If the time limit ends decoding before end of stream and every bar is still zero, no
        // envelope is returned.
        val envelope = if (sawOutputEof || bars.any { it > 0f }) {
            FloatArray(voiceBarCount) { index ->
                sqrt((bars[index] / peak).coerceIn(0f, 1f))
            }
        } else {
            null
        }
        VoiceEnvelope(durationMs, envelope)
    } catch (cause: CancellationException) {
        throw cause
    } catch (_: Exception) {
        VoiceEnvelope((durationUs / 1_000L).coerceIn(0L, Int.MAX_VALUE.toLong()).toInt(), null)
    } finally {
        runCatching { decoder?.release() }
        runCatching { extractor.release() }
    }
}
