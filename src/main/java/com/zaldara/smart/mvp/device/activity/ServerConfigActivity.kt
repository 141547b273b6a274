/*
 * Takes a server IP and port from two fields, validates them, saves them in shared preferences
 * and, when a device MAC came in the intent, connects to that device to send them. Saving in
 * onClick opens a loading dialog, registers this activity through setServerConfigBack and starts
 * the connection. bleConnectedSuccess then builds and writes the command, and bleSendData reports
 * a matching reply.
 */
package com.zaldara.smart.mvp.device.activity

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.zaldara.smart.R
import com.zaldara.smart.hardware.BTcpEntity
import com.zaldara.smart.ui.BaseActivity
import com.zaldara.smart.utils.Sharedpreference
import com.zaldara.smart.utils.TimeUtil

import java.util.regex.Pattern

class ServerConfigActivity : BaseActivity(), View.OnClickListener, BaseActivity.BleBack {


    /**
     * MAC of the device to configure, taken from the "ble_mac" extra; when it is empty, saving
     * only stores the values and no Bluetooth work starts.
     */
    private var bleMac = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_server_config_layout)
        initView()
    }

    private fun initView() {
        bleMac = intent.getStringExtra("ble_mac")

        findViewById<ImageView>(R.id.iv_device_type_back).setOnClickListener(this)
        findViewById<TextView>(R.id.server_config_save).setOnClickListener(this)
        // Previously saved values prefill the fields; missing or empty entries leave the fields as
        // the layout defines them.
        var savedIp = Sharedpreference.getInstance(this).getstring("server_ip")
        var savedPort = Sharedpreference.getInstance(this).getstring("server_port")
        if (!savedIp.isNullOrEmpty()) {
            findViewById<EditText>(R.id.et_ipaddress).setText(savedIp)
        }
        if (!savedPort.isNullOrEmpty()) {
            findViewById<EditText>(R.id.et_port).setText(savedPort)
        }
    }

    override fun onClick(v: View) {
        if (v == findViewById<ImageView>(R.id.iv_device_type_back)) {
            finish()
        } else if (v == findViewById<TextView>(R.id.server_config_save)) {

            var ip = findViewById<EditText>(R.id.et_ipaddress).text.toString()

            var port = findViewById<EditText>(R.id.et_port).text.toString()



            // Port is checked before IP, so with both empty only the port message shows. The
            // port must be a number from 1 to 65535, as the command carries it in two bytes.
            if (port.isEmpty()) {
                Toast.makeText(this, "端口号不能为空", Toast.LENGTH_SHORT).show()
                return
            }
            // toIntOrNull gives null for text such as "80a" or a number beyond Int, and null is
            // never in the range, so both fail, while "8080" passes.
            if (port.toIntOrNull() !in 1..65535) {
                Toast.makeText(this, "请输入正确的端口号", Toast.LENGTH_SHORT).show()
                return
            }
            if (ip.isEmpty()) {
                Toast.makeText(this, "IP地址不能为空", Toast.LENGTH_SHORT).show()
                return
            }

            var isRightIP = checkIP(ip)

            // This screen stores the values only after every check has passed.
            if (isRightIP) {
                Sharedpreference.getInstance(this).setstring("server_ip", ip)
                Sharedpreference.getInstance(this).setstring("server_port", port)
                if (bleMac.isNotEmpty()) {
                    // The dialog and the callback registration come before startConnectBle, so
                    // they are in place when the connection result arrives.
                    showLoadingDialog()
                    setServerConfigBack(this)
                    if (bleMac.length > 0) startConnectBle(bleMac)
                }

            } else {
                Toast.makeText(this, "请输入正确的IP地址", Toast.LENGTH_SHORT).show()
            }


        }
    }


    override fun bleConnectedSuccess() {
        var ip = findViewById<EditText>(R.id.et_ipaddress).text.toString()
        var port = findViewById<EditText>(R.id.et_port).text.toString()

        // Takes exactly four numeric parts of 0-255, which is all that checkIP lets through.
        var ipParts = ip.split(".")

        var data =
            "06" + String.format("%02x", ipParts[0].toInt()).toUpperCase() + String.format(
                "%02x",
                ipParts[1].toInt()
            ).toUpperCase() +
                    String.format("%02x", ipParts[2].toInt())
                        .toUpperCase() + String.format("%02x", ipParts[3].toInt())
                        .toUpperCase() + String.format("%04x", port.toInt())
                        .toUpperCase()

        var entity = BTcpEntity()
        entity.cmd = "0001"
        entity.mod = "0001"
        entity.sn = "000000000000"
        entity.data = data + TimeUtil.getTimeSign().toString(16)
        Thread.sleep(100)

        writeDataToBleDevice(entity.toString())
        Log.e("yyy", "蓝牙连接成功，开始设置 : $entity")
    }

    override fun bleSendData(sendData: String) {
        var reply = sendData.trim()
        // Characters 26 to 29 of the trimmed reply are taken as its command; only 0001, the
        // command sent in bleConnectedSuccess, shows a toast, and other codes are ignored.
        var cmd = reply.substring(26, 30)
        Log.e("yyy", "---收到数据cmd ： $sendData")
        Log.e("yyy", "---收到数据cmd ： $cmd")
        when (cmd) {
            "0001" -> {
                Toast.makeText(this, "设置成功", Toast.LENGTH_SHORT).show()
            }

        }
    }

    private fun checkIP(str: String): Boolean {
        //验证ip地址的正则表达式
        var rexp: Pattern =
            Pattern.compile("^((\\d|[1-9]\\d|1\\d\\d|2[0-4]\\d|25[0-5])\\.){3}(\\d|[1-9]\\d|1\\d\\d|2[0-4]\\d|25[0-5])$");
        return rexp.matcher(str).matches()
    }

    /**
     * This and the following callbacks are required by BleBack but do nothing on this screen.
     */
    override fun bleStartConnect() {

    }

    override fun bleConnectFail() {

    }

    override fun bleWriteSuccess() {

    }

    override fun bleWriteFail() {

    }

    override fun bleDisConnected() {

    }

    override fun bleSendDataFail() {

    }

    override fun bleToPhone() {

    }

    override fun phoneToBle() {

    }

    override fun tcpToPhone() {

    }

    override fun phoneToTcp() {

    }
}
