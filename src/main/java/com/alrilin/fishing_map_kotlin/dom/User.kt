package com.alrilin.fishing_map_kotlin.dom

/**
 * The signed-in user, as the login and updateUserInfo replies give it (data[0]) and as it is kept
 * in SP "user".
 */
class User {
    var id: String? = null
    var name: String? = null
    var mobilePhone: String? = null
    /** 头像路径 */
    var userHead: String? = null
    var gender: String? = null
    /** 备注 */
    var rmk: String? = null
    var address: String? = null
}
