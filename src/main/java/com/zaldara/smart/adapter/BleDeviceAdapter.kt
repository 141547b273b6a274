/*
 * Collects scan results in an internal list and shows each one as a row with the device name and
 * MAC. addDevice and clearScanDevice change the list without refreshing the view, so the caller
 * must notify after calling them.
 */
package com.zaldara.smart.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.clj.fastble.data.BleDevice
import com.zaldara.smart.R

/**
 * The BLE devices found by a scan, each once (by MAC), with name and MAC. The page calls
 * notifyDataSetChanged after each change.
 */
class BleDeviceAdapter(private val context: Context) : BaseAdapter() {
    private val devices = ArrayList<BleDevice>()

    fun addDevice(device: BleDevice) {
        // If the MAC is already listed, the new result is dropped, so a device seen again keeps
        // its first entry and place. For example, two results for one MAC give one row.
        if (devices.none { it.mac == device.mac }) {
            devices.add(device)
        }
    }

    /**
     * Empties the list for a new scan; rows stay on screen until the next notify.
     */
    fun clearScanDevice() {
        devices.clear()
    }

    override fun getCount(): Int = devices.size

    override fun getItem(position: Int): BleDevice = devices[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView
            ?: LayoutInflater.from(context).inflate(R.layout.item_ble_device_layout, parent, false)
        view.findViewById<TextView>(R.id.tv_ble_device_name).text = devices[position].name
        view.findViewById<TextView>(R.id.tv_ble_device_mac).text = devices[position].mac
        return view
    }
}
