/*
 * Lets the user pick tags from a list stored as JSON through SpHelper under a key passed in the
 * starting intent, and returns the picks as the activity result. The intent also supplies the
 * title, the notice text, the result code and a comma-separated list of values to preselect.
 * loadData merges those values into the stored list and shows it. Adding and long-press deleting
 * re-read the stored list, change it and the tag view together, and save it, so the stored order
 * and the view order stay the same. The done menu item sends the selected texts back joined by
 * commas.
 */
package com.alrilin.fishing_map_kotlin.ui.base

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.alrilin.fishing_map_kotlin.R
import com.alrilin.fishing_map_kotlin.ui.base.ChooseUtils.HAS_DATAS
import com.alrilin.fishing_map_kotlin.ui.base.ChooseUtils.LOCAL_FILE_KEY
import com.alrilin.fishing_map_kotlin.ui.base.ChooseUtils.NOTICES_TEXT_KEY
import com.alrilin.fishing_map_kotlin.ui.base.ChooseUtils.RESULT_CODE_KEY
import com.alrilin.fishing_map_kotlin.ui.base.ChooseUtils.RESULT_RZ
import com.alrilin.fishing_map_kotlin.ui.base.ChooseUtils.TITLE
import com.alrilin.fishing_map_kotlin.utils.SpHelper
import com.alrilin.fishing_map_kotlin.utils.json.JsonUtil
import com.alrilin.fishing_map_kotlin.view.tags.TagContainerLayout
import com.alrilin.fishing_map_kotlin.view.tags.TagView
import com.lxj.xpopup.XPopup

class ChooseTagsActivity : AppCompatActivity() {
    /**
     * Storage key for the tag list, read and written by loadData, addData and del.
     */
    lateinit var localFileKey: String
    lateinit var tagsView: TagContainerLayout
    /**
     * Passed to setResult in done; it is 1 when the intent has no RESULT_CODE_KEY.
     */
    var chooseTagsResultCode = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_choose_tags)
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setHomeButtonEnabled(true)

        //加载标题
        intent.getStringExtra(TITLE)?.let { title = it }

        //加载文件存储key
        localFileKey = intent.getStringExtra(LOCAL_FILE_KEY) ?: ""
        if (localFileKey == "") {
            finish()
        }

        //返回结果码
        chooseTagsResultCode = intent.getIntExtra(RESULT_CODE_KEY, 1)

        //加载提示
        findViewById<TextView>(R.id.activity_choose_tags_notice).text =
                (intent.getStringExtra(NOTICES_TEXT_KEY) ?: "请选择下列数据") +
                        "\r\n如果列表显示为空，请点击下方(+)号添加,长按删除"

        tagsView = findViewById(R.id.activity_choose_tags)

        // A tap toggles the tag's selection and a long press asks whether to delete it; drag and
        // cross events are only logged.
        tagsView.setOnTagClickListener(object : TagView.OnTagClickListener {
            override fun onTagClick(position: Int, text: String) {
                if (tagsView.getTagView(position).isViewSelected) {
                    tagsView.deselectTagView(position)
                } else {
                    tagsView.selectTagView(position)
                }
            }

            override fun onTagLongClick(position: Int, text: String) {
                del(position)
                Log.i(TAG, "onTagLongClick点击了：$position")
            }

            override fun onSelectedTagDrag(position: Int, text: String) {
                Log.i(TAG, "onSelectedTagDrag点击了：$position")
            }

            override fun onTagCrossClick(position: Int) {
                Log.i(TAG, "onTagCrossClick点击了：$position")
            }
        })
        findViewById<ImageButton>(R.id.activity_choose_tags_add_button).setOnClickListener { addData() }
        loadData()
    }

    fun loadData() {
        //读取本地存储的数据
        var indicatedTags: MutableList<String> = ArrayList()
        if (SpHelper.find(localFileKey)) {
            // Gson parses the stored JSON as a plain List, which is cast on the assumption that it
            // holds strings.
            @Suppress("UNCHECKED_CAST")
            indicatedTags = JsonUtil.gson.fromJson(SpHelper.sp.getString(localFileKey, ""), List::class.java) as MutableList<String>
        }
        val hasDatas = intent.getStringExtra(HAS_DATAS) ?: ""
        // "".split(",") yields [""] rather than an empty list, so the hasDatas != "" check below
        // is what skips the no-preselection case.
        val hasDatasStrings = hasDatas.split(",")
        //需要选中的数据
        if (hasDatas != "" && !hasDatasStrings.isEmpty()) {
            var isNeedToUpdate = false
            // Each preselected value missing from the stored list is inserted at index 0, so
            // stored [x] with "a,b" becomes [b, a, x].
            for (split in hasDatasStrings) {
                var isHasContains = false
                for (oneOfList in indicatedTags) {
                    if (oneOfList == split) {
                        isHasContains = true
                    }
                }
                if (!isHasContains) {
                    if (!isNeedToUpdate) {
                        isNeedToUpdate = true
                    }
                    indicatedTags.add(0, split)
                }
            }
            // Storage is rewritten only when at least one value was added.
            if (isNeedToUpdate) {
                SpHelper.put(localFileKey, indicatedTags)
            }
        }

        tagsView.tags = indicatedTags
        // The list index equals the tag position in the view, so selecting by index highlights
        // each preselected value.
        for ((index, value) in indicatedTags.withIndex()) {
            if (hasDatasStrings.contains(value)) {
                tagsView.selectTagView(index)
            }
        }
    }

    fun addData() {
        XPopup.Builder(this).asInputConfirm("提示", "新增"
        ) { text: String ->
            if (text == "") {
                return@asInputConfirm
            }
            var indicatedTags: MutableList<String> = ArrayList()
            if (SpHelper.find(localFileKey)) {
                @Suppress("UNCHECKED_CAST")
                indicatedTags = JsonUtil.gson.fromJson(SpHelper.sp.getString(localFileKey, ""), List::class.java) as MutableList<String>
            }
            // If the text is already stored, its tag is selected by its stored index and nothing
            // is added. This relies on the stored order matching the view order.
            for ((index, s) in indicatedTags.withIndex()) {
                if (s == text) {
                    tagsView.selectTagView(index)
                    return@asInputConfirm
                }
            }
            // New text goes to the front of both the stored list and the view, then it is
            // selected.
            indicatedTags.add(0, text)
            SpHelper.put(localFileKey, indicatedTags)
            tagsView.addTag(text, 0)
            tagsView.selectTagView(0)
        }.show()
    }

    fun del(position: Int) {
        XPopup.Builder(this).asConfirm("提示", "是否删除当前所选中的数据"
        ) {
            var indicatedTags: MutableList<String> = ArrayList()
            if (SpHelper.find(localFileKey)) {
                @Suppress("UNCHECKED_CAST")
                indicatedTags = JsonUtil.gson.fromJson(SpHelper.sp.getString(localFileKey, ""), List::class.java) as MutableList<String>
            }
            // The stored list is re-read, and the first entry equal to the tag's text is removed.
            // The tag is then removed from the view and the list is saved.
            indicatedTags.remove(tagsView.getTagText(position))
            tagsView.removeTag(position)
            SpHelper.put(localFileKey, indicatedTags)
        }.show()
    }

    fun done(ds: List<String>) {
        val data = Intent()
        // For example, ["a","b"] becomes "a,b", the same format that HAS_DATAS uses on input.
        val selectedText = ds.joinToString(",")
        data.putExtra(RESULT_RZ, selectedText)
        setResult(chooseTagsResultCode, data)
        finish()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_done, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            // Returns the currently selected tag texts.
            R.id.menu_done -> done(tagsView.selectedTagViewText)
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        val TAG = "ChooseTagsActivity"
    }
}
