/*
 * Drives a panel on the home map that shows one fishing point's date, name, details and photo
 * grid. initFishingPointInfo must run first on a HomeFragment: it binds the views, hides the panel
 * and wires the close, open-details and photo-tap handlers. fishingPointInfoClicked then shows the
 * panel and refills the shared image list behind the grid. Tapping a photo opens a full-screen
 * viewer over all of that point's image URLs.
 */
package com.alrilin.fishing_map_kotlin.ui.home

import android.content.Intent
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.TimeUtils
import com.alrilin.fishing_map_kotlin.R
import com.alrilin.fishing_map_kotlin.dom.PointInfo
import com.alrilin.fishing_map_kotlin.dom.PointInfoImage
import com.alrilin.fishing_map_kotlin.ui.center.FishingPointInfoActivity
import com.alrilin.fishing_map_kotlin.view.PointImageViewAdapter
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.util.SmartGlideImageLoader

/**
 * Being an object, its fields outlive any one fragment and are rebound on each
 * initFishingPointInfo call; reading a lateinit view before that call throws
 * UninitializedPropertyAccessException.
 */
object ExMapTargetFishingPointInfo {
    lateinit var fishingPointInfoLayout: ConstraintLayout

    lateinit var fishingPointInfoCrdate: TextView
    lateinit var fishingPointInfoTitle: TextView
    lateinit var fishingPointInfoDetail: TextView
    lateinit var fishingPointInfoAdapter: PointImageViewAdapter
    lateinit var fishingPointInfoImagesView: RecyclerView
    /**
     * The same list instance is passed to the adapter at init, so it is cleared and refilled in
     * place and then notifyDataSetChanged is called.
     */
    var fishingPointInfoImages: MutableList<PointInfoImage> = mutableListOf()

    /**
     * Null until a point is first shown; closing the panel does not reset it.
     */
    var currentFishingPointInfo: PointInfo?= null

    fun HomeFragment.initFishingPointInfo() {
        fishingPointInfoLayout = root.findViewById(R.id.fragment_home_target_fishing_point_info_layout)
        fishingPointInfoLayout.visibility = View.GONE

        root.findViewById<ImageButton>(R.id.fragment_home_target_fishing_point_info_close).setOnClickListener {
            fishingPointInfoLayout.visibility = View.GONE
        }
        root.findViewById<ImageButton>(R.id.fragment_home_target_fishing_point_info_show).setOnClickListener {
            // While no point has been shown, this button does nothing.
            currentFishingPointInfo?.let {
                val intent = Intent(mainActivity, FishingPointInfoActivity::class.java)
                intent.putExtra("id", it.pointInfoMain.id)
                intent.putExtra("isLocal", false)
                startActivity(intent)
            }
        }

        fishingPointInfoCrdate = root.findViewById(R.id.fragment_home_target_fishing_point_info_crdate)
        fishingPointInfoTitle = root.findViewById(R.id.fragment_home_target_fishing_point_info_title)
        fishingPointInfoDetail = root.findViewById(R.id.fragment_home_target_fishing_point_info_detail)
        fishingPointInfoImagesView = root.findViewById(R.id.fragment_home_target_fishing_point_info_images)

        fishingPointInfoAdapter = PointImageViewAdapter(mainActivity, fishingPointInfoImages)
        // Four columns, so six images fill one full row and two cells of a second.
        fishingPointInfoImagesView.layoutManager = GridLayoutManager(mainActivity, 4)
        fishingPointInfoImagesView.adapter = fishingPointInfoAdapter
        // position indexes fishingPointInfoImages; the second callback argument is ignored.
        fishingPointInfoAdapter.itemClicked = {position, _->
            fishingPointInfoImageItemClicked(position)
        }
    }

    fun HomeFragment.fishingPointInfoClicked(position: Int, pointInfo: PointInfo) {
        fishingPointInfoLayout.visibility = View.VISIBLE
        currentFishingPointInfo = pointInfo

        // The pattern gives year-month-day and 24-hour time, with no seconds.
        fishingPointInfoCrdate.text = TimeUtils.date2String(pointInfo.pointInfoMain.crDate, "yyyy-MM-dd HH:mm")
        fishingPointInfoTitle.text = pointInfo.pointInfoMain.pointName
        fishingPointInfoDetail.text = pointInfo.pointInfoMain.getFishingPointInfoNoPointName()
        fishingPointInfoImages.clear()
        fishingPointInfoImages.addAll(pointInfo.pointInfoImage)
        fishingPointInfoAdapter.notifyDataSetChanged()
    }

    fun HomeFragment.fishingPointInfoImageItemClicked(position: Int) {
        // The tapped cell is on screen, so the view lookup finds it and serves as the viewer's
        // opening source view.
        val imageView = fishingPointInfoImagesView.layoutManager!!.findViewByPosition(position)!!.findViewById<ImageView>(R.id.layout_grid_view_item_image)

        // URLs keep the grid's order, so the viewer's positions match the adapter's.
        val imageUrl = mutableListOf<String>()
        fishingPointInfoImages.forEach {
            imageUrl.add(it.image)
        }
        // The callback runs when the viewer moves to another photo, scrolling the grid so that
        // photo's cell can serve as the source view.
        XPopup.Builder(mainActivity)
            .asImageViewer(imageView, position, imageUrl, {popupView, shownPosition ->
                fishingPointInfoImagesView.scrollToPosition(shownPosition)
                // The cell may not be laid out yet after the scroll; the viewer then has no source view.
                val image = fishingPointInfoImagesView.layoutManager!!.findViewByPosition(shownPosition)?.findViewById<ImageView>(R.id.layout_grid_view_item_image)
                popupView.updateSrcView(image)
            }, SmartGlideImageLoader())
            .show()
    }

}
