package com.norvinex.callrecorder.audio

import android.media.MediaFormat
import com.facebook.react.bridge.ReactApplicationContext
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

/**
 * Stands in for the React Native app that loads this library, whose bridge needs native
 * libraries that don't load here. Under Robolectric it does the host's part: it registers
 * AudioTrimmerPackage, picks the module by name and calls trimAudio as JavaScript would.
 *
 *   mvn -q test -Dtest=AudioTrimmerExample -Dsurefire.failIfNoSpecifiedTests=false \
 *       -Dtrim.path=call.mp4 -Dtrim.start=0:01 -Dtrim.end=0:03
 *
 * Robolectric's MediaExtractor reads no real file, so the input's bytes are first handed to it
 * as one audio track of that path.
 */
@RunWith(RobolectricTestRunner::class)
class AudioTrimmerExample {
    @Test
    fun trim() {
        val path = property("trim.path")
        val input = File(path)
        if (input.isFile) {
            val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2)
            // The stand-in reads no header, so the track is taken to last an hour.
            format.setLong(MediaFormat.KEY_DURATION, 3_600_000_000L)
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, input.readBytes())
        }

        val context = ReactApplicationContext(RuntimeEnvironment.getApplication())
        val module = AudioTrimmerPackage().createNativeModules(context)
            .first { it.name == "AudioTrimmerModule" } as AudioTrimmerModule
        val promise = RecordingPromise()
        module.trimAudio(path, property("trim.start"), property("trim.end"), promise)

        val result = promise.value
        if (result != null) {
            println("Resolved: $result (${File(result as String).length()} bytes)")
        } else {
            println("Rejected: ${promise.code}: ${promise.message}")
        }
    }

    private fun property(name: String) = System.getProperty(name) ?: error("Pass -D$name=...")
}
