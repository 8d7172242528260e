/*
 * Edits the fields of a fishing point: who the water belongs to, depth, point type, main fish
 * species and main fishing method. Views are bound in onCreate and filled from pointInfo by
 * setData; getData copies their text back into the PointInfo built by the base class. Three fields
 * are chosen in ChooseActivity or ChooseTagsActivity through one shared result launcher, and the
 * point type is chosen in an in-place wheel picker. Each request carries a distinct code, and the
 * launcher callback uses that code to decide which view gets the returned text.
 */
package com.alrilin.fishing_map_kotlin.ui.center

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.widget.EditText
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintLayout
import com.alrilin.fishing_map_kotlin.R
import com.alrilin.fishing_map_kotlin.dom.PointInfo
import com.alrilin.fishing_map_kotlin.dom.PointType
import com.alrilin.fishing_map_kotlin.ui.base.ChooseActivity
import com.alrilin.fishing_map_kotlin.ui.base.ChooseTagsActivity
import com.alrilin.fishing_map_kotlin.ui.base.ChooseUtils
import com.github.gzuliyujiang.wheelpicker.OptionPicker

class FishingPointActivity: BasePointActivity() {
    lateinit var ascription : TextView
    lateinit var depth : EditText
    lateinit var pointtype: TextView
    lateinit var mainfishtype: TextView
    lateinit var handlefishtype: TextView
    /**
     * Registered as a property initializer so it exists before the activity starts, which
     * registerForActivityResult requires. A result with null data, or with a code other than the
     * three constants, is ignored. For example, a result coded 11 goes to mainfishtype.
     */
    val startActivity =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.data != null ){
                val data = result.data!!
                val valueRz = data.getStringExtra(ChooseUtils.RESULT_RZ)
                // Dispatch uses result.resultCode, not RESULT_OK, so the chooser must return the
                // code it received under RESULT_CODE_KEY.
                if ( result.resultCode == ascription_code) {
                    ascription.setText(valueRz)
                }  else if( result.resultCode == mainfishtype_code) {
                    mainfishtype.setText(valueRz)
                }  else if( result.resultCode == handlefishtype_code) {
                    handlefishtype.setText(valueRz)
                }
            }
        }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fishing_point)
        // The point type is set before initView so the base setup runs with it already in place.
        type = PointType.FISHING_POINT
        initView()
        ascription = findViewById<TextView>(R.id.activity_fishing_point_ascription)
        val ascription_layout = findViewById<ConstraintLayout>(R.id.activity_fishing_point_ascription_layout)
        ascription_layout.setOnClickListener {
            chooseAscription()
        }
        depth =  findViewById<EditText>(R.id.activity_fishing_point_depth)
        pointtype =  findViewById<TextView>(R.id.activity_fishing_point_pointtype)
        mainfishtype = findViewById<TextView>(R.id.activity_fishing_point_mainfishtype)
        handlefishtype =  findViewById<TextView>(R.id.activity_fishing_point_handlefishtype)
        val pointtype_layout = findViewById<ConstraintLayout>(R.id.activity_fishing_point_pointtype_layout)
        pointtype_layout.setOnClickListener {
            choosePointType()
        }
        val mainfishtype_layout = findViewById<ConstraintLayout>(R.id.activity_fishing_point_mainfishtype_layout)
        mainfishtype_layout.setOnClickListener {
            chooseMainFishType()
        }
        val handlefishtype_layout =  findViewById<ConstraintLayout>(R.id.activity_fishing_point_handlefishtype_layout)
        handlefishtype_layout.setOnClickListener {
            chooseHandleFishType()
        }
        // Runs last, after every lateinit view is assigned; setData reads those views and would
        // throw UninitializedPropertyAccessException if it ran earlier.
        reload()
    }

    override fun setData() {
        super.setData()
        if (pointInfo != null) {
            ascription.text = pointInfo!!.pointInfoMain.ascription
            // The Double is shown through toString, so a stored 3.5 appears as "3.5" and an unset
            // 0.0 appears as "0.0".
            depth.text = Editable.Factory.getInstance().newEditable(pointInfo!!.pointInfoMain.depth.toString())
            pointtype.text = pointInfo!!.pointInfoMain.pointType
            // A null species or method is shown as an empty field rather than the text "null".
            mainfishtype.text = Editable.Factory.getInstance().newEditable(
                pointInfo!!.pointInfoMain.mainFishType ?: "")
            handlefishtype.text = Editable.Factory.getInstance().newEditable(
                pointInfo!!.pointInfoMain.handleFishType ?: "")
        }
    }

    override fun getData(): PointInfo {
        // Starts from the base class's PointInfo and overwrites only this screen's fields, so the
        // base fields stay as the base produced them.
        val ret = super.getData()
        ret.pointInfoMain.ascription = ascription.text.toString()
        // An empty or non-numeric depth is stored as 0.0, which counts as unset.
        ret.pointInfoMain.depth = depth.text.toString().toDoubleOrNull() ?: 0.0
        ret.pointInfoMain.pointType = pointtype.text.toString()
        ret.pointInfoMain.mainFishType = mainfishtype.text.toString()
        ret.pointInfoMain.handleFishType = handlefishtype.text.toString()
        return ret
    }
    fun chooseAscription() {
        val intent = Intent(this, ChooseActivity::class.java)
        intent.putExtra(ChooseUtils.LOCAL_FILE_KEY, g_select_file_ascription)
        intent.putExtra(ChooseUtils.NOTICES_TEXT_KEY, "请选择钓点归属的河流？湖泊？水库等的名称")
        // The current text is passed under HAS_DATAS so the chooser receives the existing value.
        intent.putExtra(ChooseUtils.HAS_DATAS, ascription.text.toString())
        intent.putExtra(ChooseUtils.TITLE, "请选择钓点的归属")
        // This code comes back as the result code that selects ascription in the launcher
        // callback.
        intent.putExtra(ChooseUtils.RESULT_CODE_KEY, ascription_code)
        startActivity.launch(intent)
    }
    fun choosePointType() {
        val list: MutableList<String> = ArrayList()
        list.add("免费")
        list.add("收费")
        list.add("不明")
        val picker = OptionPicker(this)
        picker.setTitle("选择钓点类型")
        picker.setBodyWidth(140)
        picker.setData(list)
        // The three labels are distinct, so at most one index matches. With no match, no default
        // position is set and the picker keeps its own default.
        for ( (index, value) in list.withIndex()) {
            if (value == pointtype.text.toString()) {
                picker.setDefaultPosition(index)
            }
        }
        // The picked item is cast to String, which holds because setData was given only String
        // values.
        picker.setOnOptionPickedListener { _, item ->
            pointtype.text = Editable.Factory.getInstance().newEditable(item as String)
        }
        picker.show()
    }
    fun chooseMainFishType() {
        val intent = Intent(this, ChooseTagsActivity::class.java)
        // The storage key is a string literal, while the ascription key uses a companion constant
        // with the same naming pattern.
        intent.putExtra(ChooseUtils.LOCAL_FILE_KEY, "g_select_file_mainFishType")
        intent.putExtra(ChooseUtils.NOTICES_TEXT_KEY, "请选择钓点主要的鱼种，鲤鱼？鳜鱼？翘嘴？桂鱼")
        intent.putExtra(ChooseUtils.HAS_DATAS, mainfishtype.text.toString())
        intent.putExtra(ChooseUtils.TITLE, "选择主要鱼种")
        intent.putExtra(ChooseUtils.RESULT_CODE_KEY, mainfishtype_code)
        startActivity.launch(intent)
    }
    fun chooseHandleFishType() {
        val intent = Intent(this, ChooseTagsActivity::class.java)
        intent.putExtra(ChooseUtils.LOCAL_FILE_KEY, "g_select_file_handleFishType")
        intent.putExtra(ChooseUtils.NOTICES_TEXT_KEY, "请选择主要钓法")
        intent.putExtra(ChooseUtils.HAS_DATAS, handlefishtype.text.toString())
        intent.putExtra(ChooseUtils.TITLE, "请选择主要钓法")
        intent.putExtra(ChooseUtils.RESULT_CODE_KEY, handlefishtype_code)
        startActivity.launch(intent)
    }
    /**
     * No field on this screen is required; every PointInfo passes this check.
     */
    override fun uploadCheck(pi: PointInfo): Boolean {
        return true
    }
    companion object {
        private const val TAG = "FishingPointActivity"
        /**
         * The three request codes must stay distinct, or the launcher callback would write a
         * result into the wrong view.
         */
        private const val ascription_code = 10
        private const val mainfishtype_code = 11
        private const val handlefishtype_code = 12
        private const val BROADCAST_FISHING_POINT_ADD = "broadcastFishingPointAdd"
        private const val  g_select_file_ascription = "g_select_file_ascription"
    }
}
