package com.zaldara.smart.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.zaldara.smart.R

/**
 * One centred line per choice of a bottom sheet; the page handles the click and reads its own
 * list.
 */
class CommonAdapter(private val context: Context, private val list: List<String>) : BaseAdapter() {

    override fun getCount(): Int = list.size

    override fun getItem(position: Int): String = list[position]

    /**
     * The position doubles as the id; the list has no stable ids.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled row keeps its old text until the next line sets the text for this position.
        val view = convertView
            ?: LayoutInflater.from(context).inflate(R.layout.item_common_text_layout, parent, false)
        view.findViewById<TextView>(R.id.tv_common_text).text = list[position]
        return view
    }
}
