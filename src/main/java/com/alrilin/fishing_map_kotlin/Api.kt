/*
 * Declares the app's server calls as a Retrofit interface, so Retrofit supplies the implementation
 * and each method returns an RxJava Observable of ResultVO. With Retrofit's RxJava adapter, the
 * request runs when the Observable is subscribed, and each new subscription sends it again. The
 * relative paths are resolved against the base URL the Retrofit instance was built with. Requests
 * take one of three body shapes: a single form field, a form map, or a list of multipart parts.
 * The interface itself fixes no order among the calls.
 */
package com.alrilin.fishing_map_kotlin

import com.obriro.x.util.ResultVO

import io.reactivex.Observable

import okhttp3.MultipartBody

import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path

interface Api {

    /**
     * The whole request goes as one prebuilt string in a form field named "data", so the caller
     * must encode the payload before calling; register, changePassword, the SSM calls and
     * updateUserInfo use the same shape.
     */
    @FormUrlEncoded
    @POST("user/login")
    fun login(@Field("data") data: String): Observable<ResultVO>

    /**
     * Having no FormUrlEncoded or Multipart annotation and no parameters, this POST goes out with
     * no form fields; maxRecodeCount and authVIPIsExists work the same way.
     */
    @POST("user/logOut")
    fun logOut(): Observable<ResultVO>

    @GET("user/about")
    fun getAbout(): Observable<ResultVO>

    /**
     * The part has no name in the annotation, so Retrofit requires a MultipartBody.Part and the
     * caller must set the part's form name and file body when building it.
     */
    @Multipart
    @POST("user/userSettings/uploadUserHead")
    fun updateImage(@Part image: MultipartBody.Part): Observable<ResultVO>

    @FormUrlEncoded
    @POST("user/register/register")
    fun register(@Field("data") data: String): Observable<ResultVO>

    @FormUrlEncoded
    @POST("user/register/changePassword")
    fun changePassword(@Field("data") data: String): Observable<ResultVO>

    @FormUrlEncoded
    @POST("user/suggestion")
    fun suggestion(@FieldMap params: Map<String, @JvmSuppressWildcards Any>): Observable<ResultVO>

    @FormUrlEncoded
    @POST("pointInfo/getPoint")
    fun getPoint(@FieldMap params: Map<String, @JvmSuppressWildcards Any>): Observable<ResultVO>

    @FormUrlEncoded
    @POST("user/ssm/sendSSMForForgetPWD")
    fun sendSSMForForgetPWD(@Field("data") data: String): Observable<ResultVO>

    @FormUrlEncoded
    @POST("user/ssm/changedPWDForSSM")
    fun changedPWDForSSM(@Field("data") data: String): Observable<ResultVO>

    @FormUrlEncoded
    @POST("user/ssm/checkSSMForForgetPWD")
    fun checkSSMForForgetPWD(@Field("data") data: String): Observable<ResultVO>

    @FormUrlEncoded
    @POST("user/userSettings/updateUserInfo")
    fun updateUserInfo(@Field("data") data: String): Observable<ResultVO>


    @FormUrlEncoded
    @POST("pointInfo/pointShare/setShareIsRead")
    fun setShareIsRead(@Field("id") id: String): Observable<ResultVO>

    @FormUrlEncoded
    @POST("pointInfo/recodeTrackShare/setShareIsRead")
    fun setRecodeTrackShareIsRead(@Field("id") id: String): Observable<ResultVO>

    /**
     * The caller's type fills {type} in the path, and the act query is fixed in the annotation, so
     * for example type "x" posts to pointInfo/x?act=delete; the save, get, getInfoListForGeo,
     * getPointInfoForMap and pageList calls below differ only in act.
     */
    @FormUrlEncoded
    @POST("pointInfo/{type}?act=delete")
    fun pointDelete(@Field("data") data: String, @Path(value = "type") type: String): Observable<ResultVO>

    /**
     * Every part in the list is sent as a separate part of the multipart body, and each one must
     * carry its own name because the annotation gives none.
     */
    @Multipart
    @POST("pointInfo/{type}?act=save")
    fun pointSave(@Part parts: List<MultipartBody.Part>, @Path(value = "type") type: String): Observable<ResultVO>

    @FormUrlEncoded
    @POST("pointInfo/{type}?act=get")
    fun pointGet(@Field("data") data: String, @Path(value = "type") type: String): Observable<ResultVO>

    @FormUrlEncoded
    @POST("pointInfo/{type}?act=getInfoListForGeo")
    fun pointGetInfoListForGeo(@Field("data") data: String, @Path(value = "type") type: String): Observable<ResultVO>

    @FormUrlEncoded
    @POST("pointInfo/{type}?act=getPointInfoForMap")
    fun pointGetPointInfoForMap(@Field("data") data: String, @Path(value = "type") type: String): Observable<ResultVO>

    @FormUrlEncoded
    @POST("pointInfo/{type}?act=pageList")
    fun pointPageList(@Field("data") data: String, @Path(value = "type") type: String): Observable<ResultVO>



    /**
     * The page number is sent as a string form field, so the caller converts it to text first.
     */
    @FormUrlEncoded
    @POST("pointInfo/pointShare/logPageList")
    fun pointShareLogPageList(@Field("page") page: String): Observable<ResultVO>

    @FormUrlEncoded
    @POST("pointInfo/pointShare/delete")
    fun pointShareLogDelete(@Field("data") data: String): Observable<ResultVO>

    @FormUrlEncoded
    @POST("pointInfo/pointShare/toUserDel")
    fun pointShareToUserDelete(@Field("id") id: String): Observable<ResultVO>

    @FormUrlEncoded
    @POST("pointInfo/pointShare/share")
    fun pointShare(@FieldMap params: Map<String, @JvmSuppressWildcards Any>): Observable<ResultVO>



    @FormUrlEncoded
    @POST("pointInfo/recodeTrack/delete")
    fun recodeTrackListDelete(@Field("id") id: String): Observable<ResultVO>

    @Multipart
    @POST("pointInfo/recodeTrack/upload")
    fun recodeTrackListUpload(@Part parts: List<MultipartBody.Part>): Observable<ResultVO>

    /**
     * This GET sends no parameters and carries no body.
     */
    @GET("pointInfo/recodeTrack/getIDList")
    fun recodeTrackListGetIDList(): Observable<ResultVO>

    @FormUrlEncoded
    @POST("pointInfo/recodeTrack/getList")
    fun recodeTrackListGetList(@Field("data") data: String): Observable<ResultVO>

    @POST("pointInfo/recodeTrack/maxRecodeCount")
    fun maxRecodeCount(): Observable<ResultVO>

    @FormUrlEncoded
    @POST("pointInfo/recodeTrackShare/share")
    fun recodeTrackListShare(@FieldMap params: Map<String, @JvmSuppressWildcards Any>): Observable<ResultVO>

    @GET("pointInfo/share/getShareNoIsReadCount")
    fun getShareNoIsReadCount(): Observable<ResultVO>

    @GET("pointInfo/share/getToUserShareData")
    fun getToUserShareData(): Observable<ResultVO>

    @GET("pointInfo/recodeTrackShare/getShareRecodeTracks")
    fun getShareRecodeTracks(): Observable<ResultVO>

    @FormUrlEncoded
    @POST("pointInfo/recodeTrackShare/logPageList")
    fun recodeTrackShareLogPageList(@Field("page") page: String): Observable<ResultVO>

    @FormUrlEncoded
    @POST("pointInfo/recodeTrackShare/delete")
    fun recodeTrackShareDelete(@Field("data") data: String): Observable<ResultVO>

    @POST("user/vip/isExists")
    fun authVIPIsExists(): Observable<ResultVO>

    @FormUrlEncoded
    @POST("user/vip/setCode")
    fun setCode(@Field("data") data: String): Observable<ResultVO>

    @GET("message/openfire/getUser")
    fun getOpenfireUser(): Observable<ResultVO>

    /**
     * Like most calls here, the location data goes as one encoded string in the "data" field.
     */
    @FormUrlEncoded
    @POST("pointInfo/geoWeather")
    fun geoWeather(@Field("data") data: String): Observable<ResultVO>

    @FormUrlEncoded
    @POST("pointInfo/ditu/getPointGeo")
    fun geo(@Field("data") data: String): Observable<ResultVO>

    @GET("pointInfo/myPoints")
    fun myPoints(): Observable<ResultVO>

    @GET("pointInfo/myDataCount")
    fun myDataCount(): Observable<ResultVO>

    /**
     * Opens an order for a product; id of the reply is the order's id.
     */
    @FormUrlEncoded
    @POST(URL.purchase)
    fun purchase(@Field("productID") productID: String): Observable<ResultVO>

    /**
     * The path comes from a constant in URL; annotation arguments must be compile-time constants,
     * so any change to the address is made there.
     */
    @FormUrlEncoded
    @POST(URL.verifyPay)
    fun verifyPay(@Field("id") id: String): Observable<ResultVO>


}
