/*
 * Covers the two choosers that a fishing point editor opens for its fields: ChooseActivity for a
 * single value such as the ascription, and ChooseTagsActivity for tags such as fishing methods.
 * Each test clicks a field and launches the chooser from the for-result intent the editor started.
 * It then adds or deletes entries and feeds the chooser's result back into the editor with
 * returnResult. Added values are stored in preferences under one key per field, so deletions are
 * checked there as well as on screen.
 */
package com.alrilin.fishing_map_kotlin.points

import android.view.View
import com.alrilin.fishing_map_kotlin.AppRunner
import com.alrilin.fishing_map_kotlin.R
import com.alrilin.fishing_map_kotlin.confirmLatest
import com.alrilin.fishing_map_kotlin.launch
import com.alrilin.fishing_map_kotlin.loginNewUser
import com.alrilin.fishing_map_kotlin.newPoint
import com.alrilin.fishing_map_kotlin.returnResult
import com.alrilin.fishing_map_kotlin.storedStrings
import com.alrilin.fishing_map_kotlin.typeAndConfirm
import com.alrilin.fishing_map_kotlin.ui.base.ChooseActivity
import com.alrilin.fishing_map_kotlin.ui.base.ChooseTagsActivity
import com.alrilin.fishing_map_kotlin.ui.center.FishingPointActivity
import com.alrilin.fishing_map_kotlin.view.tags.TagContainerLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AppRunner::class)
class ChoosersTest {

    @Test
    fun ascriptionIsAddedInChooseActivityAndDeletedWithALongPress() {
        loginNewUser()
        val editor = newPoint(FishingPointActivity::class.java).get()
        // Returns the chooser together with the intent that started it, because returnResult needs
        // both to route the result back to the editor.
        fun choose(): Pair<ChooseActivity, android.content.Intent> {
            editor.findViewById<View>(R.id.activity_fishing_point_ascription_layout).performClick()
            val asked = shadowOf(editor).nextStartedActivityForResult.intent
            return launch<ChooseActivity>(asked).get() to asked
        }
        val (choose, asked) = choose()
        choose.findViewById<View>(R.id.activity_choose_add_button).performClick()
        // The typed value is confirmed in the add dialog; the chooser then finishes at once with
        // the new value as its result.
        typeAndConfirm("东湖")
        assertTrue(choose.isFinishing)
        assertEquals(10, shadowOf(choose).resultCode)
        returnResult(editor, asked, choose)
        assertEquals("东湖", editor.ascription.text.toString())
        assertTrue("东湖" in storedStrings("g_select_file_ascription"))

        // opened again the value is listed as chosen; a long press deletes it from the stored list
        val again = choose().first
        val row = again.datas.indexOfFirst { it.title == "东湖" }
        assertTrue(again.datas[row].isSelected)
        // The long-click listener is invoked directly for the row found above, with no view
        // passed.
        again.listView.onItemLongClickListener!!.onItemLongClick(again.listView, null, row, row.toLong())
        confirmLatest()
        assertFalse("东湖" in storedStrings("g_select_file_ascription"))
        assertFalse(again.datas.any { it.title == "东湖" })
    }

    @Test
    fun fishingMethodsAreAddedDeletedAndReturnedByChooseTagsActivity() {
        loginNewUser()
        val editor = newPoint(FishingPointActivity::class.java).get()
        editor.findViewById<View>(R.id.activity_fishing_point_handlefishtype_layout).performClick()
        val asked = shadowOf(editor).nextStartedActivityForResult.intent
        val chooser = launch<ChooseTagsActivity>(asked).get()
        val tags = chooser.findViewById<TagContainerLayout>(R.id.activity_choose_tags)
        val key = "g_select_file_handleFishType"
        chooser.findViewById<View>(R.id.activity_choose_tags_add_button).performClick()
        typeAndConfirm("夜钓灯漂")
        // A new tag is put first, both in the tag layout and in the stored list.
        assertEquals("夜钓灯漂", tags.getTagText(0))
        assertEquals("夜钓灯漂", storedStrings(key).first())

        val gone = tags.getTagText(1)
        // Long-pressing the second tag asks for confirmation; once that is confirmed, the tag
        // leaves both the layout and the stored list.
        tags.getTagView(1).performLongClick()
        confirmLatest()
        assertFalse(gone in tags.tags)
        assertFalse(gone in storedStrings(key))

        shadowOf(chooser).clickMenuItem(R.id.menu_done)
        assertEquals(12, shadowOf(chooser).resultCode)
        returnResult(editor, asked, chooser)
        // The returned text holds only the added tag, so the deleted tag was not part of the
        // selection sent back.
        assertEquals("夜钓灯漂", editor.handlefishtype.text.toString())
    }
}
