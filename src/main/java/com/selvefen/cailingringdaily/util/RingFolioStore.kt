/*
 * Keeps the user's personal folios as an in-memory Compose state list, mirrored to a single JSON
 * string in SharedPreferences, and keeps two standalone counters in the same preferences file.
 * Every public mutator calls init first. init captures the application context and loads the saved
 * JSON once; after that the list is the source of truth, and each change rewrites the whole JSON
 * through persist. versionTick goes up after every load, save and counter change, so composables
 * that read it recompose even when the list instance itself is unchanged.
 */
package com.selvefen.cailingringdaily.util

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.setValue
import com.selvefen.cailingringdaily.data.model.Ringtone
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * 个人折子存储：以 JSON 形式保存在本地 SharedPreferences。
 */
object RingFolioStore {

    private const val PREFS = "yayun_ring_folio_store"
    private const val KEY_FOLIOS = "folios_json"
    private const val KEY_CRAFTED_WORKS = "crafted_work_count"
    private const val KEY_RINGTONE_SETS = "ringtone_set_count"

    /**
     * Set only by init; every method that touches preferences relies on init having run first.
     */
    private lateinit var appContext: Context
    private var initialized = false
    /**
     * Compose snapshot state, so any composable that reads it is invalidated each time it is
     * incremented; its value means nothing beyond signalling a change.
     */
    var versionTick by mutableIntStateOf(0)
        private set

    /**
     * Ordered newest-first because createFolio inserts at index 0; persist writes and
     * loadFromPrefs reads in this same order.
     */
    val folios = mutableStateListOf<PersonalFolio>()

    /**
     * Idempotent: only the first call loads from preferences, and later calls with any context
     * return at once. Because applicationContext is stored, an Activity passed in is not retained.
     */
    fun init(context: Context) {
        if (initialized) return
        appContext = context.applicationContext
        initialized = true
        loadFromPrefs()
    }

    fun craftedWorkCount(context: Context): Int {
        init(context)
        return appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getInt(KEY_CRAFTED_WORKS, 0)
    }

    fun recordCraftedWork(context: Context) {
        init(context)
        val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Read-modify-write of the counter. apply updates the in-memory preferences at once, so an
        // immediate craftedWorkCount call already sees the new value while the disk write finishes
        // in the background.
        prefs.edit()
            .putInt(KEY_CRAFTED_WORKS, prefs.getInt(KEY_CRAFTED_WORKS, 0) + 1)
            .apply()
        versionTick++
    }

    fun ringtoneSetCount(context: Context): Int {
        init(context)
        return appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getInt(KEY_RINGTONE_SETS, 0)
    }

    fun recordRingtoneSet(context: Context) {
        init(context)
        val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.edit()
            .putInt(KEY_RINGTONE_SETS, prefs.getInt(KEY_RINGTONE_SETS, 0) + 1)
            .apply()
        versionTick++
    }

    fun createFolio(
        context: Context,
        title: String,
        coverKey: String = "wentai",
        initialTracks: List<Ringtone> = emptyList(),
        rotationMode: RotationMode = RotationMode.DAILY
    ): PersonalFolio {
        init(context)
        // A blank or whitespace-only title falls back to the default name.
        val safeTitle = title.trim().ifBlank { "雅韵折子" }
        val seen = mutableSetOf<String>()
        // Drops repeats of the same id-and-title pair and keeps the first, because seen.add
        // returns false for a key already present. Example: (1,"A"), (1,"A"), (1,"B") keeps the
        // first and the third.
        val tracks = initialTracks.filter { track ->
            val key = "${track.id}_${track.title}"
            seen.add(key)
        }
        val folio = PersonalFolio(
            id = UUID.randomUUID().toString(),
            title = safeTitle,
            coverKey = coverKey,
            tracks = tracks,
            rotationMode = rotationMode,
            syncReceipt = null,
            syncStatus = "LOCAL",
            updatedAtMs = System.currentTimeMillis()
        )
        // Index 0 puts the new folio at the top of the list.
        folios.add(0, folio)
        persist()
        return folio
    }

    fun addTrack(context: Context, folioId: String, ringtone: Ringtone) {
        init(context)
        val index = folios.indexOfFirst { it.id == folioId }
        if (index < 0) return
        val folio = folios[index]
        // Uses the same identity rule as createFolio: a track counts as a duplicate only when both
        // id and title match, and then adding it is a silent no-op.
        if (folio.tracks.any { it.id == ringtone.id && it.title == ringtone.title }) return
        // A folio that has a sync receipt becomes PENDING after this edit; a folio never synced
        // stays LOCAL.
        folios[index] = folio.copy(
            tracks = folio.tracks + ringtone,
            syncStatus = if (folio.syncReceipt != null) "PENDING" else "LOCAL",
            updatedAtMs = System.currentTimeMillis()
        )
        persist()
    }

    fun removeTrack(context: Context, folioId: String, ringtoneId: Int) {
        init(context)
        val index = folios.indexOfFirst { it.id == folioId }
        if (index < 0) return
        val folio = folios[index]
        folios[index] = folio.copy(
            tracks = folio.tracks.filterNot { it.id == ringtoneId },
            syncStatus = if (folio.syncReceipt != null) "PENDING" else "LOCAL",
            updatedAtMs = System.currentTimeMillis()
        )
        persist()
    }

    fun setRotationMode(context: Context, folioId: String, mode: RotationMode) {
        init(context)
        val index = folios.indexOfFirst { it.id == folioId }
        if (index < 0) return
        // Changes only the mode and the timestamp; syncReceipt and syncStatus stay as they are.
        folios[index] = folios[index].copy(
            rotationMode = mode,
            updatedAtMs = System.currentTimeMillis()
        )
        persist()
    }

    fun markSynced(context: Context, folioId: String, receipt: FolioSyncReceipt) {
        init(context)
        val index = folios.indexOfFirst { it.id == folioId }
        if (index < 0) return
        // The timestamp comes from the receipt rather than the clock, and the status is copied
        // verbatim from the receipt.
        folios[index] = folios[index].copy(
            syncReceipt = receipt.receiptCode,
            syncStatus = receipt.status,
            updatedAtMs = receipt.syncedAtMs
        )
        persist()
    }

    fun deleteFolio(context: Context, folioId: String) {
        init(context)
        // An unknown id removes nothing but still triggers a full persist.
        folios.removeAll { it.id == folioId }
        persist()
    }

    /**
     * Defaults to a snapshot of the current folios. It does not call init, so before
     * initialization the default list is empty and the placeholder message is returned.
     */
    fun buildShareSummary(items: List<PersonalFolio> = folios.toList()): String {
        if (items.isEmpty()) {
            return "【雅韵彩铃册】暂无已装订折子，快去「速配」或「制铃」挑选心仪铃音。"
        }
        val sb = StringBuilder()
        sb.append("【雅韵彩铃册 · 个人折子清单】\n")
        items.forEachIndexed { idx, folio ->
            sb.append("${idx + 1}. 《${folio.title}》（${folio.rotationMode.label} · ${folio.tracks.size}首）")
            folio.syncReceipt?.let { sb.append(" [回执:$it]") }
            sb.append('\n')
            folio.tracks.forEachIndexed { t, track ->
                val artist = if (track.artist.isNotBlank()) " - ${track.artist}" else ""
                sb.append("   ${t + 1}) ${track.title}$artist\n")
            }
        }
        // trim drops the final newline left by the last track line.
        return sb.toString().trim()
    }

    private fun loadFromPrefs() {
        val raw = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_FOLIOS, null)
        // Cleared first so the list holds only what is stored.
        folios.clear()
        if (raw.isNullOrBlank()) {
            versionTick++
            return
        }
        // Any parse error is swallowed; folios added before the failing entry stay in the list,
        // and the entries after it are skipped.
        runCatching {
            val arr = JSONArray(raw)
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                val trackArr = obj.optJSONArray("tracks") ?: JSONArray()
                val tracks = buildList {
                    for (t in 0 until trackArr.length()) {
                        val tObj = trackArr.getJSONObject(t)
                        add(
                            Ringtone(
                                id = tObj.getInt("id"),
                                title = tObj.getString("title"),
                                artist = tObj.optString("artist", ""),
                                duration = tObj.optString("duration", ""),
                                lyric = tObj.optString("lyric", ""),
                                audioRes = tObj.optInt("audioRes", 0).takeIf { it != 0 },
                                audioUrl = tObj.optString("audioUrl", "").takeIf { it.isNotBlank() },
                                coverUrl = tObj.optString("coverUrl", "").takeIf { it.isNotBlank() },
                                playCount = tObj.optInt("playCount", 0)
                            )
                        )
                    }
                }
                folios.add(
                    PersonalFolio(
                        id = obj.getString("id"),
                        title = obj.getString("title"),
                        coverKey = obj.optString("coverKey", "wentai"),
                        tracks = tracks,
                        rotationMode = RotationMode.fromKey(obj.optString("rotationMode", "daily")),
                        syncReceipt = obj.optString("syncReceipt", "").takeIf { it.isNotBlank() },
                        syncStatus = obj.optString("syncStatus", "LOCAL"),
                        updatedAtMs = obj.optLong("updatedAtMs", System.currentTimeMillis())
                    )
                )
            }
        }
        // Incremented whether parsing succeeded or failed, so observers always see that loading
        // finished.
        versionTick++
    }

    private fun persist() {
        // Each change reserializes the whole list; no folio is updated on its own.
        val arr = JSONArray()
        folios.forEach { folio ->
            val trackArr = JSONArray()
            folio.tracks.forEach { t ->
                trackArr.put(
                    JSONObject()
                        .put("id", t.id)
                        .put("title", t.title)
                        .put("artist", t.artist)
                        .put("duration", t.duration)
                        .put("lyric", t.lyric)
                        .put("audioRes", t.audioRes ?: 0)
                        .put("audioUrl", t.audioUrl ?: "")
                        .put("coverUrl", t.coverUrl ?: "")
                        .put("playCount", t.playCount)
                )
            }
            arr.put(
                JSONObject()
                    .put("id", folio.id)
                    .put("title", folio.title)
                    .put("coverKey", folio.coverKey)
                    .put("tracks", trackArr)
                    .put("rotationMode", folio.rotationMode.key)
                    .put("syncReceipt", folio.syncReceipt ?: "")
                    .put("syncStatus", folio.syncStatus)
                    .put("updatedAtMs", folio.updatedAtMs)
            )
        }
        appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_FOLIOS, arr.toString())
            .apply()
        versionTick++
    }
}
