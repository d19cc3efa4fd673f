/*
 * Exercises four preference and matching helpers against Robolectric storage. The matcher test
 * pins ranking order, the reason text for one track, and the track each rotation mode picks. The
 * feedback test fills the store past its limit and checks that only the newest fifteen entries
 * survive. The onboarding test checks how the completion flag is read from two preference files.
 */
package com.selvefen.cailingringdaily

import android.content.Context
import com.selvefen.cailingringdaily.data.HomeRingtones
import com.selvefen.cailingringdaily.util.AlertIntensity
import com.selvefen.cailingringdaily.util.DailyRhythm
import com.selvefen.cailingringdaily.util.FeedbackStore
import com.selvefen.cailingringdaily.util.FolioMatcherEngine
import com.selvefen.cailingringdaily.util.MatcherQuery
import com.selvefen.cailingringdaily.util.OnboardingPrefs
import com.selvefen.cailingringdaily.util.RotationMode
import com.selvefen.cailingringdaily.util.TimbrePreference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrefsAndMatcherJobsTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun matcherRanksExplainsAndPicksByRotation() {
        val query = MatcherQuery(DailyRhythm.NIGHT_SERENE, TimbrePreference.SOOTHING_VOCAL, AlertIntensity.SOFT_FADE)
        // The home list is passed twice, so there are more candidates than the limit; the test
        // checks only the result size and its descending score order.
        val top = FolioMatcherEngine.matchTop(HomeRingtones + HomeRingtones, query, limit = 3)
        assertEquals(3, top.size)
        assertEquals(top.map { it.score }.sortedDescending(), top.map { it.score })
        assertTrue(top.first().ringtone.title in setOf("失眠", "晚安", "遐想"))
        val single = FolioMatcherEngine.scoreSingle(HomeRingtones[4], query)
        // Only a range is checked for the single score, so small changes to the weights still
        // pass.
        assertTrue(single.score in 60..99)
        assertEquals("夜晚静享 · 舒缓人声 · 柔和渐入", single.reasonSummary)
        val tracks = HomeRingtones.take(3)
        assertEquals(tracks[1], FolioMatcherEngine.pickRotationTrack(tracks, RotationMode.DAILY, 4, 1))
        assertEquals(tracks[2], FolioMatcherEngine.pickRotationTrack(tracks, RotationMode.WEEKDAY, 0, 6))
        // A manualIndex of 9 over three tracks is still expected to give tracks[2], the last one.
        assertEquals(tracks[2], FolioMatcherEngine.pickRotationTrack(tracks, RotationMode.MANUAL, 0, 0, manualIndex = 9))
    }

    @Test
    fun feedbackKeepsTheNewestFifteenWithReceipts() {
        // The description carries padding, and the receipt code must match the FB-YY, eight-digit,
        // four-hex-digit pattern.
        val first = FeedbackStore.submit(activity, "建议", " 第0条 ", "x@y", nowMs = 1_000)
        assertTrue(first.receiptCode.matches(Regex("FB-YY-\\d{8}-[0-9A-F]{4}")))
        assertEquals(listOf(first), FeedbackStore.load(activity))
        // Fifteen more entries make sixteen in all, each with a later nowMs (2000 to 2014), so the
        // oldest one is expected to be dropped.
        repeat(15) { FeedbackStore.submit(activity, "问题", "第${it + 1}条", "", nowMs = 2_000L + it) }
        val loaded = FeedbackStore.load(activity)
        assertEquals(15, loaded.size)
        // load() returns the newest entry first.
        assertEquals("第15条", loaded.first().description)
        assertFalse(loaded.any { it.id == first.id })
    }

    @Test
    fun onboardingCompletesAndCarriesTheLegacyFlagOnce() {
        assertFalse(OnboardingPrefs.isCompleted(activity))
        OnboardingPrefs.setCompleted(activity)
        assertTrue(OnboardingPrefs.isCompleted(activity))

        val fresh = activity.getSharedPreferences("selvefen_cailingringdaily", Context.MODE_PRIVATE)
        val legacy = activity.getSharedPreferences("xingyaolingshengji", Context.MODE_PRIVATE)
        fresh.edit().clear().commit()
        legacy.edit().putBoolean("onboarding_completed", true).commit()
        // With the new file cleared, the flag is taken from the legacy file.
        assertTrue(OnboardingPrefs.isCompleted(activity))
        legacy.edit().putBoolean("onboarding_completed", false).commit()
        // Clearing the legacy flag no longer changes the result, so once read, the legacy value is
        // not consulted again.
        assertTrue(OnboardingPrefs.isCompleted(activity))

        fresh.edit().clear().putBoolean("onboarding_completed", false).commit()
        legacy.edit().putBoolean("onboarding_completed", true).commit()
        // An explicit false in the new file wins over a true legacy flag.
        assertFalse(OnboardingPrefs.isCompleted(activity))
    }
}
