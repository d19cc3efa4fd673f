/*
 * Checks the audio crafting path on Robolectric. tone() writes one second of synthetic PCM and
 * registers it with the shadow extractor and pass-through codecs, so AudioProcessorUtil can crop
 * and merge it. One test swaps in a muxer whose stop() throws and expects a failed Result with no
 * work file left. The other checks that both results land in filesDir/works, that an empty merge
 * fails, that a save reaches Downloads, and that the crafted-work counter grows.
 */
package com.selvefen.cailingringdaily

import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import android.provider.MediaStore
import com.selvefen.cailingringdaily.util.AudioProcessorUtil
import com.selvefen.cailingringdaily.util.RingFolioStore
import com.selvefen.cailingringdaily.util.saveLocalFileToDownloads
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMuxer
import org.robolectric.shadows.util.DataSource
import java.io.File
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class CraftJobTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** The device's part: an extractor track of 16-bit stereo PCM and pass-through codecs. */
    private fun tone(): Uri {
        // 44_100 * 4 bytes is one second at 44.1 kHz with two 16-bit channels; the sine values
        // keep the track from being silent.
        val pcm = ByteArray(44_100 * 4) { (sin(it / 40.0) * 60).toInt().toByte() }
        val uri = Uri.fromFile(File(activity.cacheDir, "tone.wav").apply { writeBytes(pcm) })
        // The extractor is keyed by the same file URI that is later passed to cropAudio and
        // mergeAudios, so they read these bytes as a raw audio track.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(activity, uri), MediaFormat.createAudioFormat("audio/raw", 44_100, 2), pcm)
        // Each codec copies its input buffer unchanged, so the decoder and the AAC encoder both
        // pass the PCM straight through.
        val copy = ShadowMediaCodec.CodecConfig(16_384, 16_384) { input, output -> output.put(input) }
        ShadowMediaCodec.addDecoder("audio/raw", copy)
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, copy)
        return uri
    }

    /** Storage that fills up just as the muxer finalizes the file. */
    @Implements(MediaMuxer::class)
    class FullStorageMuxer : ShadowMediaMuxer() {
        /**
         * Throwing here makes the failure happen only at finalisation, after the codecs have
         * already produced output.
         */
        @Implementation
        fun stop(): Unit = throw IllegalStateException("存储空间不足")
    }

    @Test
    @Config(shadows = [FullStorageMuxer::class])
    fun aMergeThatCannotBeFinalizedFailsAndLeavesNoWork() = runBlocking {
        val result = AudioProcessorUtil.cropAudio(activity, tone(), 0, 500)
        assertEquals("存储空间不足", result.exceptionOrNull()?.message)
        // list() returns null when the folder is missing, so this assertion needs the works folder
        // to exist and be empty.
        assertEquals(0, File(activity.filesDir, "works").list()?.size)
    }

    @Test
    fun cropAndMergeWriteWorksThatSaveAndCount() = runBlocking {
        val uri = tone()
        val crop = AudioProcessorUtil.cropAudio(activity, uri, 0, 500).getOrThrow()
        val merged = AudioProcessorUtil.mergeAudios(activity, listOf(
            AudioProcessorUtil.MergeInput(uri, 0, 300), AudioProcessorUtil.MergeInput(uri, 0, 300)
        )).getOrThrow()
        for (work in listOf(crop, merged)) {
            assertEquals(File(activity.filesDir, "works"), work.parentFile)
            assertTrue(work.name.endsWith(".m4a") && work.length() > 0)
        }
        // An empty input list is expected to come back as a failed Result carrying this message,
        // not as a thrown exception.
        assertEquals("音频列表为空", AudioProcessorUtil.mergeAudios(activity, emptyList()).exceptionOrNull()?.message)

        // This is registered before the save, so the bytes of the Downloads row it inserts land in
        // out.
        val out = TestHost.captureNextRow(activity, MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY))
        saveLocalFileToDownloads(activity, merged)
        assertArrayEquals(merged.readBytes(), out.toByteArray())
        val values = shadowOf(activity.contentResolver).insertStatements.last().contentValues
        assertEquals("Download/雅韵彩铃册", values.getAsString(MediaStore.Audio.Media.RELATIVE_PATH))
        // The count is compared with its own earlier value, so anything recorded before this test
        // does not matter.
        val before = RingFolioStore.craftedWorkCount(activity)
        RingFolioStore.recordCraftedWork(activity)
        assertEquals(before + 1, RingFolioStore.craftedWorkCount(activity))
    }
}
