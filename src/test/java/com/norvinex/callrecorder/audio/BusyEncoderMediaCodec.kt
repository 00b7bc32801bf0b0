package com.norvinex.callrecorder.audio

import android.media.MediaCodec
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaCodec

/**
 * Test-only: an encoder that has no free input buffer on every other request, as a busy one may.
 * Decoders behave as in Robolectric's shadow.
 */
@Implements(MediaCodec::class)
class BusyEncoderMediaCodec : ShadowMediaCodec() {
    private var encoder = false
    private var requests = 0

    @Implementation
    override fun __constructor__(name: String, nameIsType: Boolean, encoder: Boolean) {
        this.encoder = encoder
        super.__constructor__(name, nameIsType, encoder)
    }

    @Implementation
    override fun native_dequeueInputBuffer(timeoutUs: Long): Int =
        if (encoder && requests++ % 2 == 0) MediaCodec.INFO_TRY_AGAIN_LATER else super.native_dequeueInputBuffer(timeoutUs)
}
