/*
 * The audio collection of the primary external volume, used on Android Q and later.
 */
package com.selvefen.cailingringdaily.util

import android.net.Uri
import android.provider.MediaStore

object MediaStoreVolumes {
    fun primaryAudioUri(): Uri = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
}
