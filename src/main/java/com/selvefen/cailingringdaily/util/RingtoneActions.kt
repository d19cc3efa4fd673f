/*
 * Gets ringtone audio from a local file path, an HTTP(S) URL or a bundled raw resource, and writes
 * it into MediaStore audio entries, a shared cache file, or the system's default sound settings.
 * Every MediaStore writer follows the same sequence: insert a row (marked pending on Android Q and
 * later), stream the audio into it, delete the row if writing throws, then clear the pending flag.
 * The functions that change system sounds first check WRITE_SETTINGS access and return early if it
 * is missing. Outcomes are reported with Toasts, and the suspending functions do their I/O inside
 * Dispatchers.IO.
 */
package com.selvefen.cailingringdaily.util

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.provider.Settings
import android.widget.Toast
import androidx.core.content.FileProvider
import com.selvefen.cailingringdaily.R
import com.selvefen.cailingringdaily.data.model.Ringtone
import com.selvefen.cailingringdaily.data.model.SetRingtoneOption
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Returns the content Uri of a new audio row flagged as ringtone, alarm and notification, so the
 * same entry can serve any sound type. The title is reduced to letters, digits, '_' and '-', so
 * "My Song!" becomes "MySong.mp3", and a title with none of these becomes "ringtone.mp3".
 */
private fun copyRingtoneToMediaStore(context: Context, ringtone: Ringtone): Uri {
    val resolver = context.contentResolver
    val safeTitle = ringtone.title.filter { it.isLetterOrDigit() || it == '_' || it == '-' }.ifBlank { "ringtone" }
    val displayName = "$safeTitle.mp3"
    val values = ContentValues().apply {
        put(MediaStore.Audio.Media.DISPLAY_NAME, displayName)
        put(MediaStore.Audio.Media.TITLE, ringtone.title)
        put(MediaStore.Audio.Media.ARTIST, ringtone.artist)
        put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg")
        put(MediaStore.Audio.Media.IS_RINGTONE, true)
        put(MediaStore.Audio.Media.IS_ALARM, true)
        put(MediaStore.Audio.Media.IS_NOTIFICATION, true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            put(MediaStore.Audio.Media.RELATIVE_PATH, "Ringtones/雅韵彩铃册")
            put(MediaStore.Audio.Media.IS_PENDING, 1)
        }
    }

    // A null insert result is turned into an exception that the caller's runCatching reports.
    val mediaUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values)
        ?: throw IllegalArgumentException("MediaStore insert failed")

    try {
        (resolver.openOutputStream(mediaUri) ?: throw IllegalStateException("MediaStore output stream failed")).use { outputStream ->
            writeRingtoneAudio(context, ringtone, outputStream)
        }
    } catch (t: Throwable) {
        // Removes the half-written row so no empty or pending entry is left behind, then rethrows
        // so the caller still sees the failure.
        resolver.delete(mediaUri, null, null)
        throw t
    }

    // Clearing the values first means the update changes only IS_PENDING; setting it to 0
    // publishes the finished file to other apps.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        values.clear()
        values.put(MediaStore.Audio.Media.IS_PENDING, 0)
        resolver.update(mediaUri, values, null, null)
    }
    return mediaUri
}

/**
 * On Q and later the Downloads collection, which accepts Download as the primary folder; older
 * versions use the external audio collection.
 */
private fun downloadsCollection(): Uri =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY) else MediaStore.Audio.Media.EXTERNAL_CONTENT_URI

/**
 * Saves the ringtone audio as an MP3 under Download/雅韵彩铃册 using the insert, write and publish
 * sequence, then shows a Toast for success or failure.
 */
suspend fun downloadRingtone(context: Context, ringtone: Ringtone) {
    runCatching {
        withContext(Dispatchers.IO) {
            val resolver = context.contentResolver
            val values = ContentValues().apply {
                put(MediaStore.Audio.Media.DISPLAY_NAME, safeFileName(ringtone))
                put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    put(MediaStore.Audio.Media.RELATIVE_PATH, "Download/雅韵彩铃册")
                    put(MediaStore.Audio.Media.IS_PENDING, 1)
                }
            }
            val uri = resolver.insert(
                downloadsCollection(),
                values
            ) ?: throw IllegalArgumentException("下载目录创建失败")
            try {
                (resolver.openOutputStream(uri) ?: throw IllegalStateException("下载文件写入失败")).use { output ->
                    writeRingtoneAudio(context, ringtone, output)
                }
            } catch (t: Throwable) {
                resolver.delete(uri, null, null)
                throw t
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.clear()
                values.put(MediaStore.Audio.Media.IS_PENDING, 0)
                resolver.update(uri, values, null, null)
            }
        }
    }.onSuccess {
        // This runs after withContext has returned, so the Toast is shown on the caller's
        // dispatcher rather than the IO pool.
        Toast.makeText(context, "已下载到 Download/雅韵彩铃册", Toast.LENGTH_SHORT).show()
    }.onFailure { error ->
        Toast.makeText(context, "下载失败：${error.message ?: "请稍后重试"}", Toast.LENGTH_SHORT).show()
    }
}

/**
 * Picks one of four bundled tones from the id modulo 4: id 7 gives 3 and ring_03, id -6 gives 6 %
 * 4 = 2 and ring_02, and id 8 gives 0 and ring_04.
 */
fun Ringtone.fallbackRawRes(): Int {
    return when (abs(id.toLong()) % 4L) {
        1L -> R.raw.ring_01
        2L -> R.raw.ring_02
        3L -> R.raw.ring_03
        else -> R.raw.ring_04
    }
}

/**
 * Uses the same character filter as copyRingtoneToMediaStore, so downloaded, shared and system
 * copies of one ringtone get the same display name.
 */
private fun safeFileName(ringtone: Ringtone): String {
    val safeTitle = ringtone.title.filter { it.isLetterOrDigit() || it == '_' || it == '-' }.ifBlank { "ringtone" }
    return "$safeTitle.mp3"
}

/**
 * Copies an existing local file into Download/雅韵彩铃册 as audio/mp4. The millisecond timestamp in the
 * name, as in "雅韵作品_<millis>.m4a", keeps repeated saves from sharing a display name.
 */
fun saveLocalFileToDownloads(context: Context, file: File, prefix: String = "雅韵作品") {
    runCatching {
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Audio.Media.DISPLAY_NAME, "${prefix}_${System.currentTimeMillis()}.m4a")
            put(MediaStore.Audio.Media.MIME_TYPE, "audio/mp4")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.Audio.Media.RELATIVE_PATH, "Download/雅韵彩铃册")
                put(MediaStore.Audio.Media.IS_PENDING, 1)
            }
        }
        val uri = resolver.insert(
            downloadsCollection(),
            values
        ) ?: throw IllegalArgumentException("创建下载记录失败")
        try {
            (resolver.openOutputStream(uri) ?: throw IllegalStateException("写入失败")).use { output ->
                file.inputStream().use { input -> input.copyTo(output) }
            }
        } catch (t: Throwable) {
            resolver.delete(uri, null, null)
            throw t
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.clear()
            values.put(MediaStore.Audio.Media.IS_PENDING, 0)
            resolver.update(uri, values, null, null)
        }
        Toast.makeText(context, "已保存到 Download/雅韵彩铃册", Toast.LENGTH_SHORT).show()
    }.onFailure { error ->
        Toast.makeText(context, "保存失败：${error.message ?: "请稍后重试"}", Toast.LENGTH_SHORT).show()
    }
}

// Best-effort only; failures for these keys are ignored.
private fun setOptionalSystemSound(context: Context, key: String, uri: Uri?) {
    runCatching {
        Settings.System.putString(context.contentResolver, key, uri.toString())
    }
}

/**
 * Without write-settings access this opens the system permission screen for this package and
 * returns, so the caller has to invoke it again once access is granted. The row is flagged as
 * ringtone and notification but not alarm.
 */
fun setRingtoneFromLocalFile(context: Context, file: File) {
    if (!Settings.System.canWrite(context)) {
        Toast.makeText(context, "请先允许修改系统设置权限", Toast.LENGTH_SHORT).show()
        // FLAG_ACTIVITY_NEW_TASK allows the launch when the context is not an Activity.
        val intent = Intent(
            Settings.ACTION_MANAGE_WRITE_SETTINGS,
            Uri.parse("package:${context.packageName}")
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
        return
    }
    runCatching {
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Audio.Media.DISPLAY_NAME, "我的铃声_${System.currentTimeMillis()}.m4a")
            put(MediaStore.Audio.Media.MIME_TYPE, "audio/mp4")
            put(MediaStore.Audio.Media.IS_RINGTONE, true)
            put(MediaStore.Audio.Media.IS_NOTIFICATION, true)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.Audio.Media.RELATIVE_PATH, "Ringtones/雅韵彩铃册")
                put(MediaStore.Audio.Media.IS_PENDING, 1)
            }
        }
        val uri = resolver.insert(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            values
        ) ?: throw IllegalArgumentException("创建铃声记录失败")
        try {
            (resolver.openOutputStream(uri) ?: throw IllegalStateException("写入失败")).use { output ->
                file.inputStream().use { input -> input.copyTo(output) }
            }
        } catch (t: Throwable) {
            resolver.delete(uri, null, null)
            throw t
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.clear()
            values.put(MediaStore.Audio.Media.IS_PENDING, 0)
            resolver.update(uri, values, null, null)
        }
        // The default ringtone is changed only after the row is published and the write has
        // succeeded, so it never points at a deleted or pending entry.
        RingtoneManager.setActualDefaultRingtoneUri(
            context,
            RingtoneManager.TYPE_RINGTONE,
            uri
        )
        Toast.makeText(context, "已设为来电铃声", Toast.LENGTH_SHORT).show()
        // The set is recorded only on this success path; a failure goes straight to onFailure.
        RingFolioStore.recordRingtoneSet(context)
    }.onFailure { error ->
        Toast.makeText(context, "设置失败：${error.message}", Toast.LENGTH_SHORT).show()
    }
}

/**
 * Copies the ringtone into MediaStore and makes it the default for option.type, which is passed to
 * RingtoneManager as its sound type. For SMS options it also writes the same Uri under several
 * message-sound setting keys.
 */
suspend fun setSystemRingtone(
    context: Context,
    ringtone: Ringtone,
    option: SetRingtoneOption
) {
    if (!Settings.System.canWrite(context)) {
        Toast.makeText(context, "请先允许修改系统设置权限", Toast.LENGTH_SHORT).show()
        val intent = Intent(
            Settings.ACTION_MANAGE_WRITE_SETTINGS,
            Uri.parse("package:${context.packageName}")
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
        return
    }

    runCatching {
        withContext(Dispatchers.IO) {
            val copiedUri = copyRingtoneToMediaStore(context, ringtone)
            RingtoneManager.setActualDefaultRingtoneUri(context, option.type, copiedUri)
            // Each key is written in its own call, so a key that one device rejects does not stop
            // the others.
            if (option.isSms) {
                setOptionalSystemSound(context, "message_sound", copiedUri)
                setOptionalSystemSound(context, "sms_received_sound", copiedUri)
                setOptionalSystemSound(context, "sms_sound", copiedUri)
                setOptionalSystemSound(context, "mms_notification", copiedUri)
                setOptionalSystemSound(context, "mms_notification_sound", copiedUri)
            }
        }
        // The success Toast and the usage record come after the IO block, so neither happens if
        // the copy or the default change throws.
        Toast.makeText(context, option.successMessage, Toast.LENGTH_SHORT).show()
        RingFolioStore.recordRingtoneSet(context)
    }.onFailure { error ->
        Toast.makeText(context, "设置失败：${error.message ?: "请稍后重试"}", Toast.LENGTH_SHORT).show()
    }
}

/**
 * Writes the audio to a file in cache/shared_ringtones and offers it through the share chooser.
 * Two ringtones whose titles reduce to the same name overwrite the same cache file.
 */
suspend fun shareRingtone(context: Context, ringtone: Ringtone) {
    runCatching {
        val uri = withContext(Dispatchers.IO) {
            val cacheDir = File(context.cacheDir, "shared_ringtones").apply { mkdirs() }
            val file = File(cacheDir, safeFileName(ringtone))
            file.outputStream().use { output -> writeRingtoneAudio(context, ringtone, output) }
            // The authority "<package>.fileprovider" has to match a FileProvider declared in the
            // manifest, otherwise getUriForFile throws and the failure Toast is shown.
            FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        }
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "audio/mpeg"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_TITLE, ringtone.title)
            // Gives the receiving app read access to the content Uri, which it could not open
            // otherwise.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(intent, "分享铃声"))
    }.onFailure { error ->
        Toast.makeText(context, "分享失败：${error.message ?: "请稍后重试"}", Toast.LENGTH_SHORT).show()
    }
}

/**
 * Sources are tried in order: an existing local file named by audioUrl, then an HTTP(S) download,
 * then a raw resource. The first source that applies writes the whole stream to output. Any
 * failure throws to the caller.
 */
private fun writeRingtoneAudio(
    context: Context,
    ringtone: Ringtone,
    output: java.io.OutputStream
) {
    val audioUrl = ringtone.audioUrl
    val localFile = when {
        audioUrl.isNullOrBlank() -> null
        audioUrl.startsWith("file://") -> File(Uri.parse(audioUrl).path.orEmpty())
        audioUrl.startsWith("/") -> File(audioUrl)
        else -> null
    }?.takeIf { it.exists() && it.isFile }
    if (localFile != null) {
        localFile.inputStream().use { input -> input.copyTo(output) }
        return
    }
    if (!audioUrl.isNullOrBlank() && (audioUrl.startsWith("http://") || audioUrl.startsWith("https://"))) {
        // Uses an 8 s connect timeout and a 15 s read timeout and follows redirects. Any status
        // outside 200..299 throws with the code in the message, and the connection is closed on
        // every path.
        val connection = URL(audioUrl).openConnection() as HttpURLConnection
        connection.connectTimeout = 8000
        connection.readTimeout = 15000
        connection.instanceFollowRedirects = true
        try {
            if (connection.responseCode !in 200..299) error("下载失败(${connection.responseCode})")
            connection.inputStream.use { input -> input.copyTo(output) }
        } finally {
            connection.disconnect()
        }
        return
    }
    // An explicit audioRes wins; otherwise the resource is guessed from the URL's file name, and
    // with neither the call throws.
    val rawRes = ringtone.audioRes ?: ringtone.audioUrl?.toRawRingtoneRes()
        ?: error("暂无可用的本地音频资源")
    context.resources.openRawResource(rawRes).use { input -> input.copyTo(output) }
}

fun String.toRawRingtoneRes(): Int? {
    return when (substringAfterLast('/').substringBeforeLast('.')) {
        "ring_01" -> R.raw.ring_01
        "ring_02" -> R.raw.ring_02
        "ring_03" -> R.raw.ring_03
        "ring_04" -> R.raw.ring_04
        else -> null
    }
}
