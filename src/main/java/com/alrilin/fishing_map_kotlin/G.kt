package com.alrilin.fishing_map_kotlin

import com.alrilin.fishing_map_kotlin.dom.RecodeTrackList
import com.alrilin.fishing_map_kotlin.dom.RecodeTrackListShare

/**
 * Holds shared constants and app-wide mutable state; the vars can be reassigned from anywhere.
 */
object  G {
    //gmap server
    const val G_GMAP_EXISTS = "g_map_exists"
    // The server's address is a setting (system property "fishing.server") so that a run or test
    // can point the app at another machine; the paths below are built on it.
    val G_SERVER: String = System.getProperty("fishing.server", "https://www.app-host.example")
    val G_GMAP_SERVER = "${G_SERVER}/gmap/"
    const val G_GMAP_EXISTS_MSG="g_map_exists_msg"
    val G_TDT_SERVER = "${G_SERVER}/mapServer/"

    //SP key
    const val G_IS_RECODE_TRACK_KEY = "g_map_recode_track_key"
    /**
     * The keys below are stored preference names. Changing one of these strings orphans values
     * already saved under the old name.
     */
    const val G_RECODE_TRACK_SHOW_HI_KEY = "g_map_recode_show_hi_key"
    const val G_RECODE_TRACK_LIST_HI_KEY = "g_map_recode_list_hi_key"
    const val G_RECODE_TRACK_LIST_HI_SHARE_KEY = "g_map_recode_list_hi_share_key"
    const val G_RECODE_TRACK_LIST_KEY_CURRENT = "g_map_recode_list_key_current"


    /**
     * These keys pair with G_MAX_RECODE_COUNT and G_MAX_RECODE_COUNT_VIP below, which both start
     * at 10.
     */
    const val G_MAX_RECODE_COUNT_KEY = "g_max_recode_count_key"
    const val G_MAX_RECODE_COUNT_VIP_KEY = "g_max_recode_count_vip_key"

    const val G_RECODE_TRACK_TIME_KEY = "g_recode_time_key"
    const val G_RECODE_TRACK_DISTANCE_KEY = "g_recode_distance_key"

    const val G_AUTH_VIP_FORBID_MSG="g_gmap_auth_vip_forbid_msg"

    const val G_CURRENT_RECODE_TRACK_NAME="g_current_recode_track_name"

    const val G_DEFAULT_MAIN_FISH_TYPE_KEY = "g_select_file_mainFishType"
    const val G_DEFAULT_HANDLE_FISH_TYPE_KEY = "g_select_file_handleFishType"


    const val G_CACHE_MY_POINTS_KEY = "g_cache_my_points_key"

    const val G_USER = "user"
    const val G_USER_PW = "password"
    const val G_USER_NAME = "user_name"

    //REQUEST
    val G_SERVER_ADDRESS = "${G_SERVER}/data/"
    /**
     * This is the request header name that carries the token.
     */
    const val G_X_TOKEN = "X-Token"

    //METHOD
    const val G_ACT_PAGE_LIST = "pageList"
    const val G_FORM_STATUS_DEL = "delete"
    const val G_FORM_STATUS_MODIFY = "update"
    const val G_FORM_STATUS_ADD = "add"

    //FILE
    const val G_EXT_NAME_JPEG=".jpeg"
    //IMG SERVER ADDR
    val G_SERVER_IMG = "${G_SERVER}/img/"


    //IMG THUM
    const val G_IMG_THUM_KEY="_thum"
    const val G_IMG_THUM_SIZE_WIDTH=256
    const val G_IMG_THUM_SIZE_HEIGHT=256

    //TEMPERATURE AND WEATHER
    const val G_DEFAULT_TEMP = "g_defualt_temperature"
    /**
     * Keep these strings exactly as spelled, since they are stored key names rather than display
     * text.
     */
    const val G_DEFAULT_TEMP_DATE = "g_defualt_temperature_date"
    const val G_DEFAULT_WEATHER = "g_defualt_weather"
    const val G_DEFAULT_WIND_POWER = "g_defualt_wind_power"
    const val G_DEFAULT_WIND_DIRCTION = "g_defualt_wind_direction"


    //APP KEY
    const val G_APP_KEY="AppIDKey"
    const val G_APP_RANDOM_KEY="AppIDKeyRandom"


    //OPENFIRE
    // XMPP host (also its domain) and port: settings "fishing.openfire.server" / "fishing.openfire.port".
    val G_OPENFIRE_SERVER: String = System.getProperty("fishing.openfire.server", "chat-host.example")
    /**
     * This is the port used with G_OPENFIRE_SERVER.
     */
    val G_OPENFIRE_PORT: Int = System.getProperty("fishing.openfire.port", "5551").toInt()
    const val G_OPENFIRE_DEBUG=false


    //RECODE TRACK PUBLIC VALUE
    var G_IS_RECODE_TRACK = false
    var G_RECODE_TRACK_SHOW_HI = true
    /**
     * Both lists start empty; the track code adds to and removes from them in place.
     */
    var G_RECODE_TRACK_LIST_HI: MutableList<RecodeTrackList> = ArrayList()
    var G_RECODE_TRACK_LIST_HI_SHARE: MutableList<RecodeTrackListShare> = ArrayList()
    var G_RECODE_TRACK_TIME = 60
    var G_RECODE_TRACK_DISTANCE = 5

    var G_MAX_RECODE_COUNT:Int = 10
    var G_MAX_RECODE_COUNT_VIP:Int = 10

    //APP PATH
    var G_SYS_PATH = ""
    /**
     * The templates copy G_SYS_PATH once, when G is first initialized. Assigning G_SYS_PATH later
     * leaves these paths and G_CACHE_PATH unchanged, so each one must be reassigned too.
     */
    var G_PATH_IMAGE = "${G_SYS_PATH}/Documents/images/"
    var G_PATH_MAP_CACHE = "${G_SYS_PATH}/Documents/mapCache/"
    var G_PATH_MAP_CACHE_GMAP = "${G_SYS_PATH}/Documents/mapCacheGMap/"
    var G_PATH_HEAD_CACHE = "${G_SYS_PATH}/Documents/headCache/"

    var G_CACHE_PATH = "${G_SYS_PATH}/gData/"
}
