/*
 * Lets the user open a card for a device over NFC or over Bluetooth, using the serial and BLE MAC
 * passed in as intent extras. A tap on any view in the NFC group starts NfcOpenCardActivity with
 * the serial. A tap in the Bluetooth group first runs a chain of checks: MAC present, BLE
 * supported, adapter on, and GPS on from Android M. BluetoothOpenCardActivity starts with both
 * values only when every check passes.
 */
package com.zaldara.smart.mvp.device.activity

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.nfc.NfcAdapter
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Toast

import com.clj.fastble.BleManager
import com.zaldara.smart.R
import com.zaldara.smart.ui.BaseActivity

import kotlinx.android.synthetic.main.activity_add_card_layout.*

class AddCardActivity : BaseActivity(), View.OnClickListener {

    // Filled from the launching intent in initView; the empty default holds only until then.
    private var devSn = ""
    private var bleMac = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_card_layout)
        initView()
    }

    private fun initView() {
        iv_add_card_back.setOnClickListener(this)

        rl_nfc.setOnClickListener(this)
        ll_nfc.setOnClickListener(this)
        tv_nfc_1.setOnClickListener(this)
        iv_nfc.setOnClickListener(this)
        tv_nfc_2.setOnClickListener(this)

        rl_bluetooth.setOnClickListener(this)
        iv_bluetooth.setOnClickListener(this)
        ll_bluetooth.setOnClickListener(this)
        tv_bluetooth_1.setOnClickListener(this)
        tv_bluetooth_2.setOnClickListener(this)

        // Both extras are expected. A missing one makes getStringExtra return null, and Kotlin's
        // null check on these String fields turns that into an exception here.
        devSn = intent.getStringExtra("dev_sn")
        bleMac = intent.getStringExtra("ble_mac")

    }

    override fun onClick(v: View) {
        when(v){
            iv_add_card_back -> finish()
            // All five views of the NFC row lead to the same action, so a tap anywhere on the row
            // counts.
            rl_nfc,ll_nfc,tv_nfc_1,iv_nfc,tv_nfc_2 -> {
                NfcAdapter.getDefaultAdapter(this)
                startActivity(Intent(this, NfcOpenCardActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("dev_sn", devSn))
            }
            rl_bluetooth,iv_bluetooth,ll_bluetooth,tv_bluetooth_1,tv_bluetooth_2 -> {
                // Each check shows a toast and returns early, so at most one message appears per
                // tap and the later checks are skipped.
                if (bleMac.length <= 0){
                    Toast.makeText(this, "设备蓝牙信息有误", Toast.LENGTH_SHORT).show()
                    return
                }
                if (!BleManager.getInstance().isSupportBle){
                    Toast.makeText(this, "设备不支持BLE蓝牙功能", Toast.LENGTH_SHORT).show()
                    return
                }
                if (BluetoothAdapter.getDefaultAdapter() == null || !BluetoothAdapter.getDefaultAdapter().isEnabled){
                    Toast.makeText(this, "请打开蓝牙后再试", Toast.LENGTH_SHORT).show()
                    return
                }
                // From Android M, BLE scanning needs location, so the GPS provider must be on;
                // older versions skip this check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !checkGPSIsOpen()){
                    Toast.makeText(this, "使用蓝牙需要开启GPS定位功能", Toast.LENGTH_SHORT).show()
                    return
                }
                startActivity(Intent(this, BluetoothOpenCardActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("ble_mac", bleMac).putExtra("dev_sn", devSn))
            }
        }
    }

    // Reports only whether the GPS provider is enabled; other location providers being on does not
    // count.
    private fun checkGPSIsOpen(): Boolean {
        val locationManager: LocationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }
}
