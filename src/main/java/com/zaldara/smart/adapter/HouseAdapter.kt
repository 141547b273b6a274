/*
 * Lists houses in a RecyclerView, with one row for each list entry showing the house address and
 * name. The list is fixed at construction and getItemCount reads its size, so an empty list shows
 * no rows. Row clicks go to the listener set through setOnItemClickListener, but only for rows
 * bound after it was set. The listener receives the row view, the position at bind time and the
 * house record.
 */
package com.zaldara.smart.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.zaldara.smart.R
import com.zaldara.smart.mvp.device.model.dto.HouseDto

class HouseAdapter(private val ctx: Context, private val houses: List<HouseDto.House>) : RecyclerView.Adapter<HouseAdapter.ViewHolder>() {

    private var onItemClickListener: OnItemClickListener? = null
    fun setOnItemClickListener(onItemClickListener: OnItemClickListener) {
        this.onItemClickListener = onItemClickListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(ctx).inflate(R.layout.adapter_house_layout, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.address?.setText(houses[position].HOUSE_ADDR)
        holder.name?.setText(houses[position].HOUSE_NAME)
        // A row bound before any listener is set gets no click handler, which is why the later
        // onClick can use !! on the listener.
        if (onItemClickListener != null) {
            holder.itemView.setOnClickListener(HouseOnClickListener(position, houses[position]))
        }
    }

    override fun getItemCount(): Int {
        return houses.size
    }


    /**
     * Looks up its two text views once when the row is created, so each bind only writes text into
     * them.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var address: TextView? = null
        var name: TextView? = null

        init {
            address = itemView.findViewById(R.id.tv_house_address)
            name = itemView.findViewById(R.id.tv_house_name)
        }
    }

    /**
     * Keeps the position and house captured at bind time and passes both unchanged on each click.
     */
    private inner class HouseOnClickListener(private val position: Int, private val data: HouseDto.House) : View.OnClickListener {
        override fun onClick(v: View) {
            onItemClickListener!!.onItemClick(v, position, data)
        }
    }

    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int, data: HouseDto.House)
    }
}
