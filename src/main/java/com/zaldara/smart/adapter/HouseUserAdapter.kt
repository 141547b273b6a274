/*
 * Lists user names, held as plain strings, in a RecyclerView that reuses the house row layout and
 * its two text views. Each bind blanks the address field and puts the string at that position into
 * the name field. Clicks reach the listener given to setOnItemClickListener, with the row view,
 * the position and the string. This only works for rows bound after the listener was set.
 */
package com.zaldara.smart.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.zaldara.smart.R

class HouseUserAdapter(private val ctx: Context, private val users: List<String>) : RecyclerView.Adapter<HouseUserAdapter.ViewHolder>(){
    private var onItemClickListener: OnItemClickListener? = null
    fun setOnItemClickListener(onItemClickListener: OnItemClickListener) {
        this.onItemClickListener = onItemClickListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(ctx).inflate(R.layout.adapter_house_user_layout, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The address view is cleared on every bind because this list has no address to show.
        holder.address?.setText("")
        holder.name?.setText(users[position])
        if (onItemClickListener != null) {
            holder.itemView.setOnClickListener(UserOnClickListener(position, users[position]))
        }
    }

    override fun getItemCount(): Int {
        return users.size
    }

    /**
     * Uses the same view IDs as the house row, which must exist in the layout inflated in
     * onCreateViewHolder.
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
     * Carries the user string and its position from bind time to the click callback.
     */
    private inner class UserOnClickListener(private val position: Int, private val data: String) : View.OnClickListener {
        override fun onClick(v: View) {
            onItemClickListener!!.onItemClick(v, position, data)
        }
    }

    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int, data: String)
    }
}
