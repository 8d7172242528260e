/*
 * Holds relative endpoint paths and two key names as compile-time constants. Paths carry no
 * leading slash. Entries that end in ? or & are written so query parameters can be appended
 * directly, e.g. marker followed by id=5 gives pointInfo/markerInfo?id=5, while the others are
 * complete paths.
 */
package com.alrilin.fishing_map_kotlin

object URL {
    /**
     * These two are plain key names, not endpoint paths.
     */
    const val KEY_BO_DATA = "boData"
    const val KEY_DATA = "data"


    /**
     * Already carries a fixed moduleID parameter and ends in &, so appended parameters need no
     * separator, e.g. adding a=1 yields ...&a=1.
     */
    const val user = "user/sys/user?moduleID=19F96683-A95E-411E-9F44-A592B6A7BE98&"
    /**
     * This and the next three end in ?, so the first appended parameter goes straight after it and
     * any later ones need &.
     */
    const val marker = "pointInfo/markerInfo?"
    const val fishPoint = "pointInfo/fishingPoint?"
    const val mapMarker = "pointInfo/mapMarker?"
    const val fishPointInfo = "pointInfo/fishingPointInfo?"
    const val about = "user/about"
    const val suggestion = "user/suggestion"

    const val pointSys = "pointInfo/getMyPointSys"
    const val getPoint = "pointInfo/getPoint"

    const val userHeadImage = "user/userSettings/uploadUserHead"
    const val updateUserInfo = "user/userSettings/updateUserInfo"
    const val changePassword = "user/register/changePassword"

    const val pointGeo = "pointInfo/pointGeo"
    const val geo = "pointInfo/ditu/getPointGeo"
    const val geoWeather = "pointInfo/geoWeather"

    const val login = "user/login"
    const val logOut = "user/logOut"
    const val register = "user/register/register"

    const val myDataCount = "pointInfo/myDataCount"
    const val myPoints = "pointInfo/myPoints"

    const val checkSSMForForgetPWD = "user/ssm/checkSSMForForgetPWD"
    const val sendSSMForForgetPWD = "user/ssm/sendSSMForForgetPWD"
    const val changedPWDForSSM = "user/ssm/changedPWDForSSM"

    const val purchase = "user/iospay/purchase"
    const val verifyPay = "user/iospay/verify"

    const val authGMapUserPageList = "user/vip/authVIPUserPageList"
    const val authVIPIsExists = "user/vip/isExists"

    const val setCode = "user/vip/setCode"

    const val userLoginLogPageList = "user/userLoginLog/pageList"
    const val userLoginLogDel = "user/userLoginLog/del"

    const val pointShareToUserDelete = "pointInfo/pointShare/toUserDel"
    const val pointShareLogPageList = "pointInfo/pointShare/logPageList"
    const val pointShareLogDelete = "pointInfo/pointShare/delete"
    const val pointShare = "pointInfo/pointShare/share"
    const val getAdCode = "user/getAdCode"
    /**
     * Both the names and the paths of the track endpoints use the spelling recode, so a search for
     * record finds none of them.
     */
    const val getShareRecodeTracks = "pointInfo/recodeTrackShare/getShareRecodeTracks"
    const val recodeTrackListGetList = "pointInfo/recodeTrack/getList"
    const val recodeTrackListGetIDList = "pointInfo/recodeTrack/getIDList"
    const val recodeTrackListDelete = "pointInfo/recodeTrack/delete"
    const val recodeTrackShareDelete = "pointInfo/recodeTrackShare/delete"
    const val recodeTrackListShare = "pointInfo/recodeTrackShare/share"
    const val recodeTrackListUpload = "pointInfo/recodeTrack/upload"
    const val recodeTrackShareLogPageList = "pointInfo/recodeTrackShare/logPageList"
    const val setRecodeTrackShareIsRead = "pointInfo/recodeTrackShare/setShareIsRead"
    const val getOpenfireUser = "message/openfire/getUser"
    const val getToUserShareData = "pointInfo/share/getToUserShareData"
    const val getShareNoIsReadCount = "pointInfo/share/getShareNoIsReadCount"
    const val maxRecodeCount = "pointInfo/recodeTrack/maxRecodeCount"
    const val setShareIsRead = "pointInfo/pointShare/setShareIsRead"
}
