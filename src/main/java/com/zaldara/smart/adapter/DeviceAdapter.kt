/*
 * Lists devices in a RecyclerView, one row per DeviceDataDto.DeviceData, with the name, an
 * optional area in parentheses, a type icon and, for gateway devices only, a colored status.
 * onBindViewHolder picks the branch from DEV_TYPE and sets both the icon and the status visibility
 * on each path. Because of that, a recycled holder never keeps the previous row's look. Row taps
 * go through DeviceOnClickListener to the listener registered with setOnItemClickListener.
 */
package com.zaldara.smart.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zaldara.smart.R
import com.zaldara.smart.mvp.device.model.dto.DeviceDataDto

class DeviceAdapter(private val ctx: Context, private val deviceData: List<DeviceDataDto.DeviceData>) : RecyclerView.Adapter<DeviceAdapter.ViewHolder>() {

    /**
     * Null until setOnItemClickListener runs; the setter accepts only a non-null listener.
     */
    private var onItemClickListener: OnItemClickListener? = null

    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int, data: DeviceDataDto.DeviceData)
    }

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener) {
        this.onItemClickListener = onItemClickListener
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceAdapter.ViewHolder = ViewHolder(LayoutInflater.from(ctx).inflate(R.layout.adapter_device_layout,parent,false))

    override fun onBindViewHolder(holder: DeviceAdapter.ViewHolder, position: Int) {
        holder.name?.setText(deviceData[position].DEV_NAME)
        // The location shows only when AREA_NAME is non-empty; otherwise it is cleared, so a
        // recycled holder does not keep the previous row's location text.
        if (deviceData[position].AREA_NAME.length > 0) holder.location?.setText("(${deviceData[position].AREA_NAME})") else holder.location?.setText("")
        // Only the exact, case-sensitive value blehost takes the gateway branch; any other
        // DEV_TYPE, including an empty one, is shown as a lock.
        if ("blehost" == deviceData[position].DEV_TYPE) {
            // The icon is dereferenced with !!, so the inflated layout must contain iv_left_icon.
            holder.icon!!.setBackgroundResource(R.mipmap.icon_gate_way)
            // Here the literal 离线 gets #ff3366 and every other status gets #12b3f1. This is the
            // reverse of the card and password adapters, which test for 正常.
            if ("离线" == deviceData[position].STATUS) holder.status?.setTextColor(Color.parseColor("#ff3366"))
            else holder.status?.setTextColor(Color.parseColor("#12b3f1"))
            holder.status?.setText(deviceData[position].STATUS)
            holder.status?.setVisibility(View.VISIBLE)
        } else {
            holder.icon!!.setBackgroundResource(R.mipmap.icon_lock)
            // Hiding the status for locks also stops a recycled gateway holder from showing its
            // old status text.
            holder.status?.setVisibility(View.GONE)
        }

        // The listener keeps this bind's position and item; rows bound before a listener is set
        // get no click handler.
        if (onItemClickListener != null) holder.itemView.setOnClickListener(DeviceOnClickListener(position, deviceData[position]))
    }

    override fun getItemCount(): Int = deviceData.size

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var name: TextView? = itemView.findViewById(R.id.tv_device_manager_name)
        var location: TextView? = itemView.findViewById(R.id.tv_device_manager_location)
        var status: TextView? = itemView.findViewById(R.id.tv_device_manger_status)
        var icon: ImageView? = itemView.findViewById(R.id.iv_left_icon)
    }

    private inner class DeviceOnClickListener(private val position: Int, private val data: DeviceDataDto.DeviceData): View.OnClickListener {
        override fun onClick(v: View) {
            // The !! holds because this listener is attached only after a non-null check, and the
            // field is never set back to null.
            onItemClickListener!!.onItemClick(v, position, data)
        }
    }
}
