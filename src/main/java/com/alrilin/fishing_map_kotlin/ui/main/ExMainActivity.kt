/*
 * Two static helpers share a MainActivity reference, call the server through SR, and keep their
 * results in SpHelper preferences and G globals. One records whether the map access check passed,
 * storing a forbid or other message when the server sends one. The other applies saved record
 * limits at once, then overwrites them when the server reply parses.
 */
package com.alrilin.fishing_map_kotlin.ui.main

import com.alrilin.fishing_map_kotlin.G
import com.alrilin.fishing_map_kotlin.MainActivity
import com.alrilin.fishing_map_kotlin.network.ApiClient
import com.alrilin.fishing_map_kotlin.network.SR
import com.alrilin.fishing_map_kotlin.utils.Msg
import com.alrilin.fishing_map_kotlin.utils.ResultCode
import com.alrilin.fishing_map_kotlin.utils.SpHelper
import com.alrilin.fishing_map_kotlin.utils.Utils
import com.obriro.x.util.ResultVO

class ExMainActivity {
    companion object {
        /**
         * Must be assigned before either method runs; reading an unset lateinit property throws.
         */
        lateinit var mainActivity: MainActivity

        /**
         * 查询是否有权限访问google map
         */
        fun checkGmapExists() {
            SR().setActivity(mainActivity)
                    .getApi(ApiClient.instance.service.authVIPIsExists()) { vo: ResultVO ->
                        if (vo.isSuccess) {
                            SpHelper.remove("g_gmap_auth_vip_forbid_msg")
                            SpHelper.put("g_map_exists", true)
                        } else if (!Utils.isEmpty(vo.msg)) {
                            val msg = vo.msg ?: ""
                            // Replies whose message is empty or one of these three strings leave
                            // every stored key as it was.
                            if (msg != "" && msg != "服务器返回异常" && msg != "服务器未返回" && msg != "网络不稳定？") {//有方案知道返回结果
                                SpHelper.remove("g_map_exists")
                                // A FORBID code stores and shows its message; any other code
                                // clears the forbid message and saves the text under
                                // g_map_exists_msg.
                                if (ResultCode.FORBID == vo.code) {
                                    SpHelper.put("g_gmap_auth_vip_forbid_msg", msg)
                                    Msg.show(mainActivity, msg)
                                } else {
                                    SpHelper.remove("g_gmap_auth_vip_forbid_msg")
                                    SpHelper.put("g_map_exists_msg", msg)
                                }
                            }
                        }
                    }
        }

        /**
         * 最大保存记录数
         */
        fun getMaxRecodeCount() {
            var localMax = 0;
            // A missing key or a saved 0 keeps the value already in G.
            if (SpHelper.find("g_max_recode_count_key"))
                localMax = SpHelper.sp.getInt("g_max_recode_count_key", 0)
            if (localMax != 0)
                G.G_MAX_RECODE_COUNT = localMax;

            // Reset so a missing VIP key cannot reuse the normal limit read above.
            localMax = 0;
            if (SpHelper.find("g_max_recode_count_vip_key"))
                localMax = SpHelper.sp.getInt("g_max_recode_count_vip_key", 0);
            if (localMax != 0)
                G.G_MAX_RECODE_COUNT_VIP = localMax;

            SR().setActivity(mainActivity)
                    .getApi(ApiClient.instance.service.maxRecodeCount()) { vo: ResultVO ->
                        if (vo.isSuccess) {
                            val msg = vo.msg ?: ""
                            // The message must hold two comma-separated integers; any other count
                            // of parts is ignored.
                            val list = msg.split(",")
                            if (list.size == 2) {
                                // A zero becomes 10, so "0,30" gives a normal limit of 10 and a
                                // VIP limit of 30.
                                G.G_MAX_RECODE_COUNT = if (0 == list.get(0).toInt()) 10 else list.get(0).toInt()
                                G.G_MAX_RECODE_COUNT_VIP = if (0 == list.get(1).toInt()) 10 else list.get(1).toInt()
                                // Saved values are applied at the top of this method on the next
                                // call, before the reply arrives.
                                SpHelper.put("g_max_recode_count_key", G.G_MAX_RECODE_COUNT)
                                SpHelper.put("g_max_recode_count_vip_key", G.G_MAX_RECODE_COUNT_VIP)
                            }
                        }
                    }
        }
    }
}
