/*
 * Runs the sound helpers against Robolectric's shadows. It covers preview from each kind of
 * source, download into MediaStore Downloads, setting system sounds with and without the settings
 * permission, and sharing through the FileProvider. Expected bytes come from the first home
 * ringtone's raw resource or from the server. captureNextRow is registered before each call that
 * inserts a row, so the written audio can be compared.
 */
package com.selvefen.cailingringdaily

import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.provider.MediaStore
import android.provider.Settings
import com.selvefen.cailingringdaily.data.HomeRingtones
import com.selvefen.cailingringdaily.data.RingtoneApi
import com.selvefen.cailingringdaily.data.model.Ringtone
import com.selvefen.cailingringdaily.data.model.SetRingtoneOption
import com.selvefen.cailingringdaily.util.RingFolioStore
import com.selvefen.cailingringdaily.util.createAndStartPlayer
import com.selvefen.cailingringdaily.util.downloadRingtone
import com.selvefen.cailingringdaily.util.setRingtoneFromLocalFile
import com.selvefen.cailingringdaily.util.setSystemRingtone
import com.selvefen.cailingringdaily.util.shareRingtone
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.app.AppOpsManager
import android.os.Process
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class SoundJobsTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val resolver = shadowOf(activity.contentResolver)
    private val home = HomeRingtones[0]
    /**
     * The !! requires the first home ringtone to carry a raw resource; these bytes are the
     * expected content in most checks.
     */
    private val rawBytes = activity.resources.openRawResource(home.audioRes!!).readBytes()
    /**
     * Lazy, so the server is queried only by tests that use served, and only after they have read
     * TestHost.base.
     */
    private val served by lazy { runBlocking { RingtoneApi.getResourceListByTheme(18) }.first() }

    /** The settings permission that the user grants on the device. */
    private fun canWrite(allowed: Boolean) = shadowOf(activity.getSystemService(AppOpsManager::class.java)).setMode(
        AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.packageName,
        if (allowed) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_ERRORED
    )

    @Test
    fun previewStartsFromResourceUrlAndFileAndFailsWithNone() {
        TestHost.base
        // Every prepared source reports a duration of 1500 with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1500, 0) }
        val file = File(activity.cacheDir, "tone.mp3").apply { writeBytes(rawBytes) }
        // The three sources tried are a raw resource, a served URL, and a local file path given as
        // audioUrl.
        for (ringtone in listOf(home, served, home.copy(audioRes = null, audioUrl = file.path))) {
            val player = createAndStartPlayer(activity, ringtone, onCompletion = {})!!
            // A URL source may still be preparing, so the prepared callback is fired by hand
            // before isPlaying is checked.
            if (!player.isPlaying) shadowOf(player).invokePreparedListener()
            assertTrue(ringtone.title, player.isPlaying)
            player.release()
        }
        var failed = false
        // With the resource removed, the test expects null and the onCompletion callback to run as
        // the failure signal.
        assertNull(createAndStartPlayer(activity, home.copy(audioRes = null), onCompletion = { failed = true }))
        assertTrue(failed)
    }

    @Test
    fun downloadWritesTheAudioIntoARowOrReportsTheFailure() = runBlocking {
        TestHost.base
        val downloads = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        for ((ringtone, expected) in listOf(home to rawBytes, served to URL(served.audioUrl).readBytes())) {
            // A new stream is used for each case, so each comparison sees only that download's
            // bytes.
            val out = TestHost.captureNextRow(activity, downloads)
            downloadRingtone(activity, ringtone)
            val values = resolver.insertStatements.last().contentValues
            // The display name keeps only letters, digits, underscores and hyphens from the title,
            // plus .mp3.
            assertEquals("${ringtone.title.filter { it.isLetterOrDigit() || it == '_' || it == '-' }}.mp3", values.getAsString(MediaStore.Audio.Media.DISPLAY_NAME))
            assertEquals("Download/雅韵彩铃册", values.getAsString(MediaStore.Audio.Media.RELATIVE_PATH))
            assertArrayEquals(expected, out.toByteArray())
            assertEquals("已下载到 Download/雅韵彩铃册", ShadowToast.getTextOfLatestToast())
        }
        TestHost.captureNextRow(activity, downloads)
        // The server has no such file, so the download gets a 404 and is reported in the toast.
        downloadRingtone(activity, served.copy(audioUrl = "${TestHost.base}/media/missing.mp3"))
        assertEquals("下载失败：下载失败(404)", ShadowToast.getTextOfLatestToast())
        // The row inserted for the failed download is deleted again.
        assertTrue(resolver.deletedUris.last().toString().startsWith("$downloads/"))
    }

    @Test
    fun setSystemRingtoneAsksForThePermissionThenSetsTheDefault() = runBlocking {
        val sms = SetRingtoneOption("短信铃声", "", RingtoneManager.TYPE_NOTIFICATION, "已设为短信铃声", isSms = true)
        // Without the permission, the test expects a toast and the system settings screen, and no
        // ringtone change.
        canWrite(false)
        setSystemRingtone(activity, home, sms)
        assertEquals("请先允许修改系统设置权限", ShadowToast.getTextOfLatestToast())
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        canWrite(true)
        val before = RingFolioStore.ringtoneSetCount(activity)
        val out = TestHost.captureNextRow(activity, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)
        // The sound is written into a new audio row, and that row's URI becomes the default sound.
        setSystemRingtone(activity, home, sms)
        assertArrayEquals(rawBytes, out.toByteArray())
        val uri = Settings.System.getString(activity.contentResolver, Settings.System.NOTIFICATION_SOUND)
        assertTrue(uri.startsWith("${MediaStore.Audio.Media.EXTERNAL_CONTENT_URI}/"))
        // Because the option has isSms set, the same URI is also written under sms_received_sound.
        assertEquals(uri, Settings.System.getString(activity.contentResolver, "sms_received_sound"))
        assertEquals("已设为短信铃声", ShadowToast.getTextOfLatestToast())
        assertEquals(before + 1, RingFolioStore.ringtoneSetCount(activity))
    }

    @Test
    fun setRingtoneFromLocalFileAsksForThePermissionThenSetsTheRingtone() {
        val file = File(activity.filesDir, "mine.m4a").apply { writeBytes(rawBytes) }
        canWrite(false)
        // The local-file path needs the same permission and opens the same settings screen without
        // it.
        setRingtoneFromLocalFile(activity, file)
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        canWrite(true)
        val before = RingFolioStore.ringtoneSetCount(activity)
        val out = TestHost.captureNextRow(activity, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)
        setRingtoneFromLocalFile(activity, file)
        assertArrayEquals(rawBytes, out.toByteArray())
        // The file's row URI becomes the default ringtone, and the set counter grows by one.
        assertTrue(Settings.System.getString(activity.contentResolver, Settings.System.RINGTONE).startsWith("${MediaStore.Audio.Media.EXTERNAL_CONTENT_URI}/"))
        assertEquals(before + 1, RingFolioStore.ringtoneSetCount(activity))
    }

    @Test
    fun shareOffersTheCachedAudioThroughTheFileProvider() = runBlocking {
        // Sharing copies the audio into cache/shared_ringtones and opens a chooser around an
        // ACTION_SEND intent.
        shareRingtone(activity, home)
        val chooser = shadowOf(activity).nextStartedActivity
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("com.selvefen.cailingringdaily.fileprovider", uri.authority)
        // The URI's last segment names the cached copy, whose bytes must match the raw resource.
        val file = File(File(activity.cacheDir, "shared_ringtones"), uri.lastPathSegment!!)
        assertArrayEquals(rawBytes, file.readBytes())
    }
}
