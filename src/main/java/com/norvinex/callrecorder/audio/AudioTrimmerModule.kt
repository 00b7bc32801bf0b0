/*
 * Cuts a time range out of a local audio or MP4 file for a React Native caller and writes it as a
 * new MPEG-4 file in the app cache directory. trimAudio turns the start and end strings into
 * milliseconds, checks the input, picks an .mp4 or .m4a name and hands off to performTrim.
 * performTrim chooses between a plain sample copy through MediaExtractor and MediaMuxer and a
 * decode-then-AAC-encode pass through MediaCodec. Paths ending in .mp4 try the copy first and fall
 * back to transcoding; other files try transcoding first and fall back to
 * directMediaMuxerApproach. Every path finds its track with selectTrack and releases its own
 * extractor, codecs and muxer before returning or throwing.
 */
package com.norvinex.callrecorder.audio

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.util.Log
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer

/**
 * Keeps no per-call state, so separate trims share nothing but the log tag and the cache
 * directory.
 */
class AudioTrimmerModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    private val TAG = "AudioTrimmerModule"

    /**
     * JavaScript looks the module up through the bridge under this string.
     */
    override fun getName(): String {
        return "AudioTrimmerModule"
    }

    @ReactMethod
    fun trimAudio(path: String, start: String, end: String, promise: Promise) {
        try {
            // Convert the time strings to milliseconds
            val startMs = parseTimeToMilliseconds(start)
            val endMs = parseTimeToMilliseconds(end)
            
            // Validate file exists
            val inputFile = File(path)
            // Checked up front so a missing or unreadable file is rejected with a clear message
            // instead of a media framework error.
            if (!inputFile.exists() || !inputFile.canRead()) {
                throw IOException("Input file does not exist or cannot be read: $path")
            }

            // Determine if this is an MP4 file
            val isMP4 = path.lowercase().endsWith(".mp4")
            
            // Set appropriate output extension based on input format
            val outputExtension = if (isMP4) ".mp4" else ".m4a"
            
            // Create output path
            val outputDir = reactApplicationContext.cacheDir.absolutePath
            // The current time in milliseconds goes into the name, so repeated trims produce
            // separate files in cacheDir.
            val outputPath = "$outputDir/trimmed_${System.currentTimeMillis()}$outputExtension"
            
            // Perform the trim operation with file type information
            val resultPath = performTrim(path, outputPath, startMs, endMs, isMP4)
            
            promise.resolve(resultPath)
        } catch (e: Exception) {
            // The original exception is passed as the cause, and a fixed text stands in when it
            // has no message.
            promise.reject("TRIM_ERROR", "Could not trim audio: ${e.message ?: "Unknown error"}", e)
        }
    }

    /**
     * Splits on colons: three or more parts are read as hours, minutes and seconds (extra parts
     * are ignored), two as minutes and seconds, one as seconds. Seconds may be fractional. For
     * example "01:02:03.5" gives 3600000 + 120000 + 3500 = 3723500, and "90" gives 90000.
     * Non-numeric parts or an empty string throw NumberFormatException.
     */
    private fun parseTimeToMilliseconds(timeString: String): Long {
        val parts = timeString.split(":")
        if (parts.size >= 3) {
            // HH:MM:SS format
            val hours = parts[0].toLong()
            val minutes = parts[1].toLong()
            val seconds = parts[2].toDouble()
            // The toLong conversion truncates, so 1.2345 seconds becomes 1234 ms.
            return hours * 3600000 + minutes * 60000 + (seconds * 1000).toLong()
        } else if (parts.size == 2) {
            // MM:SS format
            val minutes = parts[0].toLong()
            val seconds = parts[1].toDouble()
            return minutes * 60000 + (seconds * 1000).toLong()
        } else {
            // SS format
            val seconds = parts[0].toDouble()
            return (seconds * 1000).toLong()
        }
    }

    /**
     * Returns outputPath on success. The MP4 branch returns from inside its own try or catch, so
     * only non-MP4 input reaches the code after it.
     */
    private fun performTrim(inputPath: String, outputPath: String, startMs: Long, endMs: Long, isMP4: Boolean = false): String {
        // Use alternate approach for MP4 files directly
        if (isMP4) {
            // Both are created outside the try so that they can be released before the fallback.
            val extractor = MediaExtractor()
            var muxer: MediaMuxer? = null
            try {
                // For MP4 files, first check if it has audio tracks
                extractor.setDataSource(inputPath)
                
                // Throwing here lands in the catch below, so even a file with no audio track is
                // still handed to the MediaCodec fallback.
                val trackIndex = selectTrack(extractor)
                if (trackIndex < 0) {
                    extractor.release()
                    throw IOException("No audio track found in $inputPath")
                }
                
                // Select the track
                extractor.selectTrack(trackIndex)
                
                // Get track format
                val format = extractor.getTrackFormat(trackIndex)
                // KEY_DURATION is in microseconds. getLong throws if the track format lacks it,
                // which also sends control to the fallback.
                val trackDuration = format.getLong(MediaFormat.KEY_DURATION)
                
                // Calculate timestamps in microseconds
                val startUs = startMs * 1000
                // Milliseconds become microseconds and the end is clamped to the track, e.g. endMs
                // 5000 gives 5,000,000 µs unless the track is shorter.
                val endUs = minOf(endMs * 1000, trackDuration)
                
                // Create a muxer with the output path
                muxer = MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
                
                // Add the audio track to the muxer
                val muxerTrackIndex = muxer.addTrack(format)
                // Every track must be added before start, because MediaMuxer accepts no tracks
                // once started.
                muxer.start()
                
                // Create a buffer for reading samples
                val buffer = ByteBuffer.allocate(1024 * 1024)
                // Each compressed sample is read whole into the 1 MiB buffer above.
                val bufferInfo = MediaCodec.BufferInfo()
                
                // Seek to the start time
                extractor.seekTo(startUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC)
                
                // Read and write samples to the muxer
                var sampleSize: Int
                // Compressed samples are copied unchanged, starting from the sync sample at or
                // before startUs. The loop ends at end of stream (negative size) or at the first
                // sample later than endUs.
                while (true) {
                    buffer.clear()
                    sampleSize = extractor.readSampleData(buffer, 0)
                    
                    if (sampleSize < 0) {
                        break
                    }
                    
                    val timestamp = extractor.sampleTime
                    // A sample stamped exactly at endUs is still written.
                    if (timestamp > endUs) {
                        break
                    }
                    
                    // Set up bufferInfo for the muxer
                    bufferInfo.size = sampleSize
                    bufferInfo.offset = 0
                    // Shifts times so the trimmed file starts near zero, e.g. a sample at
                    // 7,500,000 µs with startUs 5,000,000 is written at 2,500,000.
                    bufferInfo.presentationTimeUs = timestamp - startUs
                    // Passes sync-sample flags through so the muxer can mark key frames.
                    bufferInfo.flags = extractor.sampleFlags
                    
                    // Write the sample to the muxer
                    muxer.writeSampleData(muxerTrackIndex, buffer, bufferInfo)
                    
                    // Advance to the next sample
                    extractor.advance()
                }
                
                // Clean up
                muxer.stop()
                // stop writes out the file; release frees the native resources only after that.
                muxer.release()
                extractor.release()
                
                return outputPath
            } catch (e: Exception) {
                // muxer is still null if the failure happened before it was created.
                extractor.release()
                try {
                    // A release error is only logged so that the fallback below still runs.
                    muxer?.release()
                } catch (ex: Exception) {
                    Log.e(TAG, "Error releasing muxer: ${ex.message ?: "Unknown muxer error"}")
                }
                try {
                    Log.e(TAG, "Android media tools approach failed: ${e.message ?: "Unknown error"}", e)
                    
                    // Fall back to transcoding with MediaCodec
                    try {
                        // The fallback writes to the same outputPath.
                        return trimUsingMediaCodec(inputPath, outputPath, startMs, endMs)
                    } catch (codecException: Exception) {
                        Log.e(TAG, "MediaCodec fallback failed: ${codecException.message ?: "Unknown error"}", codecException)
                        throw IOException("Unable to process MP4 file: FFmpeg not available and native methods failed")
                    }
                } catch (ex: Exception) {
                    // Also wraps the IOException thrown just above, so the caller sees "Could not
                    // process MP4 file: Unable to process MP4 file: …".
                    throw IOException("Could not process MP4 file: ${ex.message ?: "Unknown error"}")
                }
            }
        }
        
        // For audio files, try our Kotlin implementation first
        try {
            // Non-MP4 input is transcoded to AAC first; the plain copy is only the fallback.
            return trimUsingMediaCodec(inputPath, outputPath, startMs, endMs)
        } catch (e: Exception) {
            // Probes the file with a throwaway extractor first so an unreadable format or a
            // missing audio track gets its own message before the copy is tried.
            try {
                // Try a more direct approach using MediaExtractor and MediaMuxer
                val extractor = MediaExtractor()
                
                // Check if the file can be read properly
                try {
                    extractor.setDataSource(inputPath)
                } catch (ex: IOException) {
                    extractor.release()
                    // The message names the extension, e.g. "wav" for a path ending in ".wav".
                    throw IOException("Cannot process this file format (${inputPath.substringAfterLast('.')})")
                }
                
                val trackIndex = selectTrack(extractor)
                if (trackIndex < 0) {
                    extractor.release()
                    throw IOException("No audio track found in $inputPath")
                }
                
                // Release the extractor since we'll create a new one
                extractor.release()
                
                try {
                    // Use a direct copy approach with MediaExtractor and MediaMuxer
                    return directMediaMuxerApproach(inputPath, outputPath, startMs, endMs)
                } catch (e: Exception) {
                    Log.e(TAG, "Direct MediaExtractor/MediaMuxer approach failed: ${e.message}")
                    // Any copy failure is replaced by this generic text. The catch below prefixes
                    // "Could not trim audio: ", and trimAudio adds its own prefix on top.
                    throw IOException("Unable to trim audio file: No compatible processing method available")
                }
            } catch (ex: Exception) {
                throw IOException("Could not trim audio: ${ex.message ?: "Failed to process audio file"}")
            }
        }
    }

    /**
     * Decodes the chosen audio track from the start point and re-encodes it as AAC-LC at 128
     * kbit/s with the source sample rate and channel count. Each loop pass runs three stages in
     * order: feed the decoder from the extractor, move one decoded buffer into the encoder, then
     * drain one encoder output into the muxer. The loop ends only when the encoder emits an
     * end-of-stream buffer.
     */
    private fun trimUsingMediaCodec(inputPath: String, outputPath: String, startMs: Long, endMs: Long): String {
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(inputPath)
            val trackIndex = selectTrack(extractor)
            
            if (trackIndex < 0) {
                throw IOException("No audio track found in $inputPath")
            }
            
            extractor.selectTrack(trackIndex)
            val format = extractor.getTrackFormat(trackIndex)
            
            // Create an output format for the encoder
            val outputFormat = MediaFormat.createAudioFormat(
                MediaFormat.MIMETYPE_AUDIO_AAC,
                format.getInteger(MediaFormat.KEY_SAMPLE_RATE),
                format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            )
            outputFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
            outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, 128000)
            
            // Set up encoders and decoders
            val encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
            // getInteger for the sample rate and channel count throws if the source format lacks
            // them, before any codec is started.
            encoder.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            
            val mime = format.getString(MediaFormat.KEY_MIME)
                ?: throw IOException("Unknown audio format")
                
            val decoder = MediaCodec.createDecoderByType(mime)
            decoder.configure(format, null, null, 0)
            
            encoder.start()
            decoder.start()
            
            // Create output file
            val muxer = MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            // Stays -1 until the encoder reports its output format. The check before
            // writeSampleData drops any output that comes before that.
            var muxerTrackIndex = -1
            
            // Buffers for processing
            val decoderInputBuffers = decoder.inputBuffers
            val info = MediaCodec.BufferInfo()
            // The decoder has its own info, because a decoded buffer may wait for a free encoder
            // input buffer while the encoder's output is read into info.
            val decoderInfo = MediaCodec.BufferInfo()
            
            // Get track duration
            val trackDuration = format.getLong(MediaFormat.KEY_DURATION)
            val startUs = startMs * 1000
            // Same microsecond conversion and clamp to the track duration as the MP4 copy path.
            val endUs = minOf(endMs * 1000, trackDuration)
            
            // Seek to the start position
            extractor.seekTo(startUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC)
            
            // extractorDone is set once the decoder has been sent end of stream, decoderDone once
            // the decoder has emitted it, and encoderDone once the encoder has.
            var decoderDone = false
            var encoderDone = false
            var extractorDone = false
            // A decoded buffer that found no free encoder input buffer. It is offered again on the
            // next pass instead of asking the decoder for another.
            var pendingOutIndex = -1
            
            try {
                while (!encoderDone) {
                    // Feed the decoder with data from extractor
                    if (!extractorDone) {
                        // Each dequeue call in this loop waits at most 10000 µs (10 ms), so a busy
                        // codec only delays the pass.
                        val inputIndex = decoder.dequeueInputBuffer(10000)
                        if (inputIndex >= 0) {
                            val inputBuffer = decoderInputBuffers[inputIndex]
                            inputBuffer.clear()
                            val sampleSize = extractor.readSampleData(inputBuffer, 0)
                            
                            if (sampleSize < 0) {
                                // At end of file an empty buffer carries the end-of-stream flag
                                // into the decoder.
                                decoder.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                extractorDone = true
                            } else {
                                val presentationTimeUs = extractor.sampleTime
                                // Samples up to and including endUs are queued with times shifted
                                // by startUs. The first sample past the end is not sent; end of
                                // stream is signalled instead.
                                if (presentationTimeUs <= endUs) {
                                    decoder.queueInputBuffer(inputIndex, 0, sampleSize, 
                                        presentationTimeUs - startUs, 0)
                                    extractor.advance()
                                } else {
                                    decoder.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                    extractorDone = true
                                }
                            }
                        }
                    }
                    
                    // Process decoder output and feed to encoder
                    if (!decoderDone) {
                        // A held buffer is retried without dequeuing again, and decoderInfo still
                        // describes it because the decoder was not asked for another.
                        val outIndex = if (pendingOutIndex >= 0) pendingOutIndex
                            else decoder.dequeueOutputBuffer(decoderInfo, 10000)
                        pendingOutIndex = -1
                        when (outIndex) {
                            // The decoder's format change is ignored, since the encoder was
                            // already set up from the source sample rate and channel count.
                            MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {}
                            MediaCodec.INFO_TRY_AGAIN_LATER -> {}
                            else -> {
                                if (outIndex >= 0) {
                                    val encoderIndex = encoder.dequeueInputBuffer(10000)
                                    if (encoderIndex >= 0) {
                                        // Get buffers and only proceed if both are valid
                                        val decoderOutputBuffer = decoder.getOutputBuffer(outIndex)
                                        val encoderInputBuffer = encoder.getInputBuffer(encoderIndex)
                                        
                                        if (decoderOutputBuffer != null && encoderInputBuffer != null) {
                                            encoderInputBuffer.clear()
                                            // The decoder's flags go to the encoder unchanged, so
                                            // the decoder's end-of-stream buffer also ends the
                                            // encoder's input.
                                            encoderInputBuffer.put(decoderOutputBuffer)
                                            
                                            encoder.queueInputBuffer(encoderIndex, 0, decoderInfo.size, 
                                                decoderInfo.presentationTimeUs, decoderInfo.flags)
                                        } else {
                                            Log.e(TAG, "Null buffer encountered during transcoding")
                                        }
                                        
                                        // false means the buffer is handed back without rendering,
                                        // since there is no output surface.
                                        decoder.releaseOutputBuffer(outIndex, false)
                                        
                                        if ((decoderInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                            decoderDone = true
                                        }
                                    } else {
                                        // No encoder input was free, so this decoded buffer is
                                        // kept and offered again on the next pass.
                                        pendingOutIndex = outIndex
                                    }
                                }
                            }
                        }
                    }
                    
                    // Get encoded data and write to muxer
                    val outIndex = encoder.dequeueOutputBuffer(info, 10000)
                    when (outIndex) {
                        // The encoder reports its output format before its first encoded buffer.
                        // The muxer can only add the track and start once this format is known.
                        MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                            val newFormat = encoder.outputFormat
                            muxerTrackIndex = muxer.addTrack(newFormat)
                            muxer.start()
                        }
                        MediaCodec.INFO_TRY_AGAIN_LATER -> {}
                        else -> {
                            if (outIndex >= 0) {
                                val outBuffer = encoder.getOutputBuffer(outIndex)
                                
                                // Codec-config buffers are skipped because their data already
                                // travels in the format given to addTrack. Empty buffers and
                                // anything before the track exists are skipped too.
                                if (muxerTrackIndex >= 0 && info.size > 0 && 
                                    (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && 
                                    outBuffer != null) {
                                    muxer.writeSampleData(muxerTrackIndex, outBuffer, info)
                                }
                                
                                encoder.releaseOutputBuffer(outIndex, false)
                                
                                if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                    encoderDone = true
                                }
                            }
                        }
                    }
                }
                
                // Clean up
                muxer.stop()
                muxer.release()
                decoder.stop()
                decoder.release()
                encoder.stop()
                encoder.release()
                extractor.release()
                
                return outputPath
            } catch (e: Exception) {
                // Clean up resources in case of exception
                try {
                    // Each release sits in its own try so one failure does not stop the others.
                    // The original exception is rethrown afterwards.
                    muxer.release()
                } catch (ex: Exception) {
                    Log.e(TAG, "Error releasing muxer: ${ex.message ?: "Unknown muxer error"}")
                }
                
                try {
                    decoder.release()
                } catch (ex: Exception) {
                    Log.e(TAG, "Error releasing decoder: ${ex.message ?: "Unknown decoder error"}")
                }
                
                try {
                    encoder.release()
                } catch (ex: Exception) {
                    Log.e(TAG, "Error releasing encoder: ${ex.message ?: "Unknown encoder error"}")
                }
                
                extractor.release()
                throw e
            }
        } catch (e: Exception) {
            // Covers setup failures before the inner try, such as a missing track, a missing
            // format key or a codec that cannot be created.
            extractor.release()
            throw e
        }
    }

    /**
     * Returns the index of the first track whose MIME type starts with "audio/", or -1 if there is
     * none or the file has no tracks. For example, a file with video at 0 and audio at 1 gives 1.
     */
    private fun selectTrack(extractor: MediaExtractor): Int {
        val count = extractor.trackCount
        for (i in 0 until count) {
            val format = extractor.getTrackFormat(i)
            val mime = format.getString(MediaFormat.KEY_MIME)
            if (mime?.startsWith("audio/") == true) {
                return i
            }
        }
        return -1
    }

    // Copies audio samples straight from MediaExtractor into MediaMuxer without transcoding
    private fun directMediaMuxerApproach(inputPath: String, outputPath: String, startMs: Long, endMs: Long): String {
        // Create extractor to read from source file
        val extractor = MediaExtractor()
        var muxer: MediaMuxer? = null
        try {
            extractor.setDataSource(inputPath)
            
            // Find audio track
            val trackIndex = selectTrack(extractor)
            // Unlike the probe in performTrim, this throws without releasing first; the catch
            // below does the release.
            if (trackIndex < 0) {
                throw IOException("No audio track found")
            }
            
            // Select the audio track
            extractor.selectTrack(trackIndex)
            val format = extractor.getTrackFormat(trackIndex)
            
            // Create muxer for output file 
            muxer = MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            // The source track format is used as is, so the compressed data is copied without
            // transcoding.
            val muxerTrackIndex = muxer.addTrack(format)
            muxer.start()
            
            // Copy data directly
            val buffer = ByteBuffer.allocate(1024 * 1024)
            val info = MediaCodec.BufferInfo()
            
            val startUs = startMs * 1000
            // Not clamped to the track duration; the loop still stops at end of stream.
            val endUs = endMs * 1000
            
            // Seek to start position
            extractor.seekTo(startUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC)
            
            // Copies samples from the sync sample at or before startUs up to and including endUs.
            while (true) {
                buffer.clear()
                val sampleSize = extractor.readSampleData(buffer, 0)
                if (sampleSize < 0) break
                
                val presentationTimeUs = extractor.sampleTime
                if (presentationTimeUs > endUs) break
                
                info.size = sampleSize
                info.offset = 0
                // Shifts times so the output starts near zero, as in the MP4 copy path.
                info.presentationTimeUs = presentationTimeUs - startUs
                info.flags = extractor.sampleFlags
                
                muxer.writeSampleData(muxerTrackIndex, buffer, info)
                extractor.advance()
            }
            
            // Finalizes the file before the native resources are freed.
            muxer.stop()
            muxer.release()
            extractor.release()
            
            return outputPath
        } catch (e: Exception) {
            // muxer is null if the failure came before it was created.
            extractor.release()
            muxer?.release()
            throw e
        }
    }

}
