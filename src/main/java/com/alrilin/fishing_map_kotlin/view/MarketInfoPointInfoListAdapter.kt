/*
 * Shows a list of PointInfo records as rows with a name, a detail text, a creation date and the
 * first image's thumbnail loaded through Glide. The click callback is optional; rows report their
 * bound position and record to it.
 */
package com.alrilin.fishing_map_kotlin.view

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.TimeUtils
import com.bumptech.glide.Glide
import com.alrilin.fishing_map_kotlin.R
import com.alrilin.fishing_map_kotlin.dom.PointInfo

class MarketInfoPointInfoListAdapter(context: Context, ds : List<PointInfo>): RecyclerView.Adapter<MarketInfoPointInfoListAdapter.Holder>() {

    private val datas = ds
    private val mContext = context;

    /**
     * Set this before rows are bound. onBindViewHolder attaches a click listener only if this is
     * non-null at that moment.
     */
    var onItemClicked : (( position: Int ,info: PointInfo) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.layout_market_info_fishing_point_info_item,parent,false)
        return Holder(view)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val info = datas[position]
        holder.title.text = info.pointInfoMain.name
        holder.detail.text = info.pointInfoMain.getInfo(false)
        // The creation date is shown to the minute on a 24-hour clock, in year-month-day order.
        holder.bDate.text = TimeUtils.date2String(info.pointInfoMain.crDate,"yyyy-MM-dd HH:mm")
        // Only the first image's thumbnail is shown. With an empty image list, the row's image is
        // cleared, so a recycled row keeps no earlier thumbnail.
        if(info.pointInfoImage.size>0)
        {
            Glide.with(mContext)
                .load(info.pointInfoImage[0].thumbName)
                .into(holder.image)
        } else {
            Glide.with(mContext).clear(holder.image)
        }
        if(onItemClicked!=null){
            // The listener captures the position and record from bind time. It calls back through
            // the property, so a later replacement of the callback is still used.
            holder.layout.setOnClickListener {
                onItemClicked?.invoke(position,info)
            }
        }
    }

    override fun getItemCount(): Int {
        return datas.size
    }

    /**
     * Looks up the row's five views once per inflated layout, so binds reuse them without calling
     * findViewById again.
     */
    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView){
        var layout : ConstraintLayout = itemView.findViewById(R.id.layout_market_info_fishing_point_info_item_layout)
        var image : ImageView = itemView.findViewById(R.id.layout_market_info_fishing_point_info_item_image)
        var title : TextView = itemView.findViewById(R.id.layout_market_info_fishing_point_info_item_title)
        var detail : TextView = itemView.findViewById(R.id.layout_market_info_fishing_point_info_item_detail)
        var bDate : TextView = itemView.findViewById(R.id.layout_market_info_fishing_point_info_item_date)
    }
}
