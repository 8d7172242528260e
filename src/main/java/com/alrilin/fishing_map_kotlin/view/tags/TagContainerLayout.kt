/*
 * Arranges text tags in rows that wrap at the available width, and reports taps and long presses
 * on a tag to one shared listener, together with the tag's current index and text. The tags are
 * the layout's children, so a tag's position is simply its child index, and every accessor casts
 * the child at that index to TagView. onMeasure and onLayout apply the same wrapping rule to the
 * visible children, so the measured size matches where the children are placed. Children that are
 * GONE are skipped by both methods and take no spacing.
 */
package com.alrilin.fishing_map_kotlin.view.tags

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import com.blankj.utilcode.util.SizeUtils

/**
 * Lays out TagViews left to right and wraps to a new line when a tag does not fit. Tags are
 * addressed by position; a tap calls onTagClick and a long press onTagLongClick of the listener.
 */
class TagContainerLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ViewGroup(context, attrs, defStyleAttr) {

    /**
     * All tags share this listener. It is read when a click happens, so setting it after the tags
     * were added still takes effect. While it is null, taps and long presses do nothing.
     */
    private var onTagClickListener: TagView.OnTagClickListener? = null

    // Space between tags on a line and between lines
    private val horizontalSpacing = SizeUtils.dp2px(8f)
    private val verticalSpacing = SizeUtils.dp2px(8f)

    /**
     * Texts of all tags in order. Setting it replaces every tag, all deselected.
     */
    var tags: List<String>
        get() = (0 until childCount).map { getTagText(it) }
        set(value) {
            // Clearing first makes the new list replace the old one completely. Each tag is
            // appended at the end because childCount grows with every addTag. An empty list leaves
            // no children.
            removeAllViews()
            for (tag in value) {
                addTag(tag, childCount)
            }
        }

    /**
     * Texts of the selected tags, in tag order
     */
    val selectedTagViewText: List<String>
        get() = (0 until childCount).filter { getTagView(it).isViewSelected }.map { getTagText(it) }

    fun setOnTagClickListener(listener: TagView.OnTagClickListener?) {
        onTagClickListener = listener
    }

    /**
     * position is a child index from 0 to childCount. addView throws IndexOutOfBoundsException for
     * a larger index, and -1 appends the tag.
     */
    fun addTag(text: String, position: Int) {
        val tagView = TagView(context, text)
        // The position is looked up at click time, so it stays right after tags are added or
        // removed before this one.
        tagView.setOnClickListener {
            onTagClickListener?.onTagClick(indexOfChild(tagView), tagView.text.toString())
        }
        tagView.setOnLongClickListener {
            onTagClickListener?.onTagLongClick(indexOfChild(tagView), tagView.text.toString())
            // Returning true consumes the long press, so lifting the finger afterwards does not
            // also deliver onTagClick.
            true
        }
        addView(tagView, position)
    }

    fun removeTag(position: Int) {
        // Removing a tag shifts every later tag down by one. Their click listeners then report the
        // new indices, because they call indexOfChild.
        removeViewAt(position)
    }

    fun getTagView(position: Int): TagView {
        // Outside the range of children, getChildAt gives null and the cast throws. The cast also
        // throws for any child that is not a TagView.
        return getChildAt(position) as TagView
    }

    fun getTagText(position: Int): String {
        return getTagView(position).text.toString()
    }

    fun selectTagView(position: Int) {
        // The setter of isViewSelected repaints the tag at once. Calling this on a tag that is
        // already selected changes nothing visible.
        getTagView(position).isViewSelected = true
    }

    fun deselectTagView(position: Int) {
        getTagView(position).isViewSelected = false
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        // In UNSPECIFIED mode there is no width limit, so the wrap test never succeeds and all
        // tags share one line.
        val maxLineWidth = if (widthMode == MeasureSpec.UNSPECIFIED) {
            Int.MAX_VALUE
        } else {
            MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        }
        // usedWidth holds the widest finished line and usedHeight the finished lines plus their
        // gaps. lineWidth and lineHeight describe the line being filled.
        var usedWidth = 0
        var usedHeight = 0
        var lineWidth = 0
        var lineHeight = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == View.GONE) {
                continue
            }
            // measureChild takes the parent's padding into account when it builds each child's
            // spec.
            measureChild(child, widthMeasureSpec, heightMeasureSpec)
            val w = child.measuredWidth
            val h = child.measuredHeight
            // A tag wraps only when the line already holds a tag. A tag wider than the whole width
            // therefore sits alone on its own line, and no empty line is produced. Example: with a
            // maximum of 300 px, 24 px spacing, a line at 200 and a tag of 90, 200 + 24 + 90 = 314
            // > 300, so the tag starts a new line of width 90.
            if (lineWidth > 0 && lineWidth + horizontalSpacing + w > maxLineWidth) {
                // 换行
                usedWidth = Math.max(usedWidth, lineWidth)
                usedHeight += lineHeight + verticalSpacing
                lineWidth = w
                lineHeight = h
            } else {
                // Spacing goes only between tags, never before the first tag of a line.
                lineWidth += if (lineWidth > 0) horizontalSpacing + w else w
                lineHeight = Math.max(lineHeight, h)
            }
        }
        // The loop never closes the last line, so it is added here. With no visible children, both
        // sizes stay 0 and only the padding remains.
        usedWidth = Math.max(usedWidth, lineWidth)
        usedHeight += lineHeight
        // resolveSize keeps the size within an AT_MOST limit and uses the given size in EXACTLY
        // mode.
        setMeasuredDimension(
            resolveSize(usedWidth + paddingLeft + paddingRight, widthMeasureSpec),
            resolveSize(usedHeight + paddingTop + paddingBottom, heightMeasureSpec)
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Positions here are relative to this view, so the right edge is its width minus the right
        // padding.
        val maxRight = r - l - paddingRight
        var x = paddingLeft
        var y = paddingTop
        var lineHeight = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == View.GONE) {
                continue
            }
            val w = child.measuredWidth
            val h = child.measuredHeight
            // This is the same rule as in onMeasure, written in x. x already includes the spacing
            // after the previous tag, so x + w > maxRight means lineWidth + spacing + w > the
            // inner width. The first tag of a line never wraps.
            if (x > paddingLeft && x + w > maxRight) {
                // 换行
                x = paddingLeft
                y += lineHeight + verticalSpacing
                lineHeight = 0
            }
            child.layout(x, y, x + w, y + h)
            // The spacing added after the last tag of a line is dropped when the next tag wraps,
            // because x is reset to paddingLeft.
            x += w + horizontalSpacing
            lineHeight = Math.max(lineHeight, h)
        }
    }
}
