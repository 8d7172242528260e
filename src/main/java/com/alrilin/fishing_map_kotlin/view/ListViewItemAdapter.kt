/*
 * A RecyclerView adapter that shows a list of ListViewItem as swipeable rows, each with four text
 * fields, an optional next-level arrow, a delete button and a nested four-column grid of point
 * images. The chained setters return the adapter itself. The show and click flags are read only in
 * onCreateViewHolder, while the three callbacks are read in onBindViewHolder. When a row reveals
 * its delete button, the adapter uses the RecyclerView it was given to scroll every other visible
 * row back to 0,0, so only one row stays open.
 */
package com.alrilin.fishing_map_kotlin.view

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.ScreenUtils
import com.alrilin.fishing_map_kotlin.R
import com.alrilin.fishing_map_kotlin.dom.PointInfoImage

/**
 * The recyclerView passed in is kept only to look up sibling view holders when closing other
 * swiped rows.
 */
class ListViewItemAdapter(c: Context, recyclerView: RecyclerView, ds: List<ListViewItem>) : RecyclerView.Adapter<ListViewItemAdapter.ListViewItemViewHolder>() {
    companion object {
        const val TAG = "ListViewItemAdapter"
    }

    private var clicked: ((position: Int, item: ListViewItem) -> Unit)? = null //每条项目的点击事件
    private var imageItemClicked: ((parentPosition: Int, parentItem: ListViewItem, position: Int, item: PointInfoImage) -> Unit)? = null //点击图片的点击事件
    private var onDelClick: ((position: Int, item: ListViewItem) -> Unit)? = null //删除按键
    /**
     * Applied only when a view holder is created, so rows that already exist keep the value they
     * were built with.
     */
    private var isClickable = true //每条项目是否可以点击
    var aDataList: List<ListViewItem> //设置"类Item"列表
    private var hasNext = true //设置每条项目是否有下一级按钮
    private var hasDelButton = true //设置每条项目是否有删除按钮
    private var recyclerView: RecyclerView //RecyclerView对象
    private var context: Context //Context对象

    init {
        aDataList = ds
        this.recyclerView = recyclerView
        context = c
    }

    //创建视图容器
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListViewItemViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // The root of layout_list_view_item must be a SlidingButtonView, or this cast throws
        // ClassCastException.
        val view = inflater.inflate(R.layout.layout_list_view_item, parent, false) as SlidingButtonView
        val holder = ListViewItemViewHolder(view)
        //点击事件是否有效
        holder.layout_content.isClickable = isClickable
        //是否显示下一级按钮
        if(hasNext) {
            holder.nextImage.visibility = View.VISIBLE
        } else {
            holder.nextImage.visibility = View.GONE
        }
        //是否显示删除按钮
        if(hasDelButton) {
            holder.del.visibility = View.VISIBLE
        } else {
            holder.del.visibility = View.GONE
        }
        // Four images per grid row, so for example six images take two rows.
        holder.imagesView.layoutManager = GridLayoutManager(context, 4)
        return holder
    }

    //绑定数据
    override fun onBindViewHolder(holder: ListViewItemViewHolder, position: Int) {
        val item = aDataList[position] //赋值
        // Recycled holders may still be scrolled open from a previous item, so each bind resets
        // them to the closed position.
        holder.item.smoothScrollTo(0, 0) //将子项SlidingButtonView滑动至0，0坐标轴位置
        holder.title.text = item.title //设置子项标题
        holder.center.text = item.center //设置子项占中行
        holder.subtitle.text = item.subtitle //设置子项副标题
        holder.detail.text = item.detail //设置子项详情
        Log.i(TAG, "屏幕宽度：" + ScreenUtils.getScreenWidth()) //输出屏幕宽度

        //设置子项的宽度为屏幕宽度
        holder.layout_content.layoutParams.width = ScreenUtils.getScreenWidth()
        holder.sectionLine.layoutParams.width = ScreenUtils.getScreenWidth()

        //设置点击事件
        if (clicked != null) {
            holder.layout_content.setOnClickListener {
                // The position is the one captured at bind time and is passed as-is to the
                // callback.
                clicked!!.invoke(position, item)
            }
        } else {
            Log.i(TAG, "无点击事件")
        }

        //为删除键添加点击事件
        holder.del.setOnClickListener{
            // onDelClick is read when the button is pressed, so a listener set after binding still
            // takes effect.
            onDelClick?.invoke(position, item)
        }

        //只能选中其中一个item显示删除
        holder.item.onShowDel = {
            Log.i(TAG, "显示删除按钮:$position")
            for(i in 0..getItemCount()) {
                // The range includes getItemCount(), and findViewHolderForAdapterPosition returns
                // null for that index and for rows off screen, so those are skipped. With 5 items
                // and position 2, indexes 0, 1, 3 and 4 are closed if visible, and 5 yields null.
                if (i != position && recyclerView.findViewHolderForAdapterPosition(i) != null) {
                    val viewHolder = recyclerView.findViewHolderForAdapterPosition(i) as ListViewItemViewHolder
                    viewHolder.item.smoothScrollTo(0, 0)
                }
            }
        }

        // 添加图片adapter
        if (item.pointImages != null) {
            // Each bind builds a fresh image adapter for this item's images.
            holder.viewAdapter = PointImageViewAdapter(context, item.pointImages!!)
            holder.imagesView.adapter = holder.viewAdapter
            if (imageItemClicked != null) {
                // Wraps the image click so the outer callback also receives the parent row's
                // position and item.
                holder.viewAdapter!!.itemClicked = { i, pointImage ->
                    imageItemClicked!!.invoke(position, item, i, pointImage)
                }
            }
            holder.viewAdapter!!.notifyDataSetChanged()
        } else {
            // 传空的adapter
            holder.imagesView.adapter = PointImageViewAdapter(context, mutableListOf())
        }
    }

    //获取列表中项目的数量
    override fun getItemCount(): Int {
        return aDataList.size
    }

    class ListViewItemViewHolder : RecyclerView.ViewHolder {
        var viewAdapter: PointImageViewAdapter? = null
        val item: SlidingButtonView //子项
        val title: TextView //子项首标题
        val center: TextView //子项中标题
        val subtitle: TextView //子项副标题
        val detail: TextView // 子项详情
        val nextImage: ImageView //下一级图片
        val layout_content: ConstraintLayout //子项主体
        val del: TextView //删除按键
        val imagesView: RecyclerView // 图片列表
        var sectionLine: View // 列表的section分隔线

        //获取变量
        constructor(itemView: View) : super(itemView) {
            // The holder assumes the root view is the SlidingButtonView and finds every child by
            // its id in the same layout.
            item = itemView as SlidingButtonView
            title = itemView.findViewById(R.id.layout_list_view_item_title)
            center = itemView.findViewById(R.id.layout_list_view_item_center)
            subtitle = itemView.findViewById(R.id.layout_list_view_item_title_1)
            detail = itemView.findViewById(R.id.layout_list_view_item_detail)
            nextImage = itemView.findViewById(R.id.layout_list_view_item_next_img)
            layout_content = itemView.findViewById(R.id.layout_content)
            del = itemView.findViewById(R.id.layout_list_view_item_delete)
            imagesView = itemView.findViewById(R.id.layout_list_view_item_images_view)
            sectionLine = itemView.findViewById(R.id.layout_list_view_item_section_line)
        }
    }

    /**
     * 设置是否可以点击
     */
    fun isClickAble(isClickable: Boolean): ListViewItemAdapter {
        // Returns this so the setters can be chained. It affects only holders created afterwards.
        this.isClickable= isClickable
        return this
    }

    /**
     * 设置是否可以显示”下一级“内容
     */
    fun isNext(hasNext: Boolean): ListViewItemAdapter {
        // Read only in onCreateViewHolder, so it must be set before the rows are first created to
        // show or hide every arrow.
        this.hasNext = hasNext
        return this
    }

    /**
     * 设置是否显示侧滑的删除按钮
     */
    fun isShowDel(hasDelButton: Boolean): ListViewItemAdapter {
        // Like isNext, it only shows or hides the delete view of holders created after this call.
        this.hasDelButton = hasDelButton
        return this
    }

    /**
     * 设置每条数据对应的点击事件
     */
    fun setOnClickListener(c: (position: Int, item: ListViewItem) -> Unit): ListViewItemAdapter {
        // Read during binding, so rows bound before this call keep no click listener until they
        // are bound again.
        this.clicked = c
        return this
    }

    /**
     * 设置删除按钮的点击事件
     */
    fun setOnDelClickListener(c: (position: Int, item: ListViewItem) -> Unit): ListViewItemAdapter {
        this.onDelClick = c
        return this
    }

    /**
     * 设置每条数据对应的图片点击事件
     */
    fun setImageItemClicked(c: (parentPosition: Int, parentItem: ListViewItem, position: Int, item: PointInfoImage) -> Unit): ListViewItemAdapter {
        this.imageItemClicked = c
        return this
    }
}
