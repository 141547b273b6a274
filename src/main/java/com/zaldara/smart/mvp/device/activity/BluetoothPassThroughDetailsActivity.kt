/*
 * Connects to the Bluetooth device whose MAC arrives in the "ble_mac" extra. It then flashes four
 * arrows while data moves between the device, the phone and the TCP side. BaseActivity reports
 * connection and transfer events through the BleBack callbacks registered in onCreate. Each
 * transfer callback turns its arrow blue and posts a delayed message, and the handler turns that
 * arrow gray again 1500 ms later. A loading dialog stays up until a connect success, connect
 * failure or disconnect callback. Data from uploadDataSuccess is forwarded to the device.
 */
package com.zaldara.smart.mvp.device.activity

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import com.zaldara.smart.R
import com.zaldara.smart.mvp.device.model.dto.BluetoothDataDto
import com.zaldara.smart.ui.BaseActivity
import com.zaldara.smart.utils.ToastUtils

class BluetoothPassThroughDetailsActivity : BaseActivity(), View.OnClickListener, BaseActivity.BleBack {
    private var bleMac:String = ""
    /**
     * Each message code names one arrow, so the handler knows which icon to reset; the four values
     * must stay distinct.
     */
    private val MSG_BLE_TO_PHONE = 1
    private val MSG_PHONE_TO_BLE = 2
    /**
     * Assigned in onCreate before setPassThroughDetailsBack registers the callbacks, so any
     * transfer callback that posts to it finds it initialized.
     */
    private lateinit var handler: Handler
    private val MSG_PHONE_TO_TCP = 3
    private val MSG_TCP_TO_PHONE = 4

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bluetooth_passthrough_details_layout)
        initView()

        // Resets the transfer indicator arrows to gray after they were highlighted
        handler = @SuppressLint("HandlerLeak")
        // Created on the UI thread in onCreate, so handleMessage runs there and may touch views.
        object : Handler() {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                if (MSG_BLE_TO_PHONE == msg.what) {
                    findViewById<ImageView>(R.id.iv_ble_to_phone).setBackgroundResource(R.mipmap.icon_gray_up)
                } else if (MSG_PHONE_TO_BLE == msg.what) {
                    findViewById<ImageView>(R.id.iv_phone_to_ble).setBackgroundResource(R.mipmap.icon_gray_down)
                } else if (MSG_TCP_TO_PHONE == msg.what) {
                    findViewById<ImageView>(R.id.iv_tcp_to_phone).setBackgroundResource(R.mipmap.icon_gray_up)
                } else if (MSG_PHONE_TO_TCP == msg.what) {
                    findViewById<ImageView>(R.id.iv_phone_to_tcp).setBackgroundResource(R.mipmap.icon_gray_down)
                }
            }
        }

        // The dialog is dismissed by bleConnectedSuccess, bleConnectFail or bleDisConnected;
        // bleStartConnect leaves it showing.
        showLoadingDialog()
        setPassThroughDetailsBack(this)
        // initView may already have called finish() for an empty MAC, but onCreate keeps running,
        // so this check is what skips the connect attempt.
        if (bleMac.isNotEmpty()) {
            startConnectBle(bleMac)
        }
    }

    private fun initView() {
        findViewById<ImageView>(R.id.iv_bluetooth_back).setOnClickListener(this)
        // The caller must pass "ble_mac"; if the extra is missing, the !! throws.
        bleMac = intent.getStringExtra("ble_mac")!!
        if (bleMac.isEmpty()) {
            Toast.makeText(this, "门锁信息有误", Toast.LENGTH_SHORT).show()
            // finish() does not return from onCreate; the handler setup and callback registration
            // below still run.
            finish()
        }
    }

    override fun onClick(v: View) {
        if (v === findViewById<ImageView>(R.id.iv_bluetooth_back)) {
            finish()
        }
    }

    override fun bleStartConnect() {

    }

    override fun bleConnectedSuccess() {
        dissMissLoadingDialog()
    }

    override fun bleConnectFail() {
        dissMissLoadingDialog()
        // Shows a connect-failure toast after the dialog closes.
        ToastUtils.show(this, "门锁连接失败,请稍后再试", 1)
    }

    override fun bleDisConnected() {
        dissMissLoadingDialog()
    }

    override fun bleWriteFail() {}
    override fun bleWriteSuccess() {}
    override fun bleToPhone() {
        findViewById<ImageView>(R.id.iv_ble_to_phone).setBackgroundResource(R.mipmap.icon_blue_up)
        // Each transfer posts its own reset message. With transfers at t=0 and t=1000 ms, the
        // first message grays the arrow at 1500 ms, and the second grays it again at 2500.
        handler.sendEmptyMessageDelayed(MSG_BLE_TO_PHONE,1500)
    }

    override fun phoneToBle() {
        findViewById<ImageView>(R.id.iv_phone_to_ble).setBackgroundResource(R.mipmap.icon_blue_down)
        handler.sendEmptyMessageDelayed(MSG_PHONE_TO_BLE,1500)
    }

    override fun phoneToTcp() {
        findViewById<ImageView>(R.id.iv_phone_to_tcp).setBackgroundResource(R.mipmap.icon_blue_down)
        handler.sendEmptyMessageDelayed(MSG_PHONE_TO_TCP,1500)
    }

    override fun tcpToPhone() {
        findViewById<ImageView>(R.id.iv_tcp_to_phone).setBackgroundResource(R.mipmap.icon_blue_up)
        handler.sendEmptyMessageDelayed(MSG_TCP_TO_PHONE,1500)
    }

    override fun uploadDataSuccess(bluetoothData: BluetoothDataDto.BluetoothData) {
        super.uploadDataSuccess(bluetoothData)
        Log.e("KKK","uploadDataSuccess")
        // Only non-empty payloads are written to the device.
        if (bluetoothData.data.isNotEmpty()){
            writeDataToBleDevice(bluetoothData.data)
        }
    }

    override fun bleSendData(sendData: String) {

    }

    override fun bleSendDataFail() {

    }
}
