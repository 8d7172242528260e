/*
 * Binds PointInfoImage items into grid cells. Each cell takes the first image source that applies:
 * the fixed "add" drawable for add-placeholder items, then the in-memory thumbnail bytes, then the
 * thumbName path when a store group or file name exists. If none applies, the cell is cleared.
 * Taps go to an optional callback with the position and item.
 */
package com.alrilin.fishing_map_kotlin.view

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.alrilin.fishing_map_kotlin.R
import com.alrilin.fishing_map_kotlin.dom.PointInfoImage
import com.alrilin.fishing_map_kotlin.utils.Utils
import com.alrilin.fishing_map_kotlin.utils.json.JsonUtil

class PointImageViewAdapter( context: Context, ds: List<PointInfoImage>): RecyclerView.Adapter<PointImageViewAdapter.GridImageViewHolder>() {
    /**
     * getItemCount and binding read this list directly, so after replacing it the adapter must be
     * notified before the change shows.
     */
    var datas = ds
    private val context = context

    var itemClicked : ((position : Int,item : PointInfoImage)->Unit)? = null

    companion object{
        private const val TAG = "PointImageViewAdapter"
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GridImageViewHolder {
        val view : View = LayoutInflater.from(parent.context)
            .inflate(R.layout.layout_grid_image_view_item,parent,false)
        return GridImageViewHolder(view)
    }

    override fun onBindViewHolder(holder: GridImageViewHolder, position: Int) {
        val image: PointInfoImage = datas[position]
        // Serializes every bound item to JSON for the log, once on each bind.
        Log.i(TAG,"钓点图片数据：${JsonUtil.gson.toJson(image)}")
        if(image.isAddImage){
            Glide.with(context)
                .load(R.drawable.point_image_add)
                .into(holder.imageView)
        }else {
            val bFile = image.binaryThumbFile
            // An empty byte array counts as missing and falls through to the path-based sources.
            if (bFile != null && bFile.isNotEmpty()) {
                Glide.with(context)
                    .load(image.binaryThumbFile)
                    .into(holder.imageView)
            } else if(!Utils.isEmpty(image.storeGroup) || !Utils.isEmpty(image.fileName)){
                Glide.with(context)
                    .load(image.thumbName)
                    .into(holder.imageView)
            } else {
                // The cell is cleared so a recycled cell does not keep another item's image.
                Glide.with(context).clear(holder.imageView)
            }
        }
        if(itemClicked!=null)
            holder.imageView.setOnClickListener {
                itemClicked?.invoke(position,image)
            }
    }

    override fun getItemCount(): Int {
        return datas.size
    }
    class GridImageViewHolder( itemView: View) : RecyclerView.ViewHolder(itemView){
        val imageView: ImageView = itemView.findViewById(R.id.layout_grid_view_item_image)
        var item : View = itemView
    }
}
