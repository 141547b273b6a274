/*
 * Forwards the ble_mac extra from the launching intent to one of two next screens: the lock row
 * leads to ServerConfigActivity and the gate way row to SysDevInfoActivity. Each row registers
 * four views on the same handler, so a tap on any part of the row behaves the same.
 */
package com.zaldara.smart.mvp.device.activity

import android.content.Intent
import android.os.Bundle
import android.view.View

import com.zaldara.smart.R
import com.zaldara.smart.ui.BaseActivity
import kotlinx.android.synthetic.main.activity_factory_set_layout.*

class FactorySetActivity : BaseActivity(), View.OnClickListener {

    // Stays empty until initView copies the ble_mac extra, and every forwarded intent reuses this
    // value.
    private var bleMac = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_factory_set_layout)
        initView()
    }

    private fun initView() {
        bleMac = this.intent.getStringExtra("ble_mac")
        iv_device_type_back.setOnClickListener(this)
        rl_device_type_lock.setOnClickListener(this)
        tv_device_type_lock.setOnClickListener(this)
        iv_device_type_lock.setOnClickListener(this)
        iv_device_type_lock_next.setOnClickListener(this)

        rl_device_type_gate_way.setOnClickListener(this)
        tv_device_type_gate_way.setOnClickListener(this)
        iv_device_type_gate_way.setOnClickListener(this)
        iv_device_type_gate_way_next.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        // Back only finishes this screen; nothing is returned to the caller.
        if(v == iv_device_type_back) {
            this.finish()
        } else if(v == rl_device_type_lock || v == tv_device_type_lock
            || v == iv_device_type_lock || v == iv_device_type_lock_next) {
            // Both branches forward the same ble_mac extra, and only the target activity differs.
            val intent = Intent(this, ServerConfigActivity::class.java)
            intent.putExtra("ble_mac", bleMac)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        } else if(v == rl_device_type_gate_way || v == tv_device_type_gate_way
            || v == iv_device_type_gate_way || v == iv_device_type_gate_way_next) {
            val intent = Intent(this, SysDevInfoActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.putExtra("ble_mac", bleMac)
            startActivity(intent)
        }
    }
}
