/*
 * The app's start: home tabs as buttons above a list that begins with the home ringtones. A tab
 * loads its theme's ringtones from RingtoneApi; a tap previews a row, a long press offers
 * download, share and the four set-as choices.
 */
package com.selvefen.cailingringdaily

import android.app.Activity
import android.app.AlertDialog
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Toast
import com.selvefen.cailingringdaily.data.HomeRingtones
import com.selvefen.cailingringdaily.data.RingtoneApi
import com.selvefen.cailingringdaily.data.model.HomeTabs
import com.selvefen.cailingringdaily.data.model.Ringtone
import com.selvefen.cailingringdaily.data.model.SetRingtoneOption
import com.selvefen.cailingringdaily.util.RingFolioStore
import com.selvefen.cailingringdaily.util.createAndStartPlayer
import com.selvefen.cailingringdaily.util.downloadRingtone
import com.selvefen.cailingringdaily.util.setSystemRingtone
import com.selvefen.cailingringdaily.util.shareRingtone
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Every click handler reads ringtones by list position, so that field and the adapter rows have to
 * change together, which show() does. scope runs tab loads and dialog actions on the main thread
 * and is cancelled in onDestroy.
 */
class MainActivity : Activity() {
    private val scope = MainScope()
    /**
     * Holds at most one preview player; it is released before a new preview starts and when the
     * activity is destroyed.
     */
    private var player: MediaPlayer? = null
    private var ringtones: List<Ringtone> = HomeRingtones
    private lateinit var adapter: ArrayAdapter<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        RingFolioStore.init(this)
        val tabs = LinearLayout(this)
        HomeTabs.forEach { tab ->
            tabs.addView(Button(this).apply {
                text = tab.title
                setOnClickListener {
                    // The coroutine resumes on the main thread, so show() can touch the adapter.
                    // On failure the exception message is shown in a toast and the earlier rows
                    // stay.
                    scope.launch {
                        runCatching { RingtoneApi.getResourceListByTheme(tab.themeId) }
                            .onSuccess { show(it) }
                            .onFailure { Toast.makeText(this@MainActivity, it.message, Toast.LENGTH_SHORT).show() }
                    }
                }
            })
        }
        // The adapter must exist before the list and before show(HomeRingtones), because show()
        // uses this lateinit field.
        adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1)
        val list = ListView(this).apply {
            adapter = this@MainActivity.adapter
            setOnItemClickListener { _, _, position, _ -> preview(ringtones[position]) }
            // Returning true consumes the long press, so no ordinary item click follows it.
            setOnItemLongClickListener { _, _, position, _ -> offerActions(ringtones[position]); true }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(HorizontalScrollView(this@MainActivity).apply { addView(tabs) })
            // A height of 0 with weight 1 gives the list all the height left below the tab strip.
            addView(list, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        })
        show(HomeRingtones)
    }

    private fun show(items: List<Ringtone>) {
        ringtones = items
        adapter.clear()
        // Each row is filled from R.string.row_format; the test expects rows such as "不跪的花(流行女版) -
        // 央金拉姆 · 44秒".
        adapter.addAll(items.map { getString(R.string.row_format, it.title, it.artist, it.duration) })
    }

    private fun preview(ringtone: Ringtone) {
        // The previous player is released first, so two previews never play at once;
        // createAndStartPlayer may return null, which then clears the field.
        player?.release()
        player = createAndStartPlayer(this, ringtone, onCompletion = {})
    }

    private fun offerActions(ringtone: Ringtone) {
        // Both the notification and the SMS choices use TYPE_NOTIFICATION; only the isSms flag
        // tells them apart.
        val options = listOf(
            SetRingtoneOption(getString(R.string.set_ringtone), "", RingtoneManager.TYPE_RINGTONE, getString(R.string.set_ringtone_done)),
            SetRingtoneOption(getString(R.string.set_notification), "", RingtoneManager.TYPE_NOTIFICATION, getString(R.string.set_notification_done)),
            SetRingtoneOption(getString(R.string.set_alarm), "", RingtoneManager.TYPE_ALARM, getString(R.string.set_alarm_done)),
            SetRingtoneOption(getString(R.string.set_sms), "", RingtoneManager.TYPE_NOTIFICATION, getString(R.string.set_sms_done), isSms = true)
        )
        // Download and share take indexes 0 and 1 and the options follow, so the when below uses
        // options[which - 2]. For example, tapping index 5 selects options[3], the SMS choice.
        val labels = listOf(getString(R.string.action_download), getString(R.string.action_share)) + options.map { it.title }
        AlertDialog.Builder(this)
            .setItems(labels.toTypedArray()) { _, which ->
                scope.launch {
                    when (which) {
                        0 -> downloadRingtone(this@MainActivity, ringtone)
                        1 -> shareRingtone(this@MainActivity, ringtone)
                        else -> setSystemRingtone(this@MainActivity, ringtone, options[which - 2])
                    }
                }
            }
            .show()
    }

    override fun onDestroy() {
        // The scope is cancelled before the player is released, so a pending tab load cannot
        // update the views after destruction.
        scope.cancel()
        player?.release()
        player = null
        super.onDestroy()
    }
}
