package com.alrilin.fishing_map_kotlin.view

import com.alrilin.fishing_map_kotlin.dom.PointInfoImage

/**
 * One row of ListViewItemAdapter: title, subtitle (e.g. a date) and detail, plus the
 * object the row stands for. center and pointImages are optional and set after construction.
 */
class ListViewItem(
    var title: String?, //首标题
    var subtitle: String?, //副标题
    var detail: String?, //详情
    var obj: Any //该行对应的数据对象
) {
    var center: String? = null //中间标题
    var pointImages: List<PointInfoImage>? = null //图片列表，为空时不显示图片
}
