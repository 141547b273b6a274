package com.zaldara.smart.view.recyclerview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View

import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * A dividerHeight-pixel line of the given colour between the rows of a list: under each row of a
 * vertical list, right of each column of a horizontal one. The colour is read from the
 * RecyclerView's context when no context was given.
 */
class MyRecyclerViewDividerItemDecoration(
    context: Context?,
    private val orientation: Int,
    private val dividerHeight: Int,
    @ColorRes private val dividerColorRes: Int
) : RecyclerView.ItemDecoration() {
    private val paint = Paint()
    /**
     * The colour is resolved once when a context is given; otherwise onDraw resolves it on every
     * pass.
     */
    private val dividerColor: Int? = context?.let { ContextCompat.getColor(it, dividerColorRes) }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            // Every row, the last included, gets this gap below it (or to its right); onDraw
            // paints into it.
            outRect.set(0, 0, 0, dividerHeight)
        } else {
            outRect.set(0, 0, dividerHeight, 0)
        }
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        paint.color = dividerColor ?: ContextCompat.getColor(parent.context, dividerColorRes)
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            if (orientation == LinearLayoutManager.VERTICAL) {
                val top = child.bottom.toFloat()
                // The line spans the list inside its padding, not just the child: with a width of
                // 360 px and 16 px padding on each side, it runs from 16 to 344.
                c.drawRect(parent.paddingLeft.toFloat(), top,
                    (parent.width - parent.paddingRight).toFloat(), top + dividerHeight, paint)
            } else {
                val left = child.right.toFloat()
                c.drawRect(left, parent.paddingTop.toFloat(),
                    left + dividerHeight, (parent.height - parent.paddingBottom).toFloat(), paint)
            }
        }
    }
}
