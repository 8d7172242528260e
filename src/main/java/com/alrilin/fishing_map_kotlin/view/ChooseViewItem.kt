package com.alrilin.fishing_map_kotlin.view

/**
 * One row of ChooseViewAdapter: a value and whether its check box is ticked.
 */
class ChooseViewItem(var title: String?, var isSelected: Boolean)
