package com.alrilin.fishing_map_kotlin.track

import android.widget.EditText
import android.widget.Switch
import com.alrilin.fishing_map_kotlin.AppRunner
import com.alrilin.fishing_map_kotlin.G
import com.alrilin.fishing_map_kotlin.GApplication
import com.alrilin.fishing_map_kotlin.R
import com.alrilin.fishing_map_kotlin.cancelLatest
import com.alrilin.fishing_map_kotlin.confirmLatest
import com.alrilin.fishing_map_kotlin.dom.RecodeTrack
import com.alrilin.fishing_map_kotlin.dom.RecodeTrackList
import com.alrilin.fishing_map_kotlin.grantLocation
import com.alrilin.fishing_map_kotlin.loginNewUser
import com.alrilin.fishing_map_kotlin.shownMessage
import com.alrilin.fishing_map_kotlin.startMain
import com.alrilin.fishing_map_kotlin.tap
import com.alrilin.fishing_map_kotlin.typeAndConfirm
import com.alrilin.fishing_map_kotlin.utils.SpHelper
import com.alrilin.fishing_map_kotlin.utils.json.JsonUtil
import com.alrilin.fishing_map_kotlin.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import java.util.Date

/**
 * Tests track recording on the track screen by reading what the app stores through SpHelper. The
 * current track lives under "g_map_recode_list_key_current" and the user's history under
 * "g_map_recode_list_hi_key", each a JSON array of JSON strings that stored decodes element by
 * element. The tests cover the time and distance thresholds and the prompt after a large gap, a
 * recording resumed after a restart without touching other users' history, and the daily limit for
 * non-VIP users.
 */
@RunWith(AppRunner::class)
class TrackRecordTest {
    private fun current(): List<RecodeTrack> = stored("g_map_recode_list_key_current", RecodeTrack::class.java)

    /** The stored history of the user logged in (the phone keeps the tracks of every user who used it). */
    private fun history(): List<RecodeTrackList> =
        stored("g_map_recode_list_hi_key", RecodeTrackList::class.java).filter { it.crUID == GApplication.user!!.id }

    /**
     * The stored value is an array of strings, e.g. ["{\"longitude\":\"120.0\"}"]. The outer parse
     * gives a list of strings, and each one is parsed again into cls. A missing key falls back to
     * "[]" and so to an empty list.
     */
    private fun <T> stored(key: String, cls: Class<T>): List<T> =
        (JsonUtil.gson.fromJson(SpHelper.sp.getString(key, "[]"), List::class.java) as List<*>)
            .map { JsonUtil.gson.fromJson(it as String, cls) }

    @Test
    fun fixesExtendTheTrackAGapStartsANewOneAndSwitchingOffSavesIt() {
        grantLocation()
        loginNewUser()
        val screen = openTrackScreen(startMain())
        // These minimum time and distance values are read back from the preferences below.
        screen.findViewById<EditText>(R.id.activity_recode_track_track_time).setText("30")
        screen.findViewById<EditText>(R.id.activity_recode_track_track_distance).setText("1")
        val showHistory = screen.findViewById<Switch>(R.id.activity_recode_track_show_hi)
        // The switch is tapped twice, so it ends as it began. Using shown as the default for
        // getBoolean makes the check fail if the key was never written.
        val shown = showHistory.isChecked
        tap(showHistory)
        assertEquals(30, SpHelper.sp.getInt("g_recode_time_key", 0))
        assertEquals(1, SpHelper.sp.getInt("g_recode_distance_key", 0))
        assertEquals(!shown, SpHelper.sp.getBoolean("g_map_recode_show_hi_key", shown))
        tap(showHistory)

        val recording = screen.findViewById<Switch>(R.id.activity_recode_track_current)
        // Cancelling the name dialog must leave everything off. The default true in getBoolean
        // makes a missing key fail the check too.
        tap(recording)
        cancelLatest() // no name given: nothing records
        assertFalse(recording.isChecked)
        assertFalse(SpHelper.sp.getBoolean("g_map_recode_track_key", true))
        assertFalse(G.G_IS_RECODE_TRACK)
        tap(recording)
        typeAndConfirm("晨钓")
        assertTrue(SpHelper.sp.getBoolean("g_map_recode_track_key", false))
        // This sleeps to just past the next whole second. If the clock reads 400 ms into a second,
        // it sleeps 610 ms to land 10 ms past the boundary, leaving about 990 ms for the next two
        // positions to share that second.
        Thread.sleep(1010 - System.currentTimeMillis() % 1000) // the app stores whole seconds: the next two fixes fall in one
        nextFix(120.0, 30.0)
        nextFix(120.001, 30.0) // under a second after the last fix: dropped
        assertEquals(1, current().size)
        Thread.sleep(1100)
        // 0.00001° of longitude at 30° N is about 0.96 m, under the 1 m distance set above. The
        // next position, 0.001° from the first, is about 96 m away.
        nextFix(120.00001, 30.0) // about a metre away: dropped
        nextFix(120.001, 30.0) // about 96 m away
        assertEquals(listOf("120.0", "120.001"), current().map { it.longitude })

        Thread.sleep(1100)
        // 120.001 to 120.05 is 0.049° of longitude, about 4.7 km. Confirming the prompt and naming
        // the new track moves 晨钓 into the history and empties the current track.
        nextFix(120.05, 30.0) // about 4.7 km away, over the 1 km gap: asks for a new track
        assertTrue(shownMessage()!!.contains("是否生成新的轨迹"))
        confirmLatest()
        typeAndConfirm("午钓")
        assertEquals(listOf("晨钓"), history().map { it.name })
        assertEquals(0, current().size)

        // This is the first position of the new track, so it is kept with nothing to compare
        // against.
        nextFix(120.05, 30.0)
        Thread.sleep(1100)
        nextFix(120.06, 30.0)
        Thread.sleep(1100)
        // 120.06 to 120.12 is 0.06°, about 5.8 km. Cancelling the name dialog keeps the current
        // track, and this position stays in it.
        nextFix(120.12, 30.0) // about 5.8 km on: a new track is offered, but its name is cancelled
        confirmLatest()
        cancelLatest()
        Thread.sleep(1100)
        nextFix(120.121, 30.0) // the current track goes on
        assertEquals(listOf("120.05", "120.06", "120.12", "120.121"), current().map { it.longitude })
        tap(screen.findViewById(R.id.activity_recode_track_current))
        assertFalse(SpHelper.sp.getBoolean("g_map_recode_track_key", true))
        val saved = history()
        assertEquals(listOf("晨钓", "午钓"), saved.map { it.name })
        assertEquals(listOf(2, 4), saved.map { it.recodeTracks!!.size })
        // The distances are the sums of the legs. 晨钓 has one leg of about 96 m. 午钓 covers 0.01 +
        // 0.06 + 0.001 = 0.071° of longitude, about 6.84 km. Both are shown with two decimals, as
        // the app formats them.
        assertEquals(listOf("0.09公里", "6.84公里"), saved.map { it.distance })
        assertTrue(saved.all { it.continuousTime != null })
        assertEquals(0, current().size)
    }

    @Test
    fun aRecordingLeftOnGoesOnAfterTheAppStartsAgain() {
        grantLocation()
        loginNewUser()
        // what the last run left: the recording on, named, with one fix a minute ago
        val fix = RecodeTrack().apply { recodeDate = Date(System.currentTimeMillis() - 60000); longitude = "120.0"; latitude = "30.0" }
        SpHelper.put("g_map_recode_track_key", true)
        SpHelper.put("g_current_recode_track_name", "夜钓")
        SpHelper.put("g_map_recode_list_key_current", listOf(JsonUtil.gson.toJson(fix)))
        // and a track of another user of this phone
        val others = RecodeTrackList().apply { id = "t-other"; name = "别人的轨迹"; crUID = "another-user" }
        SpHelper.put("g_map_recode_list_hi_key", listOf(JsonUtil.gson.toJson(others)))
        val screen = openTrackScreen(startMain())
        val switch = screen.findViewById<Switch>(R.id.activity_recode_track_current)
        // The switch starts checked from the stored flag alone, with no name dialog.
        assertTrue(switch.isChecked)
        nextFix(120.001, 30.0)
        Thread.sleep(1100)
        nextFix(120.002, 30.0)
        assertEquals(listOf("120.0", "120.001", "120.002"), current().map { it.longitude })
        tap(switch)
        // The name comes from "g_current_recode_track_name", and the three points are the seeded
        // one plus the two new ones.
        assertEquals(listOf("夜钓" to 3), history().map { it.name to it.recodeTracks!!.size })
        // stored again once uploaded: the other user's track stays
        waitUntil { history().single().updateState == "1" }
        // Once the upload's answer is written back, the full stored list still holds the other
        // user's track, ahead of 夜钓.
        assertEquals(listOf("别人的轨迹", "夜钓"), stored("g_map_recode_list_hi_key", RecodeTrackList::class.java).map { it.name })
    }

    @Test
    fun theDailyLimitRefusesANewTrack() {
        grantLocation()
        loginNewUser()
        // Five tracks are uploaded with today's crDate. The backend answers "5,20" for
        // maxRecodeCount, and the app keeps 5 for a user without VIP.
        repeat(5) { uploadedTrack("轨迹$it", 120.0 to 30.0, 120.01 to 30.0) }
        val main = startMain()
        // Tapping before both values have arrived would test nothing, so the wait covers the
        // fetched list and the limit together.
        waitUntil { G.G_RECODE_TRACK_LIST_HI.size == 5 && G.G_MAX_RECODE_COUNT == 5 }
        val screen = openTrackScreen(main)
        val switch = screen.findViewById<Switch>(R.id.activity_recode_track_current)
        tap(switch)
        assertEquals("非VIP用户每天最多能记录5条轨迹", shownMessage())
        assertFalse(switch.isChecked)
        assertFalse(SpHelper.sp.getBoolean("g_map_recode_track_key", true))
        assertFalse(G.G_IS_RECODE_TRACK)
    }
}
