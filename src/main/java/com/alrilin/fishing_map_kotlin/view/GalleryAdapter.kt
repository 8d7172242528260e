/*
 * Feeds a RecyclerView gallery of PointInfoImage entries. Each picture is loaded into one
 * ImageView with Glide, and taps are reported through itemClicked. Every item view is passed to
 * AdapterMeasureHelper when it is created and again when it is bound.
 */
package com.alrilin.fishing_map_kotlin.view

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.alrilin.fishing_map_kotlin.R
import com.alrilin.fishing_map_kotlin.dom.PointInfoImage

class GalleryAdapter(ctx: Context, private val mList: List<PointInfoImage>): RecyclerView.Adapter<GalleryAdapter.ViewHolder>() {
    var itemClicked: ((Int) -> Unit)? = null


    private val mCardAdapterHelper = AdapterMeasureHelper()

    private val mContext: Context = ctx

    override fun getItemCount(): Int {
        return mList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.layout_galler_item, parent, false)
        mCardAdapterHelper.onCreateViewHolder(parent, view)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The helper receives the position and the total item count on every bind.
        mCardAdapterHelper.onBindViewHolder(holder.itemView, position, itemCount)
        // An empty byte array is treated the same as null.
        val byteData = mList[position].binaryFile
        // Prefer the downloaded bytes, fall back to the image URL
        if (byteData != null && byteData.size > 0) {
            Glide.with(mContext).load(byteData).into(holder.iv_big)
        } else {
            Glide.with(mContext).load(mList[position].image).into(holder.iv_big)
        }
        // The listener is replaced on every bind. It reports the position captured at bind time,
        // not the holder's current adapter position.
        holder.iv_big.setOnClickListener {
            itemClicked?.invoke(position)
        }
    }

    inner class ViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val iv_big: ImageView = view.findViewById(R.id.layout_galler_image)
    }
}
