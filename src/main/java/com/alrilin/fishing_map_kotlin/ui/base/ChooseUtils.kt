/*
 * Names of the intent extras exchanged between ChooseTagsActivity and the screen that starts it
 * for a result.
 */
package com.alrilin.fishing_map_kotlin.ui.base

object ChooseUtils {
    val LOCAL_FILE_KEY = "localFileKey" // 本地文件存储Key
    val HAS_DATAS = "hasDatas" // 已有数据
    val NOTICES_TEXT_KEY = "notices_text_key" // 提示内容
    val TITLE = "title" // 标题
    val IS_MULTIPLE = "isMultiple" // 是否多选
    val RESULT_CODE_KEY = "chooseResultCode" // 返回时使用的结果代码
    val RESULT_RZ = "resultRz" // 选中的结果
}
