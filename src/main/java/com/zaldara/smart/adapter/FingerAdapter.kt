/*
 * Shows fingerprint records in a RecyclerView, with one inflated row for each entry of the list
 * passed in. Each bind fills the row's name, status line and number from the record at that
 * position, and picks the status color by whether the status equals "正常". A click handler is
 * attached to a row only if a listener was already set. So setOnItemClickListener has to run
 * before rows bind for clicks to reach the caller, who then gets the row view, the bound position
 * and the record.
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
import com.zaldara.smart.mvp.device.model.dto.FingerDto

class FingerAdapter(private val ctx: Context, private val fingers: List<FingerDto.Finger>) : RecyclerView.Adapter<FingerAdapter.ViewHolder>() {
    private var onItemClickListener: OnItemClickListener? = null

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener) {
        this.onItemClickListener = onItemClickListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(ctx).inflate(R.layout.adapter_finger_manager_layout, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.name?.setText(fingers[position].NAME)
        // Only a status exactly equal to "正常" gets the first color; any other value, including an
        // empty string, gets the second.
        if ("正常" == fingers[position].STATUS) {
            holder.tv_syncStatus?.setTextColor(Color.parseColor("#12b3f1"))
        } else {
            holder.tv_syncStatus?.setTextColor(Color.parseColor("#ff3366"))
        }
        // An ISALARM of 1 puts a duress-fingerprint label and fixed spacing before the status; any
        // other value, such as 0 or 2, shows the status alone.
        if (fingers[position].ISALARM == 1) {
            holder.tv_syncStatus?.setText("胁迫指纹          " + fingers[position].STATUS)
        } else {
            holder.tv_syncStatus?.setText(fingers[position].STATUS)
        }

        // CONTENT is shown after a fixed label as the fingerprint's number.
        holder.fingerNo?.setText("指纹序号：" + fingers[position].CONTENT)
        // Rows bound while no listener is set get no click handler, so onClick later never meets a
        // null listener.
        if (onItemClickListener != null) {
            holder.itemView.setOnClickListener(FingerOnClickListener(position, fingers[position]))
        }
    }

    override fun getItemCount(): Int {
        return fingers.size
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var name: TextView? = null
        var fingerNo: TextView? = null
        var passwordStatus: TextView? = null
        var iv_next: ImageView? = null
        var tv_syncStatus: TextView? = null

        init {
            name = itemView.findViewById(R.id.tv_password_manager_user_name)
            fingerNo = itemView.findViewById(R.id.tv_password_manager_user_password)
            passwordStatus = itemView.findViewById(R.id.tv_password_manager_password_status)
            iv_next = itemView.findViewById(R.id.iv_password_manager_next)
            tv_syncStatus = itemView.findViewById(R.id.tv_password_manager_sync_status)
        }
    }

    /**
     * Holds the position and record from bind time, so a click reports the row as it was last
     * bound.
     */
    private inner class FingerOnClickListener(private val position: Int, private val data: FingerDto.Finger) : View.OnClickListener {
        override fun onClick(v: View) {
            onItemClickListener!!.onItemClick(v, position, data)
        }
    }

    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int, data: FingerDto.Finger)
    }
}
