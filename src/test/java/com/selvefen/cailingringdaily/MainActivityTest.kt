/*
 * Checks that the activity first lists the six home ringtones and then swaps in the rows the
 * server sends for a tapped tab.
 */
package com.selvefen.cailingringdaily

import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun showsHomeRingtonesThenTheTappedThemesRows() {
        // Reading base starts the local server, or reuses ringtone.api.base, before the activity's
        // request needs a URL.
        TestHost.base
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        fun rows() = activity.shownRows()
        assertEquals(6, rows().size)
        assertEquals("不跪的花(流行女版) - 央金拉姆 · 44秒", rows()[0])
        activity.window.decorView.findViewsOf(Button::class.java).first { it.text == "DJ榜" }.performClick()
        // The tab's request finishes off the main thread, so the main looper is idled until the
        // row count changes.
        TestHost.awaitMain { rows().size != 6 }
        assertEquals(listOf("DJ热浪", "电音节拍"), rows().map { it.substringBefore(" - ") })
    }
}
