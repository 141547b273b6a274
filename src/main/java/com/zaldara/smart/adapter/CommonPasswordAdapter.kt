/*
 * Lists passwords in a RecyclerView, one row per PasswordDto.Password, with a name, the content, a
 * colored sync status and an enablement label taken from the numeric state. Each row is built by
 * index from the passed list at bind time, and getItemCount follows its size. Taps go from the row
 * view through PasswordOnClickListener to the OnItemClickListener set with setOnItemClickListener.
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
import com.zaldara.smart.mvp.device.model.dto.PasswordDto

/**
 * 通用密码管理
 */
class CommonPasswordAdapter(private val ctx: Context, private val passwords: List<PasswordDto.Password>) : RecyclerView.Adapter<CommonPasswordAdapter.ViewHolder>() {

    private var onItemClickListener: OnItemClickListener? = null

    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int, data: PasswordDto.Password)
    }

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener) {
        this.onItemClickListener = onItemClickListener
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(ctx).inflate(R.layout.adapter_password_manager_layout, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // An empty NAME shows the placeholder 未命名, so the name view is never left blank.
        if (passwords[position].NAME.isNotEmpty()) holder.name?.setText(passwords[position].NAME)
        else holder.name?.setText("未命名")

        // The color depends only on STATUS matching 正常; the ISALARM prefix set below does not
        // change it.
        if ("正常" == passwords[position].STATUS) holder.tv_syncStatus?.setTextColor(Color.parseColor("#12b3f1"))
        else holder.tv_syncStatus?.setTextColor(Color.parseColor("#ff3366"))

        // Only ISALARM equal to 1 puts the literal 胁迫密码 and padding spaces before STATUS; 0 or any
        // other value shows STATUS alone.
        if (passwords[position].ISALARM == 1) holder.tv_syncStatus?.setText("胁迫密码          ${passwords[position].STATUS}")
        else holder.tv_syncStatus?.setText(passwords[position].STATUS)
        holder.password?.setText("密码：${passwords[position].CONTENT}")
        // state 1 maps to 正常 and 0 to 禁用; every other value, for example 2 or -1, falls through to
        // 废弃.
        holder.passwordStatus?.setText(if (passwords[position].state == 1) "正常" else if (passwords[position].state == 0) "禁用" else "废弃")

        // The listener keeps this bind's position and item, and a row bound before a listener
        // exists gets no click handler.
        if (onItemClickListener != null) holder.itemView.setOnClickListener(PasswordOnClickListener(position, passwords[position]))
    }

    override fun getItemCount(): Int = passwords.size

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var name: TextView? = itemView.findViewById(R.id.tv_password_manager_user_name)
        var password: TextView? = itemView.findViewById(R.id.tv_password_manager_user_password)
        var passwordStatus: TextView? = itemView.findViewById(R.id.tv_password_manager_password_status)
        var iv_next: ImageView? = itemView.findViewById(R.id.iv_password_manager_next)
        var tv_syncStatus: TextView? = itemView.findViewById(R.id.tv_password_manager_sync_status)
    }

    private inner class PasswordOnClickListener(private val position: Int, private val data: PasswordDto.Password) : View.OnClickListener {
        override fun onClick(v: View) {
            // The !! holds because this listener is attached only when onItemClickListener was
            // non-null, and the setter never stores null.
            onItemClickListener!!.onItemClick(v, position, data)
        }
    }
}
