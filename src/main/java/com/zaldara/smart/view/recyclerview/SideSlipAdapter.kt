package com.zaldara.smart.view.recyclerview

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout

import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView

import com.zaldara.smart.R

/**
 * Wraps a list's adapter and puts an action menu (the slipViewId layout: tv_slip_del, and
 * tv_slip_edit when the menu has it) at the end of each row. The row is a horizontal scroller
 * as wide as the list: the menu sits just beyond its right edge and a swipe to the left reveals
 * it; on release the row settles open when more than half the menu shows, else closed. A click on
 * a menu action closes the row and reports the row's adapter position to ISlipClickAction.
 *
 * Count, view types, creating and binding are the inner adapter's, so its rows and their click
 * listeners work as before. Data changes may be notified on the inner adapter or on this one.
 */
class SideSlipAdapter private constructor(
    private val adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>,
    private val action: ISlipClickAction?,
    @LayoutRes private val slipViewId: Int
) : RecyclerView.Adapter<SideSlipAdapter.SlipViewHolder>() {

    interface ISlipClickAction {
        fun onActionDel(position: Int)
        fun onActionEdit(position: Int)
    }

    init {
        // The RecyclerView observes only this wrapper, so each change of the inner adapter is
        // forwarded here. A move becomes a full refresh.
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() = notifyDataSetChanged()
            override fun onItemRangeChanged(positionStart: Int, itemCount: Int) =
                notifyItemRangeChanged(positionStart, itemCount)
            override fun onItemRangeChanged(positionStart: Int, itemCount: Int, payload: Any?) =
                notifyItemRangeChanged(positionStart, itemCount, payload)
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) =
                notifyItemRangeInserted(positionStart, itemCount)
            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) =
                notifyItemRangeRemoved(positionStart, itemCount)
            override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) =
                notifyDataSetChanged()
        })
    }

    override fun getItemCount(): Int = adapter.itemCount

    override fun getItemViewType(position: Int): Int = adapter.getItemViewType(position)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SlipViewHolder {
        // The inner holder is created against the list as parent, so its layout params are
        // RecyclerView ones; SlipRow reads their height.
        val inner = adapter.onCreateViewHolder(parent, viewType)
        val row = SlipRow(parent.context, inner.itemView, slipViewId)
        val holder = SlipViewHolder(row, inner)
        row.menu.findViewById<View>(R.id.tv_slip_del)?.setOnClickListener {
            // The position is read at click time because holders are recycled. NO_POSITION means
            // the row is being removed or laid out, and the click is dropped.
            val position = holder.adapterPosition
            if (position != RecyclerView.NO_POSITION) {
                row.close()
                action?.onActionDel(position)
            }
        }
        row.menu.findViewById<View>(R.id.tv_slip_edit)?.setOnClickListener {
            val position = holder.adapterPosition
            if (position != RecyclerView.NO_POSITION) {
                row.close()
                action?.onActionEdit(position)
            }
        }
        return holder
    }

    override fun onBindViewHolder(holder: SlipViewHolder, position: Int) {
        // A recycled row may still be scrolled open from its previous item.
        holder.row.close()
        adapter.onBindViewHolder(holder.inner, position)
    }

    class SlipViewHolder(val row: SlipRow, val inner: RecyclerView.ViewHolder) : RecyclerView.ViewHolder(row)

    /**
     * One row: the inner row, stretched to the list's width, followed by the menu.
     */
    @SuppressLint("ViewConstructor")
    class SlipRow(context: Context, private val content: View, @LayoutRes menuLayout: Int) :
        HorizontalScrollView(context) {
        val menu: View

        init {
            isHorizontalScrollBarEnabled = false
            overScrollMode = View.OVER_SCROLL_NEVER
            val box = LinearLayout(context)
            // The width is set on every measure pass in onMeasure.
            box.addView(content, LinearLayout.LayoutParams(0,
                content.layoutParams?.height ?: ViewGroup.LayoutParams.WRAP_CONTENT))
            menu = LayoutInflater.from(context).inflate(menuLayout, box, false)
            box.addView(menu)
            addView(box)
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        }

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            // If the list offers 1080 px, the content takes all of it and the menu sits beyond, so
            // the scroll range is exactly menu.width.
            content.layoutParams.width = MeasureSpec.getSize(widthMeasureSpec)
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }

        @SuppressLint("ClickableViewAccessibility")
        override fun onTouchEvent(ev: MotionEvent): Boolean {
            // Where to settle is decided from the drag, before the scroller's own release
            // handling (fling, focus) moves the row.
            val settleX = if (scrollX > menu.width / 2) menu.width else 0
            val handled = super.onTouchEvent(ev)
            if (ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_CANCEL) {
                // With a 200 px menu, a drag of 120 px settles at 200 and a drag of 80 px returns
                // to 0.
                smoothScrollTo(settleX, 0)
            }
            return handled
        }

        fun close() {
            // This jumps without animation, since it runs during binding or just before a callback
            // that may remove the row.
            scrollTo(0, 0)
        }
    }

    class Builder {
        private var adapter: RecyclerView.Adapter<*>? = null
        private var action: ISlipClickAction? = null
        @LayoutRes private var slipViewId = 0

        fun setAdapter(adapter: RecyclerView.Adapter<*>): Builder {
            this.adapter = adapter
            return this
        }

        fun setISlipClickAction(action: ISlipClickAction): Builder {
            this.action = action
            return this
        }

        /**
         * The app only uses mode 0, the menu at the row's end revealed by a swipe to the left,
         * which is the one way this adapter shows it; the value changes nothing.
         */
        @Suppress("UNUSED_PARAMETER")
        fun setMode(mode: Int): Builder = this

        fun setSlipViewId(@LayoutRes slipViewId: Int): Builder {
            this.slipViewId = slipViewId
            return this
        }

        /**
         * setAdapter and setSlipViewId are required: a null adapter fails the cast, and layout 0
         * cannot be inflated.
         */
        @Suppress("UNCHECKED_CAST")
        fun build(): SideSlipAdapter =
            SideSlipAdapter(adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>, action, slipViewId)
    }
}
