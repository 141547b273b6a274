package com.zaldara.smart.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zaldara.smart.R
import com.zaldara.smart.mvp.device.model.dto.HouseDto

/**
 * Lists gateways with one checkbox each. Selection is held as a single key compared against each
 * house's AREA_NAME, so at most one row, or several rows sharing that AREA_NAME, shows as checked.
 */
class BleGateAdapter(private val context: Context, private val gateways: List<HouseDto.House>) : RecyclerView.Adapter<BleGateAdapter.ViewHolder>() {

    var selectedMac: String = ""
    fun setCheckedMac(mac: String) {
        // The value is trimmed on the way in and on the way out, so padded input still matches
        // AREA_NAME in the bind comparison.
        selectedMac = mac.trim()
    }

    fun getCheckedMac() = selectedMac.trim()

    private var onItemClickListener: OnItemClickListener? = null

    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int, data: HouseDto.House)
    }

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener) {
        this.onItemClickListener = onItemClickListener
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(context).inflate(R.layout.adapter_blegate_layout, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.name?.setText("${gateways[position].HOUSE_NAME}(${gateways[position].HOUSE_ADDR})")

        // The row click is attached only if a listener was set before binding. A listener set
        // later has no effect until rows are re-bound.
        if (onItemClickListener != null) holder.itemView.setOnClickListener(HouseOnClickListener(position, gateways[position]))

        // Nothing selected yet: default to the first house
        if (getCheckedMac().isEmpty()) {
            // This bind has no selection yet, so it reads gateways[0]. It therefore needs a
            // non-empty list. The row is then checked as the branch below would check it, so
            // only rows sharing the first house's AREA_NAME show as checked, even when that
            // name is empty and the selection stays empty.
            selectedMac = gateways[0].AREA_NAME
            holder.checkbox!!.isChecked = gateways[position].AREA_NAME == getCheckedMac()
        } else if (gateways[position].AREA_NAME == getCheckedMac()) holder.checkbox!!.isChecked = true
        else holder.checkbox!!.isChecked = false

        holder.checkbox?.setOnClickListener(View.OnClickListener {
            // The captured position is the one from bind time. notifyDataSetChanged re-binds every
            // row so the previously checked box clears.
            selectedMac = gateways[position].AREA_NAME
            notifyDataSetChanged()
        })
    }

    override fun getItemCount(): Int = gateways.size

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var name: TextView? = itemView.findViewById(R.id.tv_house_name)
        var checkbox: CheckBox? = itemView.findViewById(R.id.checkbox)
    }

    private inner class HouseOnClickListener(private val position: Int, private val data: HouseDto.House) : View.OnClickListener {
        override fun onClick(v: View) {
            // Uses !! because this listener is created only after a non-null check in
            // onBindViewHolder.
            onItemClickListener!!.onItemClick(v, position, data)
        }
    }
}
