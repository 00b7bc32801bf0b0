package com.norvinex.callrecorder.audio

import android.media.MediaExtractor
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaExtractor

/**
 * Test-only: Robolectric's extractor stamps every sample 0, so this one hands out the registered
 * bytes as SAMPLE_SIZE-byte samples stamped with timesUs, in order.
 */
@Implements(MediaExtractor::class)
class TimedMediaExtractor : ShadowMediaExtractor() {
    private var sample = 0

    @Implementation
    override fun readSampleData(byteBuf: ByteBuffer, offset: Int): Int {
        val one = ByteBuffer.allocate(SAMPLE_SIZE)
        val size = super.readSampleData(one, 0)
        if (size > 0) byteBuf.put(one.array(), 0, size)
        return size
    }

    @Implementation
    protected fun getSampleTime(): Long = timesUs[sample]

    @Implementation
    override fun advance(): Boolean {
        sample++
        return super.advance()
    }

    companion object {
        const val SAMPLE_SIZE = 4
        var timesUs = longArrayOf()
    }
}
