/*
 * Edits a catch record tied to a fishing spot, on top of the shared point screen. It shows a spot
 * name and five weather fields, and copies the weather back into the PointInfo when data is read.
 * Upload is blocked until a spot is picked. Picking a spot needs the record's latitude and
 * longitude: it opens ChooseFishingPointActivity, and the launcher writes the returned name and ID
 * into pointInfo. When the camera flag is set, onStart fills the weather fields from the main
 * activity before taking the photo.
 */
package com.alrilin.fishing_map_kotlin.ui.center

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.widget.EditText
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintLayout
import com.alrilin.fishing_map_kotlin.GApplication
import com.alrilin.fishing_map_kotlin.R
import com.alrilin.fishing_map_kotlin.dom.PointInfo
import com.alrilin.fishing_map_kotlin.dom.PointType
import com.alrilin.fishing_map_kotlin.utils.Msg
import com.alrilin.fishing_map_kotlin.utils.Utils
import com.lxj.xpopup.XPopup

class FishingPointInfoActivity : BasePointActivity() {
   companion object {
      private const val TAG = "FishingPointInfoActivity"
      /**
       * The spot picker must return this result code for its reply to be used; any other code,
       * including RESULT_OK, is ignored.
       */
      const val GET_FISH_POINT_RZ_CODE = 13
   }

   lateinit var fish_point: TextView
   lateinit var weather: EditText
   lateinit var temperature: EditText
   lateinit var winddirection: EditText
   lateinit var windpower: EditText
   lateinit var pressure: EditText

   /**
    * This is registered as a property initializer so that it exists before the activity starts, as
    * the result API requires. A reply is used only when it has data and code 13. Its name is shown
    * on screen and, with its ID, saved into pointInfo, which must not be null here.
    */
   val startActivity : ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()){ result: ActivityResult ->
      if(result.data != null && result.resultCode == GET_FISH_POINT_RZ_CODE) {
         val returnName = result.data!!.getStringExtra("returnName")
         val returnID = result.data!!.getStringExtra("returnID")
         fish_point.text = returnName
           pointInfo!!.pointInfoMain.pointName = returnName
         pointInfo!!.pointInfoMain.pointID = returnID
      }
   }
   override fun onCreate(savedInstanceState: Bundle?) {
      super.onCreate(savedInstanceState)
      setContentView(R.layout.activity_fishing_point_info)
      type = PointType.FISHING_POINT_INFO
      initView()
      saveImageWeather = true
      // setData, getData and onStart read these lateinit views, so calling any of them before
      // these lookups throws UninitializedPropertyAccessException.
      fish_point = findViewById(R.id.activity_fishing_point_info_fish_point)!!
      weather = findViewById(R.id.activity_fishing_point_info_weather)!!
      temperature = findViewById(R.id.activity_fishing_point_info_temperature)!!
      winddirection = findViewById(R.id.activity_fishing_point_info_winddirection)!!
      windpower = findViewById(R.id.activity_fishing_point_info_windpower)!!
      pressure = findViewById(R.id.activity_fishing_point_info_pressure)!!
      onlyCamera = true
      findViewById<ConstraintLayout>(R.id.activity_fishing_point_info_fish_point_layout).setOnClickListener {chooseFishPoint()}
      reload()
   }
   override fun setData() {
      super.setData()
       if(pointInfo == null) return
       fish_point.text = pointInfo!!.pointInfoMain.pointName
      // A string template turns a null field into the text null, so a record without weather shows
      // that word.
      weather.text = Editable.Factory.getInstance().newEditable("${pointInfo!!.pointInfoMain.weahter}")
      temperature.text = Editable.Factory.getInstance().newEditable("${pointInfo!!.pointInfoMain.temperature}")
      winddirection.text = Editable.Factory.getInstance().newEditable("${pointInfo!!.pointInfoMain.windDirection}")
      windpower.text = Editable.Factory.getInstance().newEditable("${pointInfo!!.pointInfoMain.windPower}")
      pressure.text = Editable.Factory.getInstance().newEditable("${pointInfo!!.pointInfoMain.pressure}")
   }

   override fun getData(): PointInfo {
      return super.getData().apply {
         pointInfoMain.apply {
            weahter = weather.text.toString()
            // The this@ qualifier is needed because inside pointInfoMain.apply, temperature and
            // pressure refer to the record's own properties, not to these views.
            temperature = this@FishingPointInfoActivity.temperature.text.toString()
            windDirection = winddirection.text.toString()
            windPower = windpower.text.toString()
            pressure = this@FishingPointInfoActivity.pressure.text.toString()
         }
      }
   }

   override fun uploadCheck(pi: PointInfo): Boolean {
      // A missing spot ID shows a confirm popup with its cancel button hidden, and the upload is
      // refused by returning false.
      if(Utils.isEmpty(pi.pointInfoMain.pointID)) {
         val show = XPopup.Builder(this)
             .asConfirm("标题", "请选择所属钓点") { }
         show.isHideCancel = true
         show.show()
         return  false;
      }
      return true
   }

   private fun chooseFishPoint() {
      // If either coordinate is empty there is no location yet, so the user is asked to take a
      // photo first instead of opening the picker.
      if(Utils.isEmpty(pointInfo!!.pointInfoMain.latitude) || Utils.isEmpty(pointInfo!!.pointInfoMain.longitude)) {
         Msg.show(this, "无法获取当前钓获记录所在位置，请尝试拍摄照片后重试")
      } else {
         val intent = Intent(this, ChooseFishingPointActivity::class.java)
         intent.putExtra("latitude", pointInfo!!.pointInfoMain.latitude)
         intent.putExtra("longitude", pointInfo!!.pointInfoMain.longitude)
         startActivity.launch(intent)
      }
   }
   override fun onStart() {
      super.onStart()
      // The flag is cleared first so that a later onStart, such as on coming back to this screen,
      // does not refill the fields or open the camera again.
      if(openCamara) {
         openCamara = false
         weather.text = Editable.Factory.getInstance().newEditable(GApplication.mainActivity!!.weather);
         temperature.text = Editable.Factory.getInstance().newEditable(GApplication.mainActivity!!.temperature);
         winddirection.text = Editable.Factory.getInstance().newEditable(GApplication.mainActivity!!.windDirection);
         windpower.text = Editable.Factory.getInstance().newEditable(GApplication.mainActivity!!.windPower);
         pressure.text = Editable.Factory.getInstance().newEditable(GApplication.mainActivity!!.pressure);
         getImageFromCamera();
      }
   }

}
