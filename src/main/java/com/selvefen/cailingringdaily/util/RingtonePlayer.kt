/*
 * Starts a preview of one ringtone from the first usable source and returns the MediaPlayer, or
 * null. The sources are tried in order: an existing local file, then an http or https URL, then a
 * raw resource. File and URL players prepare asynchronously and start inside the prepared
 * listener, while the resource path uses MediaPlayer.create, whose player is already prepared and
 * starts at once. Every failure, thrown or reported, leads to onError, which defaults to
 * onCompletion.
 */
package com.selvefen.cailingringdaily.util

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import com.selvefen.cailingringdaily.data.model.Ringtone
import java.io.File

/**
 * 播放彩铃试听，优先级：
 * 1. audioUrl 指向存在的本地文件 -> 使用本地文件
 * 2. audioUrl 为 http/https 地址 -> 在线播放
 * 3. 有 audioRes，或 audioUrl 对应 res/raw 资源 -> 创建并播放
 * 4. 以上都没有 -> 不播放，回调 onError
 *
 * 返回 MediaPlayer 供调用方 stop()/release()；调用方负责释放
 */
fun createAndStartPlayer(
    context: Context,
    ringtone: Ringtone,
    onPrepared: () -> Unit = {},
    onCompletion: () -> Unit,
    onError: () -> Unit = onCompletion
): MediaPlayer? {
    val audioUrl = ringtone.audioUrl
    // 优先：音频 URL 对应本地文件
    val file = audioUrl
        ?.takeIf { it.isNotBlank() }
        ?.let { url ->
            if (url.startsWith("file://")) File(Uri.parse(url).path.orEmpty())
            else if (url.startsWith("/")) File(url)
            else null
        }
        ?.takeIf { it.exists() && it.isFile }

    // 优先级1：本地文件
    if (file != null) {
        val player = MediaPlayer()
        return runCatching {
            player.apply {
                setDataSource(file.absolutePath)
                setOnPreparedListener { mp ->
                    runCatching {
                        mp.start()
                        onPrepared()
                    }.onFailure { onError() }
                }
                setOnCompletionListener { onCompletion() }
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                setOnErrorListener { _, _, _ -> onError(); true }
                prepareAsync()
            }
        }.getOrElse {
            player.release()
            onError()
            null
        }
    }

    // 优先级2：在线地址
    if (!audioUrl.isNullOrBlank() && (audioUrl.startsWith("http://") || audioUrl.startsWith("https://"))) {
        return runCatching {
            MediaPlayer().apply {
                setDataSource(context, Uri.parse(audioUrl))
                setOnPreparedListener { mp ->
                    runCatching {
                        mp.start()
                        onPrepared()
                    }.onFailure { onError() }
                }
                setOnCompletionListener { onCompletion() }
                setOnErrorListener { _, _, _ -> onError(); true }
                prepareAsync()
            }
        }.getOrElse {
            onError()
            null
        }
    }

    // 优先级3：内建 audioRes，否则 audioUrl 对应的 res/raw 资源
    val resToPlay = ringtone.audioRes ?: ringtone.audioUrl?.toRawRingtoneRes()
    // 优先级4：无可用资源 -> 不播放
    if (resToPlay == null) {
        // onError fires synchronously, before null is returned.
        onError()
        return null
    }
    return runCatching {
        MediaPlayer.create(context, resToPlay)?.apply {
            setOnCompletionListener { onCompletion() }
            setOnErrorListener { _, _, _ -> onError(); true }
            seekTo(0)
            start()
            onPrepared()
        } ?: run {
            onError()
            null
        }
    }.getOrElse {
        onError()
        null
    }
}
