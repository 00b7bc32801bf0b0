/*
 * Exercises AudioTrimmerModule under Robolectric. Each test writes a small fake recording to the
 * app's files directory and registers it as a shadow extractor track. It then calls trimAudio and
 * inspects the RecordingPromise that trimAudio settles. The AAC encoder installed before each test
 * inverts every byte, so the output bytes show whether a trim copied the track or re-encoded it.
 * Some tests swap in BusyEncoderMediaCodec or TimedMediaExtractor to control when the encoder has
 * room and how samples are timestamped.
 */
package com.norvinex.callrecorder.audio

import android.media.MediaFormat
import com.facebook.react.bridge.ReactApplicationContext
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class AudioTrimmerModuleTest {
    /**
     * Sixteen bytes serve as the track body: a straight copy must reproduce them exactly, and a
     * re-encode must give their bitwise inverse.
     */
    private val track = "0123456789abcdef".toByteArray()
    private val context = ReactApplicationContext(RuntimeEnvironment.getApplication())
    /**
     * single() throws unless the package returns exactly one module.
     */
    private val module = AudioTrimmerPackage().createNativeModules(context).single() as AudioTrimmerModule

    @Before
    fun encoderThatMarksItsOutput() {
        // Every byte the AAC encoder writes is inverted, so a test can tell re-encoded output
        // from a straight copy.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, ShadowMediaCodec.CodecConfig(512, 512) { input, output ->
            while (input.hasRemaining()) output.put(input.get().toInt().inv().toByte())
        })
    }

    @Test
    fun registersOneModuleAndNoViewManagers() {
        val modules = AudioTrimmerPackage().createNativeModules(context)
        assertEquals(listOf("AudioTrimmerModule"), modules.map { it.name })
        assertTrue(AudioTrimmerPackage().createViewManagers(context).isEmpty())
    }

    @Test
    fun copiesTheAudioTrackOfAnMp4() {
        // The upper-case extension is expected to take the same copy path as .mp4 and to produce
        // an .mp4 in the cache directory.
        val out = resolved(trim(input("call.MP4", audioFormat())), ".mp4")
        assertArrayEquals(track, out.readBytes())
    }

    @Test
    fun reencodesOtherAudioToM4a() {
        // Inverted bytes show that the samples went through the AAC encoder instead of being
        // copied.
        val out = resolved(trim(input("call.mp3", audioFormat())), ".m4a")
        assertArrayEquals(inverted(track), out.readBytes())
    }

    @Test
    @Config(shadows = [BusyEncoderMediaCodec::class])
    fun keepsDecodedAudioThatWaitsForTheEncoder() {
        // With BusyEncoderMediaCodec, every other encoder input request returns
        // INFO_TRY_AGAIN_LATER, yet the whole inverted track must still arrive, so no decoded data
        // may be dropped while waiting.
        val out = resolved(trim(input("call.mp3", audioFormat())), ".m4a")
        assertArrayEquals(inverted(track), out.readBytes())
    }

    @Test
    fun fallsBackToTheDirectCopyWhenTranscodingFails() {
        // Without a sample rate the transcode is expected to fail; the output keeps the .m4a name
        // but holds the original, uninverted bytes.
        val noSampleRate = audioFormat().apply { removeKey(MediaFormat.KEY_SAMPLE_RATE) }
        val out = resolved(trim(input("call.wav", noSampleRate)), ".m4a")
        assertArrayEquals(track, out.readBytes())
    }

    @Test
    fun rejectsAMissingFileAndABadTimeString() {
        val missing = File(context.filesDir, "none.m4a").path
        assertRejected("Could not trim audio: Input file does not exist or cannot be read: $missing", trim(missing))
        // An unparsable end time surfaces the number parser's own message behind the module's
        // prefix.
        assertRejected("Could not trim audio: For input string: \"abc\"", trim(input("call.m4a", audioFormat()), end = "abc"))
    }

    @Test
    fun rejectsFilesWithNoAudioTrack() {
        val video = MediaFormat.createVideoFormat("video/avc", 640, 480)
        // A video-only .mp4 and a video-only .m4a fail with different messages, so the mp4 path
        // and the other path are checked separately.
        assertRejected(
            "Could not trim audio: Could not process MP4 file: Unable to process MP4 file: FFmpeg not available and native methods failed",
            trim(input("video.mp4", video)),
        )
        val other = input("video.m4a", video)
        assertRejected("Could not trim audio: Could not trim audio: No audio track found in $other", trim(other))
    }

    @Test
    @Config(shadows = [TimedMediaExtractor::class])
    fun parsesTimeStringsAndKeepsSamplesUpToTheEnd() {
        // With the default two-hour duration nothing is clamped. End 2.5 keeps the samples at 0
        // and 2.5 s, so a sample stamped exactly at the end is kept. 1:00.5 is 60.5 s and keeps
        // three samples, and 1:00:00.5 is 3,600.5 s and keeps four.
        TimedMediaExtractor.timesUs = longArrayOf(0, 2_500_000, 60_500_000, 3_600_500_000, 3_601_000_000)
        val path = input("call.mp4", audioFormat(), ByteArray(5 * TimedMediaExtractor.SAMPLE_SIZE))
        assertEquals(2, samplesKept(trim(path, end = "2.5")))
        assertEquals(3, samplesKept(trim(path, end = "1:00.5")))
        assertEquals(4, samplesKept(trim(path, end = "1:00:00.5")))
    }

    @Test
    @Config(shadows = [TimedMediaExtractor::class])
    fun clampsTheEndToTheTrackDurationExceptInTheDirectCopy() {
        // The track claims 60.5 s, but its samples run to 121 s. End 2:00 is 120 s: the mp4 and
        // aac paths clamp it to 60.5 s and keep two samples. The fallback copy of a wav with no
        // sample rate keeps the four samples stamped at or before 120 s.
        TimedMediaExtractor.timesUs = longArrayOf(0, 60_500_000, 61_000_000, 120_000_000, 121_000_000)
        val bytes = ByteArray(5 * TimedMediaExtractor.SAMPLE_SIZE)
        val minute = audioFormat(durationUs = 60_500_000)
        assertEquals(2, samplesKept(trim(input("call.mp4", minute, bytes), end = "2:00")))
        assertEquals(2, samplesKept(trim(input("call.aac", minute, bytes), end = "2:00")))
        val noSampleRate = audioFormat(durationUs = 60_500_000).apply { removeKey(MediaFormat.KEY_SAMPLE_RATE) }
        assertEquals(4, samplesKept(trim(input("call.wav", noSampleRate, bytes), end = "2:00")))
    }

    /**
     * The default duration is two hours in microseconds, past every end time the tests pass, so
     * only the clamping test shortens it.
     */
    private fun audioFormat(durationUs: Long = 7_200_000_000) =
        MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2).apply {
            setLong(MediaFormat.KEY_DURATION, durationUs)
        }

    private fun input(name: String, format: MediaFormat, bytes: ByteArray = track): String {
        // The file must exist on disk to pass the module's readability check, and the shadow track
        // is keyed by the same path so the extractor finds it.
        val file = File(context.filesDir, name).apply { writeBytes(bytes) }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.path), format, bytes)
        return file.path
    }

    /**
     * The assertions read the promise as soon as trimAudio returns, so the module is expected to
     * settle it before returning.
     */
    private fun trim(path: String, start: String = "0", end: String = "1:00") =
        RecordingPromise().also { module.trimAudio(path, start, end, it) }

    private fun resolved(promise: RecordingPromise, extension: String): File {
        val out = File(promise.value as String)
        assertEquals(context.cacheDir, out.parentFile)
        // The name must be trimmed_, then digits, then the extension, for example
        // trimmed_1712.m4a. The extension's dot is escaped, and the name doubles as the failure
        // message.
        assertTrue(out.name, out.name.matches(Regex("trimmed_\\d+\\" + extension)))
        return out
    }

    /**
     * Integer division turns bytes into samples: an 8-byte output counts as 2 samples.
     */
    private fun samplesKept(promise: RecordingPromise) =
        (File(promise.value as String).length() / TimedMediaExtractor.SAMPLE_SIZE).toInt()

    private fun assertRejected(message: String, promise: RecordingPromise) {
        // Every rejection is expected under the one code TRIM_ERROR, with the message compared in
        // full.
        assertEquals("TRIM_ERROR", promise.code)
        assertEquals(message, promise.message)
    }

    /**
     * Applies the same bitwise NOT as the encoder set up before each test, so byte 0x30 becomes
     * 0xCF.
     */
    private fun inverted(bytes: ByteArray) = ByteArray(bytes.size) { bytes[it].toInt().inv().toByte() }
}
