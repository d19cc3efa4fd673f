/*
 * Crops and joins audio segments from content URIs into one AAC-LC .m4a file at 44.1 kHz stereo.
 * mergeAudios opens a single stream encoder for the output. For each segment it decodes the first
 * audio track, keeps the decoder chunks whose timestamps fall in the segment, converts them to
 * interleaved 16-bit stereo at the target rate and feeds them to the encoder. The encoder's
 * timestamps come only from the count of samples fed, so segments play back to back with no gaps.
 * On any error the partial output is deleted and a failed Result is returned.
 */
package com.selvefen.cailingringdaily.util

import android.content.Context
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 基于 MediaCodec + MediaMuxer 的音频裁剪与合并，输出 AAC m4a。
object AudioProcessorUtil {
    // 输出规格：AAC-LC、44.1kHz、立体声、128kbps。
    private const val TARGET_SAMPLE_RATE = 44_100
    private const val TARGET_CHANNELS = 2
    private const val TARGET_BITRATE = 128_000
    /**
     * Every dequeue call on the decoder and the encoder waits up to 10 ms for a buffer before
     * returning.
     */
    private const val CODEC_TIMEOUT_US = 10_000L

    /**
     * Bounds are in milliseconds of the source. mergeAudios skips a segment whose endMs is not
     * greater than its startMs, without decoding it.
     */
    data class MergeInput(
        val uri: Uri,
        val startMs: Long,
        val endMs: Long,
    )

    /**
     * A crop is a merge of a single segment; by default the output is a new timestamped file under
     * filesDir/works.
     */
    suspend fun cropAudio(
        context: Context,
        inputUri: Uri,
        startMs: Long,
        endMs: Long,
        outputFile: File = createWorkOutputFile(context, "crop"),
    ): Result<File> = mergeAudios(context, listOf(MergeInput(inputUri, startMs, endMs)), outputFile)

    /**
     * Runs on Dispatchers.IO because the codec loops block while they poll with timeouts. The
     * default outputFile is created before the empty check, so the works folder exists even when
     * the call fails.
     */
    suspend fun mergeAudios(
        context: Context,
        inputs: List<MergeInput>,
        outputFile: File = createWorkOutputFile(context, "merge"),
    ): Result<File> = withContext(Dispatchers.IO) {
        /**
         * An empty list fails before any codec or muxer is created.
         */
        if (inputs.isEmpty()) return@withContext Result.failure(IllegalArgumentException("音频列表为空"))
        outputFile.parentFile?.mkdirs()
        var encoder: AacM4aStreamEncoder? = null
        try {
            val enc = AacM4aStreamEncoder(outputFile, TARGET_SAMPLE_RATE, TARGET_CHANNELS, TARGET_BITRATE)
            encoder = enc
            var hasAudio = false
            // Segments are written in list order. One that throws, for example because it has no
            // audio track, aborts the whole merge through the catch below. One that yields no PCM
            // is skipped.
            inputs.forEach { input ->
                if (input.endMs > input.startMs && decodeSegmentIntoEncoder(context, input, enc)) {
                    hasAudio = true
                }
            }
            // If no segment fed PCM, the encoder never produced a format change and the muxer
            // never started, so the merge fails instead of finishing.
            if (!hasAudio) throw IllegalStateException("未能从所选区间解码出有效音频数据")
            // Queues end of stream and drains the encoder until its last AAC frame has been
            // written to the muxer.
            enc.finish()
            // Stopping the muxer finalizes the MPEG-4 file, so a failure there fails the merge.
            encoder = null
            enc.release()?.let { throw it }
            check(outputFile.exists() && outputFile.length() > 0L) { "输出文件为空" }
            Result.success(outputFile)
        } catch (e: Throwable) {
            // Any Throwable lands here, including the no-audio and empty-output checks. A failure
            // to delete the partial file is ignored.
            runCatching { outputFile.delete() }
            Result.failure(e)
        } finally {
            // Releases what a failed merge started; a successful one was released above.
            encoder?.release()
        }
    }

    fun createWorkOutputFile(context: Context, prefix: String): File {
        val folder = File(context.filesDir, "works").apply { mkdirs() }
        // Millisecond stamp in Locale.US, so the name has the form prefix_yyyyMMdd_HHmmss_SSS.m4a.
        // Two calls in the same millisecond with the same prefix get the same file.
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(Date())
        return File(folder, "${prefix}_$stamp.m4a")
    }

    // 返回是否真的向编码器喂入了 PCM；找不到可解码的音频轨道时抛错。
    private fun decodeSegmentIntoEncoder(
        context: Context,
        input: MergeInput,
        encoder: AacM4aStreamEncoder,
    ): Boolean {
        val extractor = MediaExtractor()
        var codec: MediaCodec? = null
        var codecStarted = false
        try {
            extractor.setDataSource(context, input.uri, null)

            var trackIndex = -1
            var inputFormat: MediaFormat? = null
            // Only the first track whose MIME type starts with "audio/" is used; any other tracks
            // are ignored.
            for (i in 0 until extractor.trackCount) {
                val format = extractor.getTrackFormat(i)
                if (format.getString(MediaFormat.KEY_MIME).orEmpty().startsWith("audio/")) {
                    trackIndex = i
                    inputFormat = format
                    break
                }
            }
            // A source with no audio track raises IllegalStateException, which ends the whole
            // merge.
            val format = checkNotNull(inputFormat) { "未找到可解码的音频轨道" }
            val inputMime = checkNotNull(format.getString(MediaFormat.KEY_MIME)) { "未知音频编码格式" }

            extractor.selectTrack(trackIndex)
            val startUs = input.startMs * 1_000L
            val endUs = input.endMs * 1_000L
            // Negative bounds are clamped. For example, startMs -500 and endMs -100 give
            // safeStartUs 0 and safeEndUs 0.
            val safeStartUs = startUs.coerceAtLeast(0L)
            val safeEndUs = endUs.coerceAtLeast(safeStartUs)
            // Seeks to the sync sample at or before the start so the decoder begins on a decodable
            // frame. Output earlier than the start is dropped by the time filter below.
            extractor.seekTo(safeStartUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)

            val decoder = MediaCodec.createDecoderByType(inputMime)
            codec = decoder
            decoder.configure(format, null, null, 0)
            decoder.start()
            codecStarted = true

            // These values come from the container and are replaced by the decoder's own output
            // format once INFO_OUTPUT_FORMAT_CHANGED arrives.
            var srcSampleRate = if (format.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            } else {
                TARGET_SAMPLE_RATE
            }
            var srcChannels = if (format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                format.getInteger(MediaFormat.KEY_CHANNEL_COUNT).coerceAtLeast(1)
            } else {
                TARGET_CHANNELS
            }
            var pcmEncoding = AudioFormat.ENCODING_PCM_16BIT
            var hasAudio = false

            val bufferInfo = MediaCodec.BufferInfo()
            var inputDone = false
            var outputDone = false
            while (!outputDone) {
                if (!inputDone) {
                    val inputIndex = decoder.dequeueInputBuffer(CODEC_TIMEOUT_US)
                    if (inputIndex >= 0) {
                        val inputBuffer = decoder.getInputBuffer(inputIndex)
                        if (inputBuffer != null) {
                            val sampleSize = extractor.readSampleData(inputBuffer, 0)
                            val sampleTime = extractor.sampleTime
                            // Input keeps flowing until 200 ms past the end so the decoder holds
                            // data covering the end bound. At that point, or when the source is
                            // exhausted, an empty end-of-stream buffer is queued.
                            if (sampleSize < 0 || sampleTime > safeEndUs + 200_000L) {
                                decoder.queueInputBuffer(
                                    inputIndex,
                                    0,
                                    0,
                                    0L,
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM,
                                )
                                inputDone = true
                            } else {
                                decoder.queueInputBuffer(inputIndex, 0, sampleSize, sampleTime, extractor.sampleFlags)
                                extractor.advance()
                            }
                        }
                    }
                }

                // Output is polled on every pass, even while input is still pending, so a decoder
                // with full output buffers can free them.
                val outputIndex = decoder.dequeueOutputBuffer(bufferInfo, CODEC_TIMEOUT_US)
                when {
                    outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        val outFormat = decoder.outputFormat
                        if (outFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                            srcSampleRate = outFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                        }
                        if (outFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                            srcChannels = outFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT).coerceAtLeast(1)
                        }
                        if (outFormat.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
                            pcmEncoding = outFormat.getInteger(MediaFormat.KEY_PCM_ENCODING)
                        }
                    }
                    outputIndex >= 0 -> {
                        val outputBuffer = decoder.getOutputBuffer(outputIndex)
                        val presentationUs = bufferInfo.presentationTimeUs
                        // The filter works per chunk. A chunk starting just before safeStartUs is
                        // dropped whole, and a chunk starting at or before safeEndUs is kept
                        // whole, so the cut points are only as precise as the chunk size.
                        if (outputBuffer != null && bufferInfo.size > 0 &&
                            presentationUs >= safeStartUs && presentationUs <= safeEndUs
                        ) {
                            outputBuffer.position(bufferInfo.offset)
                            outputBuffer.limit(bufferInfo.offset + bufferInfo.size)
                            val pcm = convertChunkToTargetStereoPcm(
                                buffer = outputBuffer,
                                byteCount = bufferInfo.size,
                                srcSampleRate = srcSampleRate,
                                srcChannels = srcChannels,
                                pcmEncoding = pcmEncoding,
                            )
                            if (pcm.isNotEmpty()) {
                                encoder.feedStereoPcm(pcm)
                                hasAudio = true
                            }
                        }
                        decoder.releaseOutputBuffer(outputIndex, false)
                        // Decoding ends at end of stream or at the first chunk stamped past the
                        // end, even if the extractor still has input.
                        if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0 ||
                            presentationUs > safeEndUs
                        ) {
                            outputDone = true
                        }
                    }
                }
            }
            return hasAudio
        } finally {
            runCatching {
                // stop() is only valid after start() succeeded. Each cleanup step is wrapped on
                // its own so one failure does not skip the others.
                if (codec != null && codecStarted) codec.stop()
            }
            runCatching { codec?.release() }
            runCatching { extractor.release() }
        }
    }

    /**
     * Converts one decoder chunk into interleaved 16-bit stereo at TARGET_SAMPLE_RATE, with no
     * state carried between chunks.
     */
    private fun convertChunkToTargetStereoPcm(
        buffer: ByteBuffer,
        byteCount: Int,
        srcSampleRate: Int,
        srcChannels: Int,
        pcmEncoding: Int,
    ): ShortArray {
        // The slice starts at the position the caller set to bufferInfo.offset, and samples are
        // read little-endian.
        val littleEndianBuffer = buffer.slice().order(ByteOrder.LITTLE_ENDIAN)
        val shortSamples = when (pcmEncoding) {
            // Unsigned 8-bit is re-centred and shifted: byte 255 becomes 32512 and byte 0 becomes
            // -32768.
            AudioFormat.ENCODING_PCM_8BIT -> {
                ShortArray(byteCount) {
                    val unsigned = littleEndianBuffer.get().toInt() and 0xFF
                    ((unsigned - 128) shl 8).toShort()
                }
            }
            // Floats take 4 bytes each, are clamped to [-1, 1] and scaled by 32767, so 0.5 becomes
            // 16383.
            AudioFormat.ENCODING_PCM_FLOAT -> {
                ShortArray(byteCount / 4) {
                    val value = littleEndianBuffer.float.coerceIn(-1f, 1f)
                    (value * Short.MAX_VALUE).toInt().toShort()
                }
            }
            else -> {
                // Any other encoding is read as 16-bit.
                ShortArray(byteCount / 2) { littleEndianBuffer.short }
            }
        }
        // A trailing partial frame is dropped. For example, 1201 shorts in 6 channels give 200
        // frames.
        val frameCount = shortSamples.size / srcChannels
        if (frameCount <= 0) return ShortArray(0)

        val stereoSource = ShortArray(frameCount * 2)
        for (i in 0 until frameCount) {
            val left = shortSamples[i * srcChannels]
            // Mono is duplicated to both sides; for sources with more than two channels only the
            // first two are kept.
            val right = if (srcChannels >= 2) shortSamples[i * srcChannels + 1] else left
            stereoSource[i * 2] = left
            stereoSource[i * 2 + 1] = right
        }
        // Same-rate audio, or audio whose source rate is not positive, is returned without
        // resampling.
        if (srcSampleRate == TARGET_SAMPLE_RATE || srcSampleRate <= 0) return stereoSource
        // 线性插值重采样到目标采样率
        val dstFrames = ((frameCount.toLong() * TARGET_SAMPLE_RATE) / srcSampleRate).toInt().coerceAtLeast(1)
        val output = ShortArray(dstFrames * 2)
        // Output frame i reads source position i × ratio. With a 48 kHz source the ratio is about
        // 1.088, so frame 10 interpolates between frames 10 and 11 at fraction about 0.88.
        val ratio = srcSampleRate.toDouble() / TARGET_SAMPLE_RATE
        for (i in 0 until dstFrames) {
            val position = i * ratio
            val index0 = position.toInt().coerceIn(0, frameCount - 1)
            // At the last frame both indices clamp to frameCount - 1, so the edge value is
            // repeated instead of read out of bounds.
            val index1 = (index0 + 1).coerceIn(0, frameCount - 1)
            val fraction = position - index0
            val left0 = stereoSource[index0 * 2]
            val right0 = stereoSource[index0 * 2 + 1]
            val left1 = stereoSource[index1 * 2]
            val right1 = stereoSource[index1 * 2 + 1]
            output[i * 2] = (left0 + (left1 - left0) * fraction).toInt().coerceIn(-32768, 32767).toShort()
            output[i * 2 + 1] = (right0 + (right1 - right0) * fraction).toInt().coerceIn(-32768, 32767).toShort()
        }
        return output
    }

    // AAC 编码 + MediaMuxer 写 m4a，时间戳按已送入的 PCM 样本数推算。
    class AacM4aStreamEncoder(
        outputFile: File,
        private val sampleRate: Int,
        private val channelCount: Int,
        bitRate: Int,
    ) {
        private val encoder: MediaCodec
        private val muxer: MediaMuxer
        /**
         * These flags record what actually started, so release() stops only the encoder and muxer
         * that were started.
         */
        private var encoderStarted = false
        private var muxerStarted = false
        private var muxerTrack = -1
        private val bufferInfo = MediaCodec.BufferInfo()
        /**
         * Counts individual shorts, both channels, across all segments fed to this encoder.
         */
        private var totalSamplesFed = 0L

        init {
            val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channelCount).apply {
                setInteger(
                    MediaFormat.KEY_AAC_PROFILE,
                    MediaCodecInfo.CodecProfileLevel.AACObjectLC,
                )
                setInteger(MediaFormat.KEY_BIT_RATE, bitRate)
                // Caps each input buffer at 16 KiB, which at two bytes per short is at most 8192
                // shorts per queued chunk.
                setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16 * 1024)
            }
            encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC).apply {
                configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                start()
            }
            encoderStarted = true
            muxer = MediaMuxer(outputFile.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        }

        /**
         * Splits the array into chunks sized to each input buffer. After every attempt it drains
         * ready output so the encoder can hand back input buffers. A timed-out dequeue just
         * retries on the next pass.
         */
        fun feedStereoPcm(samples: ShortArray) {
            var offset = 0
            while (offset < samples.size) {
                val inputIndex = encoder.dequeueInputBuffer(CODEC_TIMEOUT_US)
                if (inputIndex >= 0) {
                    val inputBuffer = encoder.getInputBuffer(inputIndex) ?: return
                    inputBuffer.clear()
                    val chunkSamples = minOf(inputBuffer.remaining() / 2, samples.size - offset)
                    val shortBuffer = inputBuffer.order(ByteOrder.LITTLE_ENDIAN)
                    repeat(chunkSamples) { i ->
                        shortBuffer.putShort(samples[offset + i])
                    }
                    // The timestamp is taken before the counter grows, so it marks the start of
                    // the chunk. For example, 88,200 shorts already fed give 88200 × 1,000,000 /
                    // (44100 × 2) = 1,000,000 µs.
                    val presentationUs = totalSamplesFed * 1_000_000L / (sampleRate * channelCount)
                    encoder.queueInputBuffer(inputIndex, 0, chunkSamples * 2, presentationUs, 0)
                    totalSamplesFed += chunkSamples.toLong()
                    offset += chunkSamples
                }
                drainEncoder(endOfStream = false)
            }
        }

        /**
         * Waits for an input buffer to queue an empty end-of-stream marker stamped at the current
         * sample count, draining output meanwhile. Then it drains until the end-of-stream output
         * arrives.
         */
        fun finish() {
            var eosQueued = false
            while (!eosQueued) {
                val inputIndex = encoder.dequeueInputBuffer(CODEC_TIMEOUT_US)
                if (inputIndex >= 0) {
                    val presentationUs = totalSamplesFed * 1_000_000L / (sampleRate * channelCount)
                    encoder.queueInputBuffer(
                        inputIndex,
                        0,
                        0,
                        presentationUs,
                        MediaCodec.BUFFER_FLAG_END_OF_STREAM,
                    )
                    eosQueued = true
                } else {
                    drainEncoder(endOfStream = false)
                }
            }
            drainEncoder(endOfStream = true)
        }

        /**
         * When endOfStream is false it returns at the first try-again, so callers never block for
         * long. When true it keeps polling until a buffer flagged end of stream is released.
         */
        private fun drainEncoder(endOfStream: Boolean) {
            while (true) {
                val outputIndex = encoder.dequeueOutputBuffer(bufferInfo, CODEC_TIMEOUT_US)
                when {
                    // 输出未就绪：非结束阶段立即返回，结束阶段继续等待。
                    outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER -> {
                        if (endOfStream) continue
                        return
                    }
                    outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        if (!muxerStarted) {
                            // The track is added from the encoder's reported output format, once
                            // only. The muxer cannot start earlier, so output that arrives before
                            // this point is not written.
                            muxerTrack = muxer.addTrack(encoder.outputFormat)
                            muxer.start()
                            muxerStarted = true
                        }
                    }
                    outputIndex >= 0 -> {
                        val outputBuffer = encoder.getOutputBuffer(outputIndex)
                        // Codec-config buffers are skipped because the format passed to addTrack
                        // already describes the stream. Empty buffers are skipped too.
                        if (outputBuffer != null &&
                            bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0 &&
                            bufferInfo.size > 0 &&
                            muxerStarted
                        ) {
                            outputBuffer.position(bufferInfo.offset)
                            outputBuffer.limit(bufferInfo.offset + bufferInfo.size)
                            muxer.writeSampleData(muxerTrack, outputBuffer, bufferInfo)
                        }
                        encoder.releaseOutputBuffer(outputIndex, false)
                        if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
                    }
                }
            }
        }

        /**
         * Each step is wrapped on its own so a failing stop() does not prevent the releases.
         * muxer.stop() is the call that finalizes the MPEG-4 file; its failure is returned.
         */
        fun release(): Throwable? {
            if (encoderStarted) runCatching { encoder.stop() }
            runCatching { encoder.release() }
            val stopFailure = if (muxerStarted) runCatching { muxer.stop() }.exceptionOrNull() else null
            runCatching { muxer.release() }
            return stopFailure
        }
    }
}
