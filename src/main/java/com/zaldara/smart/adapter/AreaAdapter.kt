/*
 * Backs a list widget with a room list it never changes. The count and items come straight from
 * that list, item ids are positions, and each row shows one room's AREA_NAME in the shared
 * one-line text layout.
 */
package com.zaldara.smart.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.zaldara.smart.R
import com.zaldara.smart.mvp.device.model.dto.RoomListDto

/**
 * The rooms (areas) of a house for a bottom sheet, one AREA_NAME per line.
 */
class AreaAdapter(private val context: Context, private val list: List<RoomListDto.Room>) : BaseAdapter() {

    override fun getCount(): Int = list.size

    override fun getItem(position: Int): RoomListDto.Room = list[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled row is reused with only its text replaced. A fresh row is inflated without
        // being attached, because the parent adds it.
        val view = convertView
            ?: LayoutInflater.from(context).inflate(R.layout.item_common_text_layout, parent, false)
        view.findViewById<TextView>(R.id.tv_common_text).text = list[position].AREA_NAME
        return view
    }
}
