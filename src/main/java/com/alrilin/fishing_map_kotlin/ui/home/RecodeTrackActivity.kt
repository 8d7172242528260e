/*
 * Settings screen for track recording. Its switches and number fields start from the globals in G,
 * and each user change is written back both to G and to SpHelper preferences. Turning recording on
 * or off also calls into the main activity's home fragment to start or stop location updates.
 * Starting is gated by how many tracks in G.G_RECODE_TRACK_LIST_HI were created today, then a name
 * prompt follows. A local broadcast receiver, registered in onCreate and unregistered in
 * onDestroy, refreshes the history button count when tracks are deleted on the map or in the list.
 */
package com.alrilin.fishing_map_kotlin.ui.home

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.MenuItem
import android.view.WindowManager
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.blankj.utilcode.util.TimeUtils
import com.alrilin.fishing_map_kotlin.G
import com.alrilin.fishing_map_kotlin.GApplication
import com.alrilin.fishing_map_kotlin.R
import com.alrilin.fishing_map_kotlin.dom.RecodeTrackList
import com.alrilin.fishing_map_kotlin.ui.main.ExMainActivityRecodeTrack.newRecodeTrack
import com.alrilin.fishing_map_kotlin.ui.main.ExMainActivityRecodeTrack.showHIRecodeTracker
import com.alrilin.fishing_map_kotlin.utils.Msg
import com.alrilin.fishing_map_kotlin.utils.SpHelper
import com.lxj.xpopup.XPopup

import java.util.Date

class RecodeTrackActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "RecodeTrackActivity"
    }

    lateinit var current: Switch
    lateinit var showHI: Switch
    lateinit var trackTime: EditText
    lateinit var trackDistance: EditText
    lateinit var showHIButton: TextView
    lateinit var localBroadcastManager: LocalBroadcastManager
    lateinit var broadcastReceiver: BroadcastReceiver

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recode_track)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        current = findViewById(R.id.activity_recode_track_current)
        // 开关初始化值
        Log.i(TAG, "当前初始化轨迹记录状态:" + G.G_IS_RECODE_TRACK)
        // The state is set before the listener is attached, so filling in the starting value
        // triggers no change handling.
        current.isChecked = G.G_IS_RECODE_TRACK
        // 处理开关点击监听
        current.setOnCheckedChangeListener { buttonView, isChecked ->
            if (buttonView.isPressed) {
                // Code also sets isChecked, for example when a start is refused or the name prompt
                // is cancelled. The isPressed check keeps those changes from calling
                // changedRecodeTrack again, so only a real touch gets here.
                changedRecodeTrack(isChecked)
            }
        }

        // 历史轨迹
        showHI = findViewById(R.id.activity_recode_track_show_hi)
        showHI.isChecked = G.G_RECODE_TRACK_SHOW_HI
        showHI.setOnCheckedChangeListener { buttonView, isChecked ->
            if (buttonView.isPressed) {
                // Same touch-only guard as the recording switch.
                changedHIRecodeTrack(isChecked)
            }
        }

        // 记录时间
        trackTime = findViewById(R.id.activity_recode_track_track_time)
        trackTime.text = Editable.Factory.getInstance().newEditable(G.G_RECODE_TRACK_TIME.toString())
        trackTime.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                try {
                    // Every keystroke is parsed and saved at once, so typing "30" first saves 3
                    // and then 30. Empty or non-numeric text throws and is ignored, and zero is
                    // skipped. Either way the previously saved value stays.
                    var t: Int = s.toString().toInt()
                    if (t != 0) {
                        changedRecodeTime(t)
                    }
                } catch (ignored: Exception) {}
            }
        })

        // 记录距离
        trackDistance = findViewById(R.id.activity_recode_track_track_distance)
        trackDistance.text = Editable.Factory.getInstance().newEditable(G.G_RECODE_TRACK_DISTANCE.toString())
        trackDistance.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                try {
                    // Same parsing as the time field: empty, invalid or zero input keeps the last
                    // saved distance.
                    var t: Int = s.toString().toInt()
                    if (t != 0) {
                        changedRecodeDistance(t)
                    }
                } catch (ignored: Exception) {}
            }
        })

        // 展示历史轨迹按钮
        showHIButton = findViewById(R.id.activity_recode_track_show_hi_buttom)
        showHIButton.setOnClickListener{

            val intent = Intent(this, RecodeTrackHIListViewActivity::class.java)
            startActivity(intent)

        }
        // Shows the starting count. The receiver below keeps it current after deletions.
        this.reloadHIButtonView()

        // 本地广播用于地图和列表的数据删除同步
        localBroadcastManager = LocalBroadcastManager.getInstance(this)
        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                Log.i(TAG, "收到RECODE_TRACK_CHANGED广播")
                // Both delete actions lead here, and the label is simply recounted from the shared
                // list.
                reloadHIButtonView()
            }
        }
        var intentFilter:IntentFilter = IntentFilter()
        intentFilter.addAction("recode_track_map_del")
        intentFilter.addAction("recode_track_list_del")
        // The receiver is unregistered in onDestroy, so it lives exactly as long as this activity.
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter)

    }

    fun changedRecodeTrack(isRecode: Boolean) {

        Log.i(TAG, "当前记录轨迹："+isRecode)
        // This runs before either branch, so both turning on and turning off need the main
        // activity and its home fragment to exist; otherwise the !! throws.
        val homeFragment: HomeFragment = GApplication.mainActivity!!.homeFragment!!
        if (isRecode) {
            // Under G_MAX_RECODE_COUNT tracks today, recording starts freely. At or above it, the
            // g_map_exists preference must be found and true, and even then the count must stay
            // under G_MAX_RECODE_COUNT_VIP.
            if (this.getTodayHICount() >= G.G_MAX_RECODE_COUNT) {
                // 存在地图就直接放行，不进行权限验证
                if (!(SpHelper.find("g_map_exists") && SpHelper.sp.getBoolean("g_map_exists", false))) {
                    this.setRecodeTrackListFalse("非VIP用户每天最多能记录" + G.G_MAX_RECODE_COUNT + "条轨迹")
                    return
                }
                if (this.getTodayHICount() >= G.G_MAX_RECODE_COUNT_VIP) {
                    this.setRecodeTrackListFalse("用户每天最多能记录" + G.G_MAX_RECODE_COUNT_VIP + "条轨迹")
                    return
                }
            }
            // The flag, preference and keep-screen-on are set before the prompt appears, but
            // location updates begin only after a name is confirmed.
            G.G_IS_RECODE_TRACK = true
            SpHelper.put("g_map_recode_track_key", true)
            GApplication.mainActivity!!.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            // The prompt closes only through its buttons. Cancelling it starts no recording, so the
            // switch, flag, preference and keep-screen-on go back off.
            XPopup.Builder(this).dismissOnTouchOutside(false).dismissOnBackPressed(false).asInputConfirm("提示", "请输入轨迹名称", null, null, { text ->
                SpHelper.put("g_current_recode_track_name", text)
                // The name is stored before updates start, so the new track can read it.
                homeFragment.startUpdatingLocation()
            }, {
                this.current.isChecked = false
                G.G_IS_RECODE_TRACK = false
                SpHelper.put("g_map_recode_track_key", false)
                GApplication.mainActivity!!.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }, 0).show()
        } else {
            // Stopping needs no prompt. The history count is refreshed last, after both home
            // fragment calls have run.
            G.G_IS_RECODE_TRACK = false
            SpHelper.put("g_map_recode_track_key", false)
            GApplication.mainActivity!!.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            homeFragment.newRecodeTrack()
            homeFragment.stopUpdatingLocation()
            reloadHIButtonView()
        }
    }

    // 不满足条件时回归开关
    fun setRecodeTrackListFalse(msg: String) {
        // This only runs before keep-screen-on would be added, so there is no window flag to clear
        // here. The programmatic isChecked change does not re-enter the listener, because the
        // switch is not pressed.
        this.current.isChecked = false
        G.G_IS_RECODE_TRACK = false
        SpHelper.put("g_map_recode_track_key", false)
        Msg.show(this, msg)
    }

    // 获取当天记录轨迹
    fun getTodayHICount(): Int {
        var i: Int = 0
        for (recodeTrack: RecodeTrackList in G.G_RECODE_TRACK_LIST_HI) {
            // Dates are compared as yyyy-MM-dd strings, so a track from 23:50 yesterday does not
            // count today. Entries with a null crDate are skipped.
            if (recodeTrack.crDate != null &&
                TimeUtils.date2String(Date(), "yyyy-MM-dd") == TimeUtils.date2String(recodeTrack.crDate, "yyyy-MM-dd")) {
                i++
            }
        }
        return i
    }

    fun changedHIRecodeTrack(isRecode: Boolean) {

        Log.i(TAG,"现实历史轨迹："+isRecode)
        // The global and the preference are updated before the home fragment is asked to redraw,
        // so showHIRecodeTracker sees the new setting.
        G.G_RECODE_TRACK_SHOW_HI = isRecode
        SpHelper.put("g_map_recode_show_hi_key", isRecode)
        GApplication.mainActivity!!.homeFragment!!.showHIRecodeTracker()

    }

    fun changedRecodeDistance(distance: Int) {
        // The only check is the watcher's nonzero test, so a typed "-5" parses and is stored as
        // is.
        G.G_RECODE_TRACK_DISTANCE = distance
        SpHelper.put("g_recode_distance_key", distance)
    }

    fun changedRecodeTime(time: Int) {
        G.G_RECODE_TRACK_TIME = time
        SpHelper.put("g_recode_time_key", time)
    }

    fun reloadHIButtonView() {
        // This counts every stored track, not just today's. With 4 entries the label reads
        // 历史轨迹记录(4).
        this.showHIButton.text = "历史轨迹记录(" + G.G_RECODE_TRACK_LIST_HI.size + ")"
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // This matches the up arrow enabled in onCreate and simply closes the screen.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the registration made in onCreate so no broadcast reaches a destroyed activity.
        localBroadcastManager.unregisterReceiver(broadcastReceiver)
    }

}
