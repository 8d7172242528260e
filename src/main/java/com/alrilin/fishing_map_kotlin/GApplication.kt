/*
 * Prepares process-wide state before any activity runs. onCreate restores the saved User into the
 * companion, derives every storage directory from filesDir into G, makes sure a device key is
 * stored, creates the directories, configures the map runtime and swipe-back, then seeds default
 * fish-type and fishing-method lists. The companion fields serve as shared globals, and instance
 * is only usable once onCreate has assigned it.
 */
package com.alrilin.fishing_map_kotlin

import android.app.Application
import android.os.Build
import android.util.Log
import com.esri.arcgisruntime.ArcGISRuntimeEnvironment
import com.alrilin.fishing_map_kotlin.components.SmartSwipeBackFish
import com.alrilin.fishing_map_kotlin.dom.User
import com.alrilin.fishing_map_kotlin.network.ApiClient
import com.alrilin.fishing_map_kotlin.utils.SpHelper
import com.alrilin.fishing_map_kotlin.utils.Utils
import com.alrilin.fishing_map_kotlin.utils.json.JsonUtil
import java.io.File
import java.util.UUID

class GApplication : Application() {
    companion object {
        /**
         * lateinit, so reading it before onCreate assigns it throws
         * UninitializedPropertyAccessException.
         */
        lateinit var instance: GApplication
        private val TAG = GApplication::class.java.name
        var mainActivity: MainActivity? = null
        var user: User? = null
    }


    override fun onCreate() {
        super.onCreate()
        ApiClient.instance.init()
        instance = this

        // The user is saved as a JSON string; when the key is missing or blank nothing is parsed
        // and user stays null, as on a first launch.
        val spUser = if (SpHelper.find("user")) SpHelper.sp.getString("user", "") else ""
        if (!Utils.isEmpty(spUser)) {
            GApplication.user = JsonUtil.gson.fromJson(spUser, User::class.java)
        }
        // 设置文件路径
        G.G_SYS_PATH = filesDir.absolutePath
        // Every directory sits under the app-private files directory. They must all be assigned
        // before createPath(), which creates them.
        G.G_PATH_IMAGE = G.G_SYS_PATH + "/Documents/images/"
        G.G_PATH_MAP_CACHE = G.G_SYS_PATH + "/Documents/mapCache/"
        G.G_PATH_MAP_CACHE_GMAP = G.G_SYS_PATH + "/Documents/mapCacheGMap/"
        G.G_PATH_HEAD_CACHE = G.G_SYS_PATH + "/Documents/headCache/"
        G.G_CACHE_PATH = G.G_SYS_PATH + "/Documents/gData/"

        // Called with null, so it only stores a new random UUID under AppIDKeyRandom when none is
        // stored yet; the return value is ignored here.
        setAppKey(null)
        // Must follow the assignments above, since every File it checks is built from those G
        // paths.
        createPath()
        ArcGISRuntimeEnvironment.setLicense("YOUR_ARCGIS_RUNTIME_LICENSE_KEY")
        SmartSwipeBackFish.activitySlidingBack(this, null)

        initData()
    }

    /**
     * Picks the key by priority: a stored AppIDKey first, then the stored AppIDKeyRandom, and only
     * when both are empty does it generate and store a new UUID through setAppKey.
     */
    fun getAppKey(): String? {
        var appKey = if (SpHelper.find("AppIDKey")) SpHelper.sp.getString("AppIDKey", "") else ""
        if (Utils.isEmpty(appKey)) {
            appKey =
                if (SpHelper.find("AppIDKeyRandom")) SpHelper.sp.getString("AppIDKeyRandom", "") else ""
            if (Utils.isEmpty(appKey)) {
                appKey = setAppKey(null)
            }
        }
        return appKey
    }

    /**
     * A non-empty token is saved as AppIDKey and returned. Otherwise a UUID is generated and saved
     * only when no random key exists yet; if one is stored, appKey keeps the incoming value, so
     * the result is that null or empty value rather than the stored key.
     */
    private fun setAppKey(deviceToken: String?): String? {
        var appKey: String? = deviceToken
        Log.i(TAG, "deviceToken:$deviceToken")
        if (!Utils.isEmpty(deviceToken)) {
            appKey = deviceToken
            SpHelper.put("AppIDKey", appKey!!)
        } else {
            val appKeyRandom: String? =
                if (SpHelper.find("AppIDKeyRandom")) SpHelper.sp.getString("AppIDKeyRandom", "") else ""
            if (Utils.isEmpty(appKeyRandom)) {
                appKey = UUID.randomUUID().toString()
                SpHelper.put("AppIDKeyRandom", appKey)
            }
        }
        return appKey
    }

    fun getDeviceName(): String {
        return Build.BRAND + Build.MODEL
    }

    val deviceVer: String
        get() = Build.VERSION.RELEASE


    /**
     * mkdirs also creates missing parents, so the first call builds the shared Documents folder
     * under filesDir; existing folders are left untouched, and only the map cache folder logs
     * whether creation worked.
     */
    fun createPath() {

        val imagesFolder = File(G.G_PATH_IMAGE)
        if (!imagesFolder.exists()) {
            imagesFolder.mkdirs()
        }
        val mapCacheFolder = File(G.G_PATH_MAP_CACHE)
        // 判断目录是否存在
        if (!mapCacheFolder.exists()) {
            // 创建文件夹及其父文件夹
            if (mapCacheFolder.mkdirs()) {
                Log.i(TAG, "文件夹创建成功")
            } else {
                Log.i(TAG, "文件夹创建失败" + G.G_PATH_MAP_CACHE)
            }
        }

        val gMapCacheFolder = File(G.G_PATH_MAP_CACHE_GMAP)
        // 判断目录是否存在
        if (!gMapCacheFolder.exists()) {
            gMapCacheFolder.mkdirs()
        }
        val headFolder = File(G.G_PATH_HEAD_CACHE)
        // 判断目录是否存在
        if (!headFolder.exists()) {
            headFolder.mkdirs()
        }
        val cacheFolder = File(G.G_CACHE_PATH)
        // 判断目录是否存在
        if (!cacheFolder.exists()) {
            cacheFolder.mkdirs()
        }
    }

    /**
     * Each list is parsed from its JSON preference, and the default list is written only when the
     * key is absent or the parsed list is empty, so a non-empty saved list is kept as it is.
     */
    @Suppress("UNCHECKED_CAST")
    fun initData() {
        var mainFishTypes: MutableList<String> = ArrayList()
        val hasMainFishTypes = SpHelper.find("g_select_file_mainFishType")
        if (hasMainFishTypes)
            mainFishTypes = JsonUtil.gson.fromJson(
                SpHelper.sp.getString("g_select_file_mainFishType", ""),
                List::class.java
            ) as MutableList<String>
        if (mainFishTypes.isEmpty()) {
            SpHelper.put(
                "g_select_file_mainFishType",
                mutableListOf<String>(
                    "鲫鱼", "鲤鱼", "草鱼", "鲢鱼", "鳙鱼", "青鱼", "罗非鱼", "翘嘴", "青梢",
                    "红尾翘嘴", "鳜鱼", "黄辣丁", "大口鲶", "胡子鲶", "鲈鱼", "黑鱼", "狗鱼", "虹鳟", "五道黑",
                    "马口", "白条"
                )
            )
        }

        var handleFishTypes: MutableList<String> = ArrayList()
        val hasHandleFishTypes = SpHelper.find("g_select_file_handleFishType")
        if (hasHandleFishTypes)
            handleFishTypes = JsonUtil.gson.fromJson(
                SpHelper.sp.getString("g_select_file_handleFishType", ""),
                List::class.java
            ) as MutableList<String>
        if (handleFishTypes.isEmpty())
            SpHelper.put(
                "g_select_file_handleFishType",
                mutableListOf<String>("手竿", "路亚", "海竿", "海钓")
            )

    }

}
