/*
 * Shows a menu of device types the user can add to the house named by the "house_id" extra. Each
 * type has a row, a label, an icon and a next arrow, and all four views open the same add screen
 * with the house id. The "devmac" and "devsn" preferences are emptied in initView and on every
 * resume. That way, any add flow started from here begins without values from a previous one. The
 * search icon requests Bluetooth before opening the search screen. The companion object keeps a
 * reference to the most recently created instance.
 */
package com.zaldara.smart.mvp.device.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.clj.fastble.BleManager
import com.zaldara.smart.R
import com.zaldara.smart.ui.BaseActivity
import com.zaldara.smart.utils.Sharedpreference

class DeviceTypeActivity : BaseActivity(), View.OnClickListener {
    /**
     * The default is replaced in initView; a missing "house_id" extra makes the !! throw, so the
     * default is never sent on.
     */
    private var houseId = "-1"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_type_layout)
        // Set before initView, so it points at this instance even if initView throws.
        instance = this
        initView()
    }

    private fun initView() {
        houseId = intent.getStringExtra("house_id")!!
        findViewById<ImageView>(R.id.iv_device_type_back).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rl_device_type_lock).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_device_type_lock).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_device_type_lock).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_device_type_lock_next).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rl_device_type_electricity_meter).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_device_type_electricity_meter).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_device_type_electricity_meter).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_device_type_electricity_meter_next).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_device_type_water_meter).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rl_device_type_water_meter).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_device_type_water_meter_next).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_device_type_water_meter).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rl_device_type_gate_way).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_device_type_gate_way).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_device_type_gate_way).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_device_type_gate_way_next).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_search).setOnClickListener(this)
        // onResume runs right after onCreate, so on first display these keys are cleared twice.
        // Clearing on resume also covers coming back from a child add screen.
        Sharedpreference.getInstance(this).setstring("devmac","")
        Sharedpreference.getInstance(this).setstring("devsn","")
    }


    override fun onResume() {
        super.onResume()
        Sharedpreference.getInstance(this).setstring("devmac","")
        Sharedpreference.getInstance(this).setstring("devsn","")
    }

    /**
     * Matches by identity against views looked up again on each click. findViewById returns the
     * same view object each time, so === works. The branches are tested in order, and the first
     * match wins.
     */
    override fun onClick(v: View) {
        if (v === findViewById<ImageView>(R.id.iv_device_type_back)) {
            finish()
        } else if (v === findViewById<RelativeLayout>(R.id.rl_device_type_lock)
            || v === findViewById<TextView>(R.id.tv_device_type_lock)
            || v === findViewById<ImageView>(R.id.iv_device_type_lock)
            || v === findViewById<ImageView>(R.id.iv_device_type_lock_next)
        ) {
            val intent = Intent(this@DeviceTypeActivity, AddIntelligentLockActivity::class.java)
            intent.putExtra("house_id", houseId)
            // Every launch from this screen sets FLAG_ACTIVITY_NEW_TASK and passes houseId.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        } else if (v === findViewById<RelativeLayout>(R.id.rl_device_type_electricity_meter)
            || v === findViewById<TextView>(R.id.tv_device_type_electricity_meter)
            || v === findViewById<ImageView>(R.id.iv_device_type_electricity_meter)
            || v === findViewById<ImageView>(R.id.iv_device_type_electricity_meter_next)
        ) {
            val intent = Intent(this@DeviceTypeActivity, AddElectricMeterActivity::class.java)
            intent.putExtra("house_id", houseId)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        } else if (v === findViewById<ImageView>(R.id.iv_device_type_water_meter)
            || v === findViewById<RelativeLayout>(R.id.rl_device_type_water_meter)
            || v === findViewById<ImageView>(R.id.iv_device_type_water_meter_next)
            || v === findViewById<TextView>(R.id.tv_device_type_water_meter)
        ) {
            // Water meter items have no action
        } else if (v === findViewById<RelativeLayout>(R.id.rl_device_type_gate_way)
            || v === findViewById<TextView>(R.id.tv_device_type_gate_way)
            || v === findViewById<ImageView>(R.id.iv_device_type_gate_way)
            || v === findViewById<ImageView>(R.id.iv_device_type_gate_way_next)
        ) {
            val intent = Intent(this@DeviceTypeActivity, AddIntelligentLockGateWayActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.putExtra("house_id", houseId)
            startActivity(intent)
        } else if (v === findViewById<ImageView>(R.id.iv_search)) {
            // startActivity follows at once and does not wait on any result from this request.
            BleManager.getInstance().enableBluetooth()
            val intent = Intent(this@DeviceTypeActivity, AddDevBySearchActivity::class.java)
            intent.putExtra("house_id", houseId)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        }
    }

    companion object {
        /**
         * Set in onCreate to the latest created instance and never cleared, so
         * it can still point at this activity after it finishes.
         */
        var instance: DeviceTypeActivity? = null
    }
}
