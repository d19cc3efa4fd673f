/*
 * Walks one folio through its life in RingFolioStore and checks, at each step, the JSON stored in
 * shared preferences and the text summary. The folio is created, edited, synced with a receipt
 * from MockFolioSyncRepository, edited again and deleted.
 */
package com.selvefen.cailingringdaily

import android.content.Context
import com.selvefen.cailingringdaily.data.HomeRingtones
import com.selvefen.cailingringdaily.util.MockFolioSyncRepository
import com.selvefen.cailingringdaily.util.RingFolioStore
import com.selvefen.cailingringdaily.util.RotationMode
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RingFolioStoreTest {
    @Test
    fun foliosChangeAreStoredSyncedAndSummarised() = runBlocking {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        fun stored() = JSONArray(activity.getSharedPreferences("yayun_ring_folio_store", Context.MODE_PRIVATE).getString("folios_json", "[]"))
        // The empty-store summary is checked first, since a fresh Robolectric application starts
        // with no folios.
        assertEquals("【雅韵彩铃册】暂无已装订折子，快去「速配」或「制铃」挑选心仪铃音。", RingFolioStore.buildShareSummary())

        val (a, b) = HomeRingtones
        // A blank title falls back to the default, and the duplicate a is kept once, so the ids
        // are 1 and 2.
        val folio = RingFolioStore.createFolio(activity, "  ", initialTracks = listOf(a, a, b))
        assertEquals("雅韵折子", folio.title)
        assertEquals(listOf(1, 2), folio.tracks.map { it.id })
        RingFolioStore.addTrack(activity, folio.id, HomeRingtones[2])
        // After the add the ids are 1, 2, 3; the stored result 2, 3 shows that the 1 here matched
        // the track with id 1, not position 1.
        RingFolioStore.removeTrack(activity, folio.id, 1)
        RingFolioStore.setRotationMode(activity, folio.id, RotationMode.WEEKDAY)
        val saved = stored().getJSONObject(0)
        assertEquals("weekday", saved.getString("rotationMode"))
        assertEquals(listOf(2, 3), (0 until 2).map { saved.getJSONArray("tracks").getJSONObject(it).getInt("id") })

        val current = RingFolioStore.folios.single()
        val receipt = MockFolioSyncRepository.syncFolio(current.id, current.title, current.tracks.size)
        assertTrue(MockFolioSyncRepository.isValidReceiptFormat(receipt.receiptCode))
        RingFolioStore.markSynced(activity, current.id, receipt)
        assertEquals("SYNCED", stored().getJSONObject(0).getString("syncStatus"))
        assertEquals(
            "【雅韵彩铃册 · 个人折子清单】\n1. 《雅韵折子》（工作日轮换 · 2首） [回执:${receipt.receiptCode}]\n" +
                "   1) 失眠 - Suki刘舒妤\n   2) 晚安 - 颜人中",
            RingFolioStore.buildShareSummary()
        )
        RingFolioStore.addTrack(activity, folio.id, HomeRingtones[3])
        // Any edit after markSynced sets the status back to PENDING.
        assertEquals("PENDING", RingFolioStore.folios.single().syncStatus)

        RingFolioStore.deleteFolio(activity, folio.id)
        assertEquals(0, stored().length())
    }
}
