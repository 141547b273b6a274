/*
 * Lists stored passwords in a RecyclerView, with one row per record. Each bind writes a display
 * name, a sync or status line, the password content and a state label for the record at that
 * position. The status line has two branches: when ISSYNC is true it shows a fixed text in the
 * second color, and otherwise it shows STATUS, colored by whether it equals "正常". Clicks go to the
 * listener from setOnItemClickListener, for rows bound after it was set.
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

class PasswordAdapter(private val ctx: Context, private val passwords: List<PasswordDto.Password>) : RecyclerView.Adapter<PasswordAdapter.ViewHolder>() {
    private var onItemClickListener: OnItemClickListener? = null

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener) {
        this.onItemClickListener = onItemClickListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(ctx).inflate(R.layout.adapter_password_manager_layout, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // An empty NAME falls back to a fixed placeholder label, so the row never shows a blank
        // name.
        if (passwords[position].NAME.length > 0) {
            holder.name?.setText(passwords[position].NAME)
        } else {
            holder.name?.setText("未命名")
        }

        // ISSYNC takes priority over STATUS; when it is true, STATUS is not shown at all.
        if (passwords[position].ISSYNC) {
            //未同步
            holder.tv_syncStatus?.setTextColor(Color.parseColor("#ff3366"))
            holder.tv_syncStatus?.setVisibility(View.VISIBLE)
            holder.tv_syncStatus?.setText("未同步")
        } else {
            // Only an exact "正常" gets the first color; every other status gets the second.
            if ("正常" == passwords[position].STATUS) {
                holder.tv_syncStatus?.setTextColor(Color.parseColor("#12b3f1"))
            } else {
                holder.tv_syncStatus?.setTextColor(Color.parseColor("#ff3366"))
            }
            holder.tv_syncStatus?.setText(passwords[position].STATUS)
            // Both branches set the view to VISIBLE, so a recycled row always shows its status
            // line.
            holder.tv_syncStatus?.setVisibility(View.VISIBLE)
        }


        // CONTENT is shown as-is after a fixed label.
        holder.password?.setText("密码：" + passwords[position].CONTENT)
        // state maps 1 to "正常" and 0 to "禁用"; every other value, such as 2 or -1, shows "废弃".
        holder.passwordStatus?.setText(if (passwords[position].state == 1) "正常" else if (passwords[position].state == 0) "禁用" else "废弃")
        if (onItemClickListener != null) {
            holder.itemView.setOnClickListener(PasswordOnClickListener(position, passwords[position]))
        }
    }

    override fun getItemCount(): Int {
        return passwords.size
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var name: TextView? = null
        var password: TextView? = null
        var passwordStatus: TextView? = null
        var iv_next: ImageView? = null
        var tv_syncStatus: TextView? = null

        init {
            name = itemView.findViewById(R.id.tv_password_manager_user_name)
            password = itemView.findViewById(R.id.tv_password_manager_user_password)
            passwordStatus = itemView.findViewById(R.id.tv_password_manager_password_status)
            iv_next = itemView.findViewById(R.id.iv_password_manager_next)
            tv_syncStatus = itemView.findViewById(R.id.tv_password_manager_sync_status)
        }
    }

    /**
     * Keeps the record from bind time, so the listener receives the same object the row was filled
     * from.
     */
    private inner class PasswordOnClickListener(private val position: Int, private val data: PasswordDto.Password) : View.OnClickListener {
        override fun onClick(v: View) {
            onItemClickListener!!.onItemClick(v, position, data)
        }
    }

    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int, data: PasswordDto.Password)
    }
}
