package com.zaldara.smart.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.zaldara.smart.R
import com.zaldara.smart.mvp.device.model.dto.LockRecordItem

/**
 * Unlock records, one item per day: the day, a delete control for the whole day, and the day's
 * records (operator, unlock type, time). The list is held by reference, so changes need a notify.
 */
class LockOpenRecordsAdapter(private val records: List<LockRecordItem.FRecord>, private val context: Context) :
    RecyclerView.Adapter<LockOpenRecordsAdapter.ViewHolder>() {

    /**
     * Stays null until the page sets it; a tap on delete before then does nothing.
     */
    private var clickAction: LockOpenRecordClickAction? = null

    interface LockOpenRecordClickAction {
        /**
         * Gets the day's index in records, not the index of a record within that day.
         */
        fun onActionDel(position: Int)
    }

    fun setLockOpenRecordClickAction(action: LockOpenRecordClickAction) {
        clickAction = action
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_record_day_layout, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val day = records[position]
        holder.day.text = day.time
        // A recycled holder still holds the rows of the day it showed before. They are removed
        // here so records do not pile up across binds.
        holder.rows.removeAllViews()
        for (record in day.data) {
            // holder.rows is passed so the row gets its layout params, but the row is not attached
            // yet; addView attaches it.
            val row = LayoutInflater.from(context).inflate(R.layout.item_open_record_layout, holder.rows, false)
            row.findViewById<TextView>(R.id.tv_open_record_name).text = record.NAME
            row.findViewById<TextView>(R.id.tv_open_record_type).text = record.TYPE
            row.findViewById<TextView>(R.id.tv_open_record_time).text = record.TIME
            holder.rows.addView(row)
        }
        // The position is the one of this bind; deleting a day makes the page reload the list.
        holder.delete.setOnClickListener { clickAction?.onActionDel(position) }
    }

    override fun getItemCount(): Int = records.size

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val day: TextView = itemView.findViewById(R.id.tv_record_day)
        val delete: TextView = itemView.findViewById(R.id.tv_record_day_del)
        val rows: LinearLayout = itemView.findViewById(R.id.ll_record_rows)
    }
}
