/*
 * Logs the user in with the stored phone number and password, either on request from a screen or
 * automatically on behalf of waiting requests (SR). The activity overload turns off autoLogin and
 * keeps the screen and callback. The automatic path adds each waiting SR to the shared srList and
 * lets only the instance in loginInstance send the request. The form is turned into JSON,
 * encrypted and sent. On success the token and user are stored and the queued requests re-sent;
 * unauthorized codes clear the session; other failures go to every queued request.
 */
package com.alrilin.fishing_map_kotlin.network

import android.content.Intent
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.alrilin.fishing_map_kotlin.GApplication
import com.alrilin.fishing_map_kotlin.dom.User
import com.alrilin.fishing_map_kotlin.ui.login.LoginActivity
import com.alrilin.fishing_map_kotlin.utils.AESUtils
import com.alrilin.fishing_map_kotlin.utils.GMap
import com.alrilin.fishing_map_kotlin.utils.ResultCode
import com.alrilin.fishing_map_kotlin.utils.SpHelper
import com.alrilin.fishing_map_kotlin.utils.Utils
import com.alrilin.fishing_map_kotlin.utils.json.JsonUtil
import com.obriro.x.util.ResultVO
import com.google.gson.Gson
import com.trello.rxlifecycle2.android.ActivityEvent
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.trello.rxlifecycle2.kotlin.bindUntilEvent

class LoginSR {
    companion object {
        private val TAG = LoginSR::class.java.name
        /**
         * Set while an automatic login is running, so later automatic callers only join srList.
         */
        var loginInstance: LoginSR? = null
        // Requests waiting for the running automatic login to finish
        var srList = mutableListOf<SR>()

        // Drops the stored session and returns to the login screen
        fun otherDeviceLogin() {
            SpHelper.remove("password")
            loginInstance = null
            srList = mutableListOf()
            SpHelper.remove("user")
            SpHelper.remove("X-Token")
            SpHelper.remove("g_map_exists")
            GApplication.mainActivity = null
            GApplication.user = null
            // Local receivers are told of the logout through the "logoutSmack" action.
            LocalBroadcastManager.getInstance(GApplication.instance)
                .sendBroadcast(Intent("logoutSmack"))
            val intent = Intent(GApplication.instance, LoginActivity::class.java).apply {
                // NEW_TASK is needed when starting from the application context; CLEAR_TASK
                // removes the existing back stack.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            }
            GApplication.instance.startActivity(intent)
        }
    }

    /**
     * Stays true for instances that log in again on behalf of requests; only the activity overload
     * sets it to false.
     */
    var autoLogin: Boolean = true
    var done: ((ResultVO) -> Unit)? = null
    var activity: RxAppCompatActivity? = null

    fun login(activity: RxAppCompatActivity, done: (ResultVO) -> Unit) {
        this.activity = activity
        this.autoLogin = false
        this.done = done
        login(null)
    }

    fun  login(sr: SR?) {
        // A missing key gives an empty string, which then fails the check below.
        val mobilePhone = if (SpHelper.find("user_name")) SpHelper.sp.getString("user_name","") as String else ""
        val password = if (SpHelper.find("password")) SpHelper.sp.getString("password","") as String else ""
        // These checks return before sr is queued, so the error goes only to done, which is null
        // unless the activity overload set it.
        if (Utils.isEmpty(mobilePhone)) {
            done?.invoke(ResultVO.error("用户名不允许为空"))
            return
        }
        if (Utils.isEmpty(password)) {
            done?.invoke(ResultVO.error("密码不允许为空"))
            return
        }

        if (autoLogin) {
            // sr must be non-null here; it is queued before the running-login check so every
            // caller is re-sent or failed when that login ends.
            srList.add(sr!!)
            if (loginInstance != null) {
                Log.i(TAG, "已经是登陆中。。。")
                return
            }
            loginInstance = this
        }
        val form = GMap<String, Any>().add("mobilePhone", mobilePhone)
            .add("password", password)
            .add("autoLogin", autoLogin)
            .add("AppIDKey", GApplication.instance.getAppKey()!!)
            .add("deviceName", GApplication.instance.getDeviceName())
            .add("deviceVer", GApplication.instance.deviceVer)
        val json = Gson().toJson(form)
        // Only the encrypted JSON string is sent as the login parameter.
        val realParams = AESUtils.encrypt(json)
        val loginObservable = ApiClient.instance.service.login(realParams).compose(
            NetworkScheduler.compose()
        )

        // With a screen, the subscription is dropped when it is destroyed; otherwise the
        // application context is used and nothing ends the subscription early.
        val currentActivity = activity
        if (currentActivity != null) {
            loginObservable.bindUntilEvent(currentActivity, ActivityEvent.DESTROY)
                .subscribe(object: ApiResponse<ResultVO>(currentActivity) {
                    override fun success(data: ResultVO) {
                        successDone(data)
                    }

                    override fun failure(statusCode: Int, apiErrorModel: ApiErrorModel) {
                        errorDone(ResultVO.error(apiErrorModel.message))
                    }
                })
        } else {
            loginObservable.subscribe(object: ApiResponse<ResultVO>(GApplication.instance) {
                override fun success(data: ResultVO) {
                    successDone(data)
                }

                override fun failure(statusCode: Int, apiErrorModel: ApiErrorModel) {
                    errorDone(ResultVO.error(apiErrorModel.message))
                }
            })
        }
    }

    /**
     * The token comes from vo.id and the user from the first element of vo.data, converted to User
     * through a JSON round trip.
     */
    fun successDone(vo: ResultVO) {
        if (vo.isSuccess) {
            val xToken = vo.id
            if (!Utils.isEmpty(xToken)) {
                SpHelper.put("X-Token", xToken!!)
                if (vo.data != null && vo.data!!.isNotEmpty()) {
                    val theMap = vo.data!![0]
                    val userJson = JsonUtil.gson.toJson(theMap)
                    GApplication.user = JsonUtil.gson.fromJson(userJson, User::class.java)
                    SpHelper.put("user", userJson)
                }
                // Queued requests are re-sent only when a non-empty token arrived; the state below
                // is reset either way.
                if (srList.size > 0) {
                    for (theSR in srList) {
                        theSR.reRequest()
                    }
                }
            }
            // Clearing both lets the next automatic login start with an empty queue.
            loginInstance = null
            srList = mutableListOf()
            done?.invoke(vo)
        } else if (ResultCode.UNAUTHORIZED == vo.code || ResultCode.NON_PERMISSION == vo.code) {
            otherDeviceLogin()
        } else {
            // Any other failure is handled as a failed request: the error goes to every queued
            // request and the queue is emptied.
            errorDone(vo)
        }
    }

    /**
     * Clearing loginInstance lets a later automatic login start.
     */
    fun errorDone(vo: ResultVO) {
        loginInstance = null
        doneSRList(vo)
        done?.invoke(vo)
    }

    /**
     * Each queued request gets the failure result, then the queue is replaced with an empty list.
     */
    fun doneSRList(vo: ResultVO) {
        if (srList.size > 0) {
            for (theSR in srList) {
                theSR.thisDone.invoke(vo)
            }
            srList = mutableListOf()
        }
    }

}
