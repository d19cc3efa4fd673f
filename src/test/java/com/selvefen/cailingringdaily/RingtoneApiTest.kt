/*
 * Queries the server started by TestHost by theme and by category, then fetches every returned
 * audio and cover URL to prove it is complete and served.
 */
package com.selvefen.cailingringdaily

import com.selvefen.cailingringdaily.data.RingtoneApi
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class RingtoneApiTest {
    @Test
    fun listsTheServersMatchingRingtonesWithFullUrlsItServes() = runBlocking {
        val base = TestHost.base
        val byTheme = RingtoneApi.getResourceListByTheme(5)
        assertEquals(listOf("Summer Breeze", "City Lights"), byTheme.map { it.title })
        val byCategory = RingtoneApi.getResourceListByCategory(4)
        assertEquals(listOf(106, 107), byCategory.map { it.id })
        for (ringtone in byTheme + byCategory) {
            // The prefix shows that the server's paths were joined onto the same base URL that
            // TestHost set.
            assertTrue(ringtone.audioUrl!!.startsWith("$base/media/"))
            assertTrue(URL(ringtone.audioUrl).readBytes().isNotEmpty())
            assertTrue(URL(ringtone.coverUrl).readBytes().isNotEmpty())
        }
        // An unknown theme gives an empty list, not an exception.
        assertEquals(emptyList<Any>(), RingtoneApi.getResourceListByTheme(999))
    }
}
