/*
 * Shows cards in a RecyclerView, one row per CardDto.Card, with name, serial number and a colored
 * status label. Rows are built by index from the passed list, and getItemCount follows its size. A
 * row tap goes from the row view through CardOnClickListener to the OnItemClickListener registered
 * with setOnItemClickListener.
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
import com.zaldara.smart.mvp.device.model.dto.CardDto

/**
 * 卡管理
 */
class CardAdapter(private val ctx: Context, private val cards: List<CardDto.Card>) : RecyclerView.Adapter<CardAdapter.ViewHolder>() {

    /**
     * Stays null until setOnItemClickListener is called; the setter takes a non-null listener, so
     * once set the field never returns to null.
     */
    private var onItemClickListener: OnItemClickListener? = null

    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int, data: CardDto.Card)
    }

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener) {
        this.onItemClickListener = onItemClickListener
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(ctx).inflate(R.layout.adapter_card_manager_layout, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.name?.setText(cards[position].NAME)
        holder.cardNo?.setText("卡序列号：${cards[position].CONTENT}")
        // Only a STATUS exactly equal to the literal 正常 gets #12b3f1; any other value, including
        // an empty one, gets #ff3366.
        if ("正常" == cards[position].STATUS) holder.tv_syncStatus?.setTextColor(Color.parseColor("#12b3f1"))
        else holder.tv_syncStatus?.setTextColor(Color.parseColor("#ff3366"))
        holder.tv_syncStatus?.setText(cards[position].STATUS)

        // Rows bound before a listener is registered get no click handler until they are bound
        // again.
        if (onItemClickListener != null) holder.itemView.setOnClickListener(CardOnClickListener(position, cards[position]))
    }

    override fun getItemCount(): Int = cards.size

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var name: TextView? = itemView.findViewById(R.id.tv_password_manager_user_name)
        var cardNo: TextView? = itemView.findViewById(R.id.tv_password_manager_user_password)
        var iv_next: ImageView? = itemView.findViewById(R.id.iv_password_manager_next)
        var tv_syncStatus: TextView? = itemView.findViewById(R.id.tv_password_manager_sync_status)
    }

    private inner class CardOnClickListener(private val position: Int, private val data: CardDto.Card) : View.OnClickListener {
        override fun onClick(v: View) {
            // The !! holds because this listener is attached only after a non-null check, and the
            // field is never reset to null.
            onItemClickListener!!.onItemClick(v, position, data)
        }
    }
}
