/*
 * Shows a pickable list of strings saved under a caller-given preferences key and returns the
 * chosen values to the caller. onCreate reads the intent extras (title, multiple mode, storage
 * key, result code, notice text and preselected values), wires the list and the add button, then
 * loadData merges the preselected values into the stored list and builds datas. The adapter and
 * every handler share datas, so each change to it is followed by adapter.notifyDataSetChanged.
 * Choices leave through done: single mode finishes on the first pick, while multiple mode waits
 * for the done menu item.
 */
package com.alrilin.fishing_map_kotlin.ui.base

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.alrilin.fishing_map_kotlin.R
import com.alrilin.fishing_map_kotlin.utils.SpHelper
import com.alrilin.fishing_map_kotlin.utils.Utils
import com.alrilin.fishing_map_kotlin.utils.json.JsonUtil
import com.alrilin.fishing_map_kotlin.view.ChooseViewAdapter
import com.alrilin.fishing_map_kotlin.view.ChooseViewItem
import com.lxj.xpopup.XPopup

class ChooseActivity : AppCompatActivity() {

    /**
     * Rows shown by the adapter, each a title with a selected flag; right after loading they
     * follow the stored list's order.
     */
    var datas: MutableList<ChooseViewItem> = ArrayList()
    lateinit var adapter: ChooseViewAdapter
    lateinit var listView: ListView
    /**
     * Preferences key under which the list is stored as JSON; an empty key makes onCreate call
     * finish.
     */
    lateinit var localFileKey: String
    var isMultiple = false
    /**
     * Passed to setResult as the resultCode, not used as a request code.
     */
    var chooseResultCode = 0

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_choose)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        var title = intent.getStringExtra(ChooseUtils.TITLE)
        if (title != null) {
            setTitle(title)
        }
        isMultiple = intent.getBooleanExtra(ChooseUtils.IS_MULTIPLE, false)
        localFileKey = intent.getStringExtra(ChooseUtils.LOCAL_FILE_KEY) ?: ""
        if (localFileKey == "") {
            finish()
        }
        chooseResultCode = intent.getIntExtra(ChooseUtils.RESULT_CODE_KEY, 0)
        findViewById<ImageButton>(R.id.activity_choose_add_button).setOnClickListener{addData()}
        var noticesText = intent.getStringExtra(ChooseUtils.NOTICES_TEXT_KEY)
        // Falls back to a default notice when none is given, and always appends the hint about
        // adding and long-press deleting.
        noticesText = (noticesText ?: "请选择下列数据") + "\r\n如果列表显示为空，请点击下方(+)号添加,长按删除"
        findViewById<TextView>(R.id.activity_choose_notice).text = noticesText

        listView = findViewById(R.id.activity_choose_list_view)
        // In multiple mode a tap on a selected row deselects it.
        listView.setOnItemClickListener { _, _, position, _ ->
            if (isMultiple && datas[position].isSelected) {
                datas[position].isSelected = false
                adapter.notifyDataSetChanged()
            } else itemSelect(position)
        }
        // Returning true consumes the long press, so no item click follows it.
        listView.setOnItemLongClickListener { parent, view, position, id -> del(position)
            true }
        adapter = ChooseViewAdapter(this, datas)
        adapter.isMultiple = isMultiple
        listView.adapter = adapter
        loadData()
    }

    // Reads the list stored under localFileKey, empty when nothing is saved yet
    private fun readLocalList(): MutableList<String> {
        var list: MutableList<String> = ArrayList()
        if (SpHelper.find(localFileKey)) {
            // Gson parses the JSON into a plain List, which is then cast to MutableList<String>.
            list = JsonUtil.gson.fromJson(SpHelper.sp.getString(localFileKey, ""), List::class.java) as MutableList<String>
        }
        return list
    }

    /**
     * Stored values missing from the comma-separated HAS_DATAS extra are each inserted at the
     * front, so they end up in reverse order, and the list is saved once if anything was added.
     * For example, stored [a] with HAS_DATAS "b,c" becomes [c,b,a], giving rows c and b selected
     * and a unselected.
     */
    fun loadData() {
        var hasLocals = readLocalList()
        val hasDatas = intent.getStringExtra(ChooseUtils.HAS_DATAS) ?: ""
        // Splitting an empty string yields [""], so the hasDatas != "" check is what keeps an
        // empty value out of the stored list.
        val allSelected = hasDatas.split(",")
        if (hasDatas != "" && allSelected.isNotEmpty()) {
            var isEdit = false
            for (hasData in allSelected) {
                var contain = false
                for (local in hasLocals) {
                    if (local == hasData) {
                        contain = true
                    }
                }
                if (!contain) {
                    if (!isEdit) {
                        isEdit = true
                    }
                    hasLocals.add(0, hasData)
                }
            }
            if (isEdit)  {
                SpHelper.put(localFileKey, hasLocals)
            }
        }
        // Every stored value becomes a row, selected only if it appears in HAS_DATAS.
        for (local in hasLocals) {
            if (allSelected.contains(local)) {
                datas.add(ChooseViewItem(local, true))
            } else {
                datas.add(ChooseViewItem(local, false))
            }
        }
    }

    /**
     * Empty input is ignored. A value already stored is selected through its index in the stored
     * list instead of being added twice. A new value is saved at the front, then either returned
     * at once in single mode or added as a selected top row in multiple mode.
     */
    fun addData() {
        XPopup.Builder(this).asInputConfirm(
            "提示", "新增",
        ) {
            if (it == "") {
                return@asInputConfirm
            }
            val data = readLocalList()
            for ((index, datum) in data.withIndex()) {
                if (datum == it) {
                    itemSelect(index)
                    return@asInputConfirm
                }
            }
            data.add(0, it)
            SpHelper.put(localFileKey, data)
            if (!isMultiple){
                done(mutableListOf(it))
            } else {
                datas.add(0, ChooseViewItem(it, true))
                itemSelect(0)
            }
        }.show()
    }

    /**
     * In single mode this returns the row's title at once, using an empty string when it is null.
     * In multiple mode it marks the row selected and refreshes the list.
     */
    fun itemSelect(position: Int) {
        if (!isMultiple) {
            done(mutableListOf(datas[position].title ?: ""))
        } else {
            datas[position].isSelected = true
            if (!isMultiple) {
                for ((index, datum) in datas.withIndex()) {
                    if (index != position){
                        datum.isSelected = false
                    }
                }
            }
            adapter.notifyDataSetChanged()
        }
    }

    fun done(ds: List<String>) {
        val intent = Intent()
        // All values travel as one comma-joined string, so an empty list gives an empty string.
        intent.putExtra(ChooseUtils.RESULT_RZ, ds.joinToString(","))
        setResult(chooseResultCode, intent)
        finish()
    }

    fun del(position: Int) {
        // Once confirmed, this removes the first matching title from the stored list and the row
        // from datas, then saves and refreshes.
        XPopup.Builder(this).asConfirm("提示", "是否删除当前所选中的行") {
            val data = readLocalList() as MutableList<String?>
            data.remove(datas[position].title)
            datas.removeAt(position)
            SpHelper.put(localFileKey, data)
            adapter.notifyDataSetChanged()
        }.show()
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_done, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Home closes the screen without setting a result.
            android.R.id.home -> { finish()
                return true }
            R.id.menu_done -> {
                // Collects the selected rows that have non-empty titles, in list order.
                val ds: MutableList<String> = ArrayList()
                for (data in datas) {
                    if (!data.isSelected) {
                        continue
                    }
                    if (Utils.isEmpty(data.title)) {
                        continue
                    }
                    ds.add(data.title!!)
                }
                done(ds)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        private const val TAG = "ChooseActivity"
    }
}
