/*
 * Lists locks in a RecyclerView, with each row showing a lock's device name and MAC address from
 * the list given at construction. onCreateViewHolder inflates the row layout, and the ViewHolder
 * caches its two text views once, so onBindViewHolder only writes text. A row click passes the row
 * view, the position and the lock record to the listener from setOnItemClickListener. This happens
 * only if the listener was set before that row was bound.
 */
package com.zaldara.smart.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.zaldara.smart.R
import com.zaldara.smart.mvp.device.model.dto.LockDto

class LockAdapter(private val ctx: Context, private val locks: List<LockDto.Lock>) : RecyclerView.Adapter<LockAdapter.ViewHolder>() {
    private var onItemClickListener: OnItemClickListener? = null

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener) {
        this.onItemClickListener = onItemClickListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(ctx).inflate(R.layout.adapter_bluetooth_layout, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.lockName?.setText(locks[position].devName)
        holder.lockMac?.setText(locks[position].mac)

        // Only rows bound after a listener exists get a click handler; earlier rows stay
        // unclickable until they are bound again.
        if (onItemClickListener != null) {
            holder.itemView.setOnClickListener(BluetoothOnClickListener(position, locks[position]))
        }
    }

    override fun getItemCount(): Int {
        return locks.size
    }

    /**
     * Finds the name and MAC views once when the row is created.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var lockName: TextView? = null
        var lockMac: TextView? = null

        init {
            lockName = itemView.findViewById(R.id.tv_adapter_bluetooth_lock_name)
            lockMac = itemView.findViewById(R.id.tv_adapter_bluetooth_mac)
        }
    }

    /**
     * Captures the position and lock at bind time; onClick can use !! because this listener is
     * only created when onItemClickListener is set.
     */
    private inner class BluetoothOnClickListener(private val position: Int, private val data: LockDto.Lock) : View.OnClickListener {
        override fun onClick(v: View) {
            onItemClickListener!!.onItemClick(v, position, data)
        }
    }

    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int, data: LockDto.Lock)
    }
}
