/*
 * Fetches ringtone lists by category or theme id and turns the JSON replies into Ringtone objects.
 * get tries each ApiConfig base URL in turn on the IO dispatcher and returns the first 2xx body.
 * parseList checks the reply's code field, then toRingtones maps each data item and builds full
 * audio and cover URLs through ApiConfig.
 */
package com.selvefen.cailingringdaily.data

import com.selvefen.cailingringdaily.ApiConfig
import com.selvefen.cailingringdaily.data.model.Ringtone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

object RingtoneApi {
    /**
     * Used for both connect and read, so one stalled base URL can take about 8 s per phase before
     * the next is tried.
     */
    private const val TIMEOUT_MS = 8000

    /**
     * 遍历 ApiConfig.baseUrls 依次尝试请求，直到某个返回成功为止。
     * 任意一个镜像成功就返回该结果；全部失败才抛出最后一个异常。
     */
    private suspend fun get(path: String): String = withContext(Dispatchers.IO) {
        // Keeps only the latest failure; with an empty baseUrls it stays null and the default
        // exception is thrown.
        var lastError: Throwable? = null
        for (base in ApiConfig.baseUrls) {
            val attempt = runCatching {
                val url = URL("$base$path")
                val conn = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    setRequestProperty("X-Package-Name", "com.yayun.ringfolio")
                    connectTimeout = TIMEOUT_MS
                    readTimeout = TIMEOUT_MS
                }
                try {
                    val code = conn.responseCode
                    // A non-2xx code throws inside runCatching, so the loop moves to the next base
                    // URL.
                    if (code !in 200..299) error("HTTP $code")
                    conn.inputStream.bufferedReader().use { it.readText() }
                } finally {
                    conn.disconnect()
                }
            }
            // The labelled return leaves withContext with the first good body and skips the
            // remaining base URLs.
            attempt.onSuccess { return@withContext it }
                .onFailure { lastError = it }
        }
        throw lastError ?: IllegalStateException("网络请求失败")
    }

    private fun parseList(json: String): List<Ringtone> {
        val obj = JSONObject(json)
        // A missing code reads as 0 and fails, using the server message or a default as the
        // exception text.
        if (obj.optInt("code") != 1) error(obj.optString("message", "请求失败"))
        // A missing data array gives an empty list, not an error.
        val arr = obj.optJSONArray("data") ?: JSONArray()
        return toRingtones(arr)
    }

    private fun toRingtones(arr: JSONArray): List<Ringtone> {
        return (0 until arr.length()).map { i ->
            val item: JSONObject = arr.optJSONObject(i) ?: JSONObject()
            // Missing fields fall back to 0 or an empty string, and a non-object element becomes
            // an empty object, so bad items still yield a Ringtone.
            Ringtone(
                item.optInt("id"),
                item.optString("title"),
                item.optString("author"),
                item.optString("audio_duration"),
                item.optString("content"),
                null,
                ApiConfig.getFullAudioUrl(item.optString("audio_url")),
                ApiConfig.getFullCoverUrl(item.optString("image_url")),
                item.optInt("click_count")
            )
        }
    }

    /**
     * Exceptions from get or parseList reach the caller unchanged.
     */
    suspend fun getResourceListByCategory(categoryId: Int): List<Ringtone> =
        parseList(get("/ringtone/list-by-category?category_id=$categoryId"))

    suspend fun getResourceListByTheme(themeId: Int): List<Ringtone> =
        parseList(get("/ringtone/list-by-theme?theme_id=$themeId"))
}
