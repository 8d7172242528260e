/*
 * Binds each ChooseViewItem to a row that shows its title and a check box matching its selection.
 * Rows handed back for reuse keep their ChooseViewHolder in the view tag, so the views do not have
 * to be looked up again.
 */
package com.alrilin.fishing_map_kotlin.view

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.TextView
import com.alrilin.fishing_map_kotlin.R

/**
 * 选择视图适配器
 */
class ChooseViewAdapter(context: Context, list: List<ChooseViewItem>) :
    ArrayAdapter<ChooseViewItem>(context, 0, list) {
    var isMultiple = false

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Get the data item for this position
        val item = getItem(position)
        // Check if an existing view is being reused, otherwise inflate the view
        val view: View
        var viewHolder: ChooseViewHolder
        if (convertView == null) {
            // attachToRoot is false because the list view adds the row to itself.
            view = LayoutInflater.from(context).inflate(R.layout.layout_choose_view_item, parent, false)
            viewHolder = ChooseViewHolder()
            viewHolder.title = view.findViewById(R.id.choose_view_item_title)
            viewHolder.checkBox = view.findViewById(R.id.choose_view_item_check_box)
            view.tag = viewHolder
        } else {
            view = convertView
            // Any convertView is assumed to have been created by this adapter, so its tag holds a
            // ChooseViewHolder.
            viewHolder = view.tag as ChooseViewHolder
        }
        viewHolder.title.text = item!!.title
        // This is set on every bind so a reused row does not keep the previous item's checked
        // state.
        viewHolder.checkBox.isChecked = item.isSelected

        // Return the completed view to render on screen
        return view
    }

    class ChooseViewHolder {
        lateinit var title: TextView
        lateinit var checkBox: CheckBox
    }

    companion object {
        private val TAG = ChooseViewAdapter::class.java.simpleName
    }
}
