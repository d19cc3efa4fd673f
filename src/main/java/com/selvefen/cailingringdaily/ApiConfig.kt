/*
 * Base URLs of the ringtone server and the rules that turn its audio_url / image_url values into
 * full URLs. The base URLs come from the system property ringtone.api.base (comma-separated); the
 * README's start points it at the server stand-in on this machine.
 */
package com.selvefen.cailingringdaily

object ApiConfig {
    val baseUrls: List<String>
        get() = System.getProperty("ringtone.api.base").orEmpty()
            .split(',').map { it.trim().trimEnd('/') }.filter { it.isNotEmpty() }

    fun getFullAudioUrl(path: String): String = fullUrl(path)

    fun getFullCoverUrl(path: String): String = fullUrl(path)

    private fun fullUrl(path: String): String = when {
        path.isBlank() || path.startsWith("http://") || path.startsWith("https://") -> path
        else -> "${baseUrls.firstOrNull().orEmpty()}/${path.trimStart('/')}"
    }
}
