/*
 * Hosts the app's three bottom-navigation tabs (home, center, me) and the action bar above them.
 * onCreate stores this instance in several static holders and builds the navigation graph in code
 * on a FixFragmentNavigator. It then wires the bottom bar to the NavController and starts the
 * weather and smack setup. The selected tab sets both the centered title and which options-menu
 * items are visible, so setMenuChanged relies on the menu captured in onCreateOptionsMenu. Menu
 * items open capture activities, reload home data through homeFragment, or pick an album photo
 * whose location becomes a temporary marker on the home map.
 */
package com.alrilin.fishing_map_kotlin

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.core.view.iterator
import androidx.navigation.NavGraph
import androidx.navigation.NavGraphNavigator
import androidx.navigation.NavigatorProvider
import androidx.navigation.Navigation
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.NavigationUI
import com.blankj.utilcode.util.ToastUtils
import com.alrilin.fishing_map_kotlin.dom.PointType
import com.alrilin.fishing_map_kotlin.map.MapUtils
import com.alrilin.fishing_map_kotlin.ui.center.CenterFragment
import com.alrilin.fishing_map_kotlin.ui.center.FishingPointInfoActivity
import com.alrilin.fishing_map_kotlin.ui.center.MapMarkerActivity
import com.alrilin.fishing_map_kotlin.ui.home.ExMapPoints.reloadPoint
import com.alrilin.fishing_map_kotlin.ui.home.ExShareToMeList.loadShareData
import com.alrilin.fishing_map_kotlin.ui.home.HomeFragment
import com.alrilin.fishing_map_kotlin.ui.main.ExMainActivity
import com.alrilin.fishing_map_kotlin.ui.main.ExMainActivityWeather
import com.alrilin.fishing_map_kotlin.ui.main.ExSmack.initSmack
import com.alrilin.fishing_map_kotlin.ui.main.FixFragmentNavigator
import com.alrilin.fishing_map_kotlin.ui.me.MeFragment
import com.alrilin.fishing_map_kotlin.ui.me.MeSettingActivity
import com.alrilin.fishing_map_kotlin.utils.ExActivityStorePermission
import com.alrilin.fishing_map_kotlin.utils.GMap
import com.alrilin.fishing_map_kotlin.utils.GlideEngine
import com.alrilin.fishing_map_kotlin.utils.LocalMediaUtils.Companion.getPointImage
import com.alrilin.fishing_map_kotlin.utils.Msg
import com.alrilin.fishing_map_kotlin.utils.Utils
import com.alrilin.fishing_map_kotlin.utils.json.JsonUtil
import com.obriro.x.util.ResultVO
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.listener.OnResultCallbackListener
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import java.util.Date
import java.util.UUID

class MainActivity : RxAppCompatActivity() {

    companion object {

        private val TAG = "AppCompatActivity"
    }

    /**
     * These views live in the custom action bar layout and are lateinit. They are only usable
     * after setTitleCenter has run inside onCreate.
     */
    lateinit var titleText: TextView
    lateinit var weatherLabel: TextView
    lateinit var weatherWait: ProgressBar

    lateinit var navView: BottomNavigationView

    var pressure: String? = ""
    var temperature: String? = ""
    var weather: String? = ""
    var windPower: String? = ""
    var windDirection: String? = ""

    /**
     * Assigned in onCreateOptionsMenu. setMenuChanged iterates it, so it must be set before any
     * call to that method.
     */
    lateinit var menu: Menu

    var updateWeatherDate: Date? = null

    /**
     * Time in milliseconds of the last back press that showed the exit toast. Starting at 0 makes
     * the first press always count as more than 2000 ms ago.
     */
    var mExitTime: Long = 0

    /**
     * Null until assigned from outside this file; every use here goes through a safe call or an
     * explicit null check.
     */
    var homeFragment: HomeFragment? = null

    lateinit var mainActivity: MainActivity

    lateinit var exMainActivityWeather: ExMainActivityWeather


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        navView = findViewById(R.id.nav_view)
        // Fill the static holders ahead of the Ex* helper calls below, so this instance is already
        // registered when they run.
        mainActivity = this
        GApplication.mainActivity = this
        ExMainActivity.mainActivity = this
        ExMainActivityWeather.mainActivity = this
        exMainActivityWeather = ExMainActivityWeather()

        // 检测gMapFile是否存在
        ExMainActivity.checkGmapExists()
        // 获得筛选条数
        ExMainActivity.getMaxRecodeCount()

        // These three ids are treated as top-level destinations, so the action bar shows no Up
        // arrow on any of the tabs.
        val appBarConfiguration = AppBarConfiguration.Builder(
            R.id.navigation_home, R.id.navigation_center, R.id.navigation_me
        ).build()

        // 底部导航栏
        val navController = Navigation.findNavController(this, R.id.nav_host_fragment)
        // The host fragment is assumed present. Its child fragment manager and container id let
        // the custom navigator place fragments inside the host.
        val navHostFragment = supportFragmentManager.findFragmentById(R.id.nav_host_fragment)
        val navigator = FixFragmentNavigator(
            this,
            navHostFragment!!.childFragmentManager,
            navHostFragment.id
        )
        // The navigator is registered before the graph is built, so the destinations it creates
        // can be resolved by this controller.
        navController.navigatorProvider.addNavigator(navigator)
        NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration)
        NavigationUI.setupWithNavController(navView, navController)
        // Assigning the graph makes the controller show its start destination, the home tab.
        val navGraph = initNavGraph(navController.navigatorProvider, navigator)
        navController.graph = navGraph

        // Must run before the listener below, which writes to titleText.
        setTitleCenter()
        // A bottom bar holds a single item-selected listener, so this replaces the one installed
        // by setupWithNavController. Navigation, the title update and the menu update therefore
        // all happen here.
        navView.setOnItemSelectedListener {
            // Works because the menu item ids are the same ids given to the destinations in
            // initNavGraph.
            navController.navigate(it.itemId)
            // 底部导航栏点击切换时，修改中间标题文字
            titleText.text = it.title
            setMenuChanged(it.itemId)
            // Returning true marks the tapped item as selected.
            true
        }

        // 获得天气参数
        exMainActivityWeather.initWeather()

        // smack对象初始化
        initSmack()
    }

    /**
     *  设置中间的标题
     */
    private fun setTitleCenter() {
        // The action bar is assumed to exist. Passing only DISPLAY_SHOW_CUSTOM replaces every
        // other display flag, so the default title and home icon are hidden and only the custom
        // view remains.
        val bar = supportActionBar!!
        bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        bar.setCustomView(R.layout.layout_main_title)
        // findViewById on the activity also reaches views inside the action bar's custom view,
        // because that view is part of the window.
        titleText = findViewById(R.id.laytou_main_title_text)
        weatherLabel = findViewById(R.id.laytou_main_left_text)
        weatherLabel.textSize = 11f
        weatherWait = findViewById(R.id.laytou_main_left_text_wait)

        // Tapping the weather text starts a fresh location lookup for the weather.
        weatherLabel.setOnClickListener {
            exMainActivityWeather.getLocationForWeather()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        this.menu = menu
        menuInflater.inflate(R.menu.main_main_menu, menu)
        // Follows the selected tab: the home start destination at first, the restored tab when the
        // activity is recreated.
        setMenuChanged(navView.selectedItemId)
        return true
    }

    @SuppressLint("RestrictedApi")
    private fun initNavGraph(navigatorProvider: NavigatorProvider,
                             fragmentNavigator: FixFragmentNavigator): NavGraph {
        // Builds the graph in code with three fragment destinations whose ids match the
        // bottom-menu item ids. Each destination is created by the passed navigator, so its
        // fragments are shown through FixFragmentNavigator; the class names are given as canonical
        // names.
        val navGraph = NavGraph(NavGraphNavigator(navigatorProvider))
        val home = fragmentNavigator.createDestination()
        home.id = R.id.navigation_home
        home.setClassName(HomeFragment::class.java.canonicalName)
        navGraph.addDestination(home)
        val center = fragmentNavigator.createDestination()
        center.id = R.id.navigation_center
        center.setClassName(CenterFragment::class.java.canonicalName)
        navGraph.addDestination(center)
        val me = fragmentNavigator.createDestination()
        me.id = R.id.navigation_me
        me.setClassName(MeFragment::class.java.canonicalName)
        navGraph.addDestination(me)
        // Set the start destination
        navGraph.setStartDestination(home.id)
        return navGraph
    }

    /**
     *  底部导航栏点击，menu的修改
     */
    private fun setMenuChanged(itemID: Int) {
        // Visibility table: home shows all five action items and hides settings, center shows only
        // the three add items, and me shows only settings. Items not listed keep their current
        // state, and an unknown id changes nothing.
        when (itemID) {
            R.id.navigation_home -> {
                for (item in menu) {
                    when (item.itemId) {
                        R.id.main_menu_add_fish_point_info_camera -> item.isVisible = true
                        R.id.main_menu_add_map_marker_camera -> item.isVisible = true
                        R.id.main_menu_add_map_marker_pic -> item.isVisible = true
                        R.id.main_menu_reload -> item.isVisible = true
                        R.id.main_menu_show_pic_location -> item.isVisible = true
                        R.id.main_menu_me_setting -> item.isVisible = false
                    }
                }
            }
            R.id.navigation_center -> {
                for (item in menu) {
                    when (item.itemId) {
                        R.id.main_menu_add_fish_point_info_camera -> item.isVisible = true
                        R.id.main_menu_add_map_marker_camera -> item.isVisible = true
                        R.id.main_menu_add_map_marker_pic -> item.isVisible = true
                        R.id.main_menu_reload -> item.isVisible = false
                        R.id.main_menu_show_pic_location -> item.isVisible = false
                        R.id.main_menu_me_setting -> item.isVisible = false
                    }
                }
            }
            R.id.navigation_me -> {
                for (item in menu) {
                    when (item.itemId) {
                        R.id.main_menu_add_fish_point_info_camera -> item.isVisible = false
                        R.id.main_menu_add_map_marker_camera -> item.isVisible = false
                        R.id.main_menu_add_map_marker_pic -> item.isVisible = false
                        R.id.main_menu_reload -> item.isVisible = false
                        R.id.main_menu_show_pic_location -> item.isVisible = false
                        R.id.main_menu_me_setting -> item.isVisible = true
                    }
                }
            }
        }
    }

    /**
     * Returns true for every item, including ids not matched below.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.main_menu_add_fish_point_info_camera -> {
                val intent = Intent(this, FishingPointInfoActivity::class.java)
                intent.putExtra("openCamara", true)
                // The camera-point entry passes onlyCamera in addition to openCamara; the
                // marker-camera entry passes only openCamara.
                intent.putExtra("onlyCamera", true)
                startActivity(intent)
            }
            R.id.main_menu_add_map_marker_camera -> {
                val intent = Intent(this, MapMarkerActivity::class.java)
                intent.putExtra("openCamara", true)
                startActivity(intent)
            }
            R.id.main_menu_add_map_marker_pic -> {
                val intent = Intent(this, MapMarkerActivity::class.java)
                intent.putExtra("openAlbum", true)
                startActivity(intent)
            }
            R.id.main_menu_reload -> {
                // Does nothing while homeFragment is null. Otherwise the fragment refreshes its
                // points, its share count and its shared data, in that order.
                homeFragment?.reloadPoint()
                homeFragment?.showShareCount()
                homeFragment?.loadShareData()
            }
            R.id.main_menu_me_setting -> {
                val intent = Intent(this, MeSettingActivity::class.java)
                startActivity(intent)
            }
            R.id.main_menu_show_pic_location -> {
                getImageFromAlbum()
            }
        }
        return true
    }

    /**
     *  从相册选取照片
     */
    private fun getImageFromAlbum() {
        // The gallery opens only when the storage permission result succeeds; on failure a message
        // is shown instead.
        ExActivityStorePermission(this)
            .getStore { vo: ResultVO ->
                if (vo.isSuccess) {
                    Log.i(TAG, "获得权限")
                    // Opens a gallery of images only, with compression, and allows one selection.
                    // isSingleDirectReturn returns as soon as that one image is chosen.
                    PictureSelector.create(this)
                        .openGallery(PictureMimeType.ofImage())
                        .imageEngine(GlideEngine.createGlideEngine())
                        .isCompress(true)
                        .isSingleDirectReturn(true)
                        .maxSelectNum(1)
                        .forResult(object : OnResultCallbackListener<LocalMedia?> {
                            override fun onResult(result: List<LocalMedia?>) {
                                // An empty result is ignored, and only the first item is used.
                                if (result.isNotEmpty()) {
                                    doneGetImage(result[0])
                                }
                            }
                            override fun onCancel() {}
                        })
                } else {
                    Msg.show(this, "未获得相册权限")
                }
            }
    }

    /**
     * Reads location data from the chosen image. A marker is added only when the image data,
     * homeFragment, and both longitude and latitude are present; otherwise nothing happens.
     */
    fun doneGetImage(result: LocalMedia?) {
        if (result == null)
            return
        val pointImage = result.getPointImage(this, false)
        if (pointImage != null && homeFragment != null) {
            val lon = pointImage.longitude
            val lat = pointImage.latitude
            if (!Utils.isEmpty(lon) && !Utils.isEmpty(lat))
            {
                // The marker attributes hold the whole image object as JSON, the temporary-image
                // type, a fixed name and isLoaded "1". Because the id is a fresh UUID, each pick
                // adds a new marker instead of replacing an earlier one.
                val attributes: MutableMap<String, Any> = GMap<String, Any>()
                attributes["marketAttributeKey"] = JsonUtil.gson.toJson(pointImage)
                attributes["type"] = PointType.IMAGE_TEMP.type
                attributes["id"] = UUID.randomUUID().toString()
                attributes["name"] = "临时图片"
                // The not-null assertions rely on the isEmpty checks above.
                attributes["longitude"] = lon!!
                attributes["latitude"] = lat!!
                // bDate is added only when present. For example, an image with coordinates but no
                // bDate yields a marker without a bDate key.
                if (pointImage.bDate != null) {
                    attributes["bDate"] = pointImage.bDate!!
                }
                attributes["isLoaded"] = "1"
                val point = MapUtils.getPoint(lon, lat)
                MapUtils.addMapMarker(homeFragment!!.graphicsOverlay, point, attributes)
                // After placing the marker, the home map is centered on the image's point.
                homeFragment!!.mapView.setViewpointCenterAsync(point)
            }
        }
    }

    override fun onBackPressed() {
        // Two presses within 2000 ms exit the app. For example, with mExitTime at 0, a press at
        // 10000 shows the toast and stores 10000; a press at 11500 differs by 1500 and finishes; a
        // press at 13000 instead would show the toast again.
        if (System.currentTimeMillis() - mExitTime > 2000) {
            ToastUtils.showShort("再按一次退出APP")
            mExitTime = System.currentTimeMillis()
        } else {
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Altitude updates are stopped when the activity is destroyed.
        exMainActivityWeather.stopRelativeAltitudeUpdates()
        Log.i(TAG, "mainActivity销毁")
    }

}
