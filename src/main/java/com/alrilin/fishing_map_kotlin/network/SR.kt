/*
 * Runs an Rx request tied to an activity's lifetime and sends its ResultVO to a stored callback.
 * getApi keeps the observable and callback, so reRequest can subscribe to the same observable
 * again with the same callback. successDone passes on successes and ordinary errors. A no-login
 * code starts a re-login from stored credentials, and a no-permission code calls otherDeviceLogin;
 * neither case reaches the callback. setActivity must come before getApi because the activity is
 * lateinit.
 */
package com.alrilin.fishing_map_kotlin.network

import android.util.Log
import com.alrilin.fishing_map_kotlin.utils.AESUtils
import com.alrilin.fishing_map_kotlin.utils.ResultCode
import com.alrilin.fishing_map_kotlin.utils.SpHelper
import com.alrilin.fishing_map_kotlin.utils.Utils
import com.alrilin.fishing_map_kotlin.utils.json.JsonUtil
import com.obriro.x.util.ResultVO
import com.trello.rxlifecycle2.android.ActivityEvent
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.trello.rxlifecycle2.kotlin.bindUntilEvent
import io.reactivex.Observable

class SR
{
	lateinit var activity: RxAppCompatActivity
	fun setActivity(activity: RxAppCompatActivity): SR
	{
		this.activity = activity
		return this
	}
	lateinit var thisApi: Observable<ResultVO>
	lateinit var thisDone: (ResultVO) -> Unit
	
	fun getApi(api: Observable<ResultVO>, done: (ResultVO) -> Unit)
	{
		this.thisApi = api
		this.thisDone = done
		// Binding to DESTROY ends the subscription when the activity is destroyed, so done is not
		// called after that.
		api.compose(NetworkScheduler.compose()).bindUntilEvent(activity, ActivityEvent.DESTROY)
			.subscribe(object : ApiResponse<ResultVO>(activity)
			{
				override fun success(result: ResultVO)
				{
					successDone(result)
				}
				
				override fun failure(statusCode: Int, apiErrorModel: ApiErrorModel)
				{
					Log.e(TAG, JsonUtil.gson.toJson(apiErrorModel))
					// Failures become an error ResultVO carrying the message, so the callback
					// always receives a ResultVO.
					errorDone(ResultVO.error(apiErrorModel.message))
				}
				
			})
	}
	
	fun successDone(result: ResultVO)
	{
		if (result.isSuccess)
		{
			thisDone(result)
			return
		}
		if (result.code == ResultCode.NO_LOGIN)    //重新登录
		{
			// A missing key or an empty user name or password sends the user to otherDeviceLogin
			// instead of trying a login.
			val userName: String =
				if (SpHelper.find("user_name")) SpHelper.sp.getString("user_name", "") as String
				else ""
			if (Utils.isEmpty(userName))
			{
				LoginSR.otherDeviceLogin()
				return
			}
			val password: String =
				if (SpHelper.find("password")) SpHelper
					.sp.getString("password", "") as String
				else ""
			if (Utils.isEmpty(password))
			{
				LoginSR.otherDeviceLogin()
				return
			}
			// This SR is passed to the login so that it can later call reRequest.
			LoginSR().login(this)
			return
		}
		if (result.code == ResultCode.NON_PERMISSION)
		{
			LoginSR.otherDeviceLogin()
			return
		}
		thisDone(result)
	}
	
	fun errorDone(result: ResultVO)
	{
		thisDone(result)
	}
	
	fun reRequest()
	{
		if (thisApi != null && thisDone != null)
			this.getApi(this.thisApi, this.thisDone)
	}
	
	companion object
	{
		private val TAG = "SR"
		
		// For example, urlParm {id:1} and dataParm {a:2} give {"id":1,"boData":{"a":2}}. A urlParm
		// key named boData is overwritten by dataParm.
		fun getUDParm(urlParm: Map<String, Any>?, dataParm: Map<String, Any>?): String
		{
			val parmMap = HashMap<String, Any>()
			if (urlParm != null)
				parmMap.putAll(urlParm)
			if (dataParm != null)
				parmMap["boData"] = dataParm
			return JsonUtil.gson.toJson(parmMap)
		}
		
		fun getAllParm(parm: Map<String, Any>, isEncrypt: Boolean): String
		{
			val json: String = JsonUtil.gson.toJson(parm)
			// When isEncrypt is true, the whole JSON string is encrypted.
			return if (isEncrypt) AESUtils.encrypt(json) else json
		}
		
		fun getAllParm(parm: Map<String, Any>): String
		{
			return getAllParm(parm, false)
		}
	}
}
