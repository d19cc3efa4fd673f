/*
 * The start of the app on this machine, with Robolectric as its host: builds MainActivity, prints
 * the rows it shows, taps the first tab and prints the rows that the server sent for its theme.
 */
package com.selvefen.cailingringdaily

import android.widget.Button
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        TestHost.base
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        fun rows() = activity.shownRows()
        println("首页:"); rows().forEach { println("  $it") }
        val tab = activity.window.decorView.findViewsOf(Button::class.java).first()
        val before = rows()
        tab.performClick()
        TestHost.awaitMain { rows() != before }
        println("${tab.text}:"); rows().forEach { println("  $it") }
    }
}
