/*
 * Collects a Wi-Fi SSID and password, encodes them as length-prefixed hex, and sends them over
 * Bluetooth LE to the device named by the intent extras. The SSID field and any saved password are
 * filled either in onCreate, if location and Wi-Fi permissions are already held, or in
 * onPermissionsGranted. Tapping subOk builds netData, registers this activity as the BLE callback
 * and starts the connection. bleConnectedSuccess then writes a "1013" command carrying netData. A
 * reply whose command field is "1013" closes this screen and two earlier ones.
 */
package com.zaldara.smart.mvp.device.activity

import android.Manifest
import android.content.Context
import android.net.wifi.WifiManager
import android.os.Bundle
import android.text.InputType
import android.text.Selection
import android.text.Spannable
import android.util.Log
import android.view.View
import android.widget.Toast

import com.zaldara.smart.R
import com.zaldara.smart.hardware.BTcpEntity
import com.zaldara.smart.ui.BaseActivity
import com.zaldara.smart.utils.Sharedpreference
import com.zaldara.smart.utils.TimeUtil

import kotlinx.android.synthetic.main.activity_electric_meter_net_config_layout.*

import pub.devrel.easypermissions.EasyPermissions

/**
 * 智能电表配网
 */
class NetConfigActivity : BaseActivity(), View.OnClickListener, EasyPermissions.PermissionCallbacks,
    BaseActivity.BleBack {
    /**
     * Assigned only once permissions are held or granted; connectWifiSsid reads through its own
     * local instance instead.
     */
    private lateinit var wifiManager: WifiManager
    /**
     * Written by the subOk click and read in bleConnectedSuccess; reading it before any click
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var netData: String
    /**
     * True while the password is shown as plain text.
     */
    private var isEye = false
    private var bleMac = ""
    private var devSn = ""
    private var is_gateway = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_electric_meter_net_config_layout)
        val perms = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.CHANGE_WIFI_STATE
        )
        // Without the permissions, the connection info is not read here; the same fill runs later
        // in onPermissionsGranted.
        if (EasyPermissions.hasPermissions(this, *perms)) {
            wifiManager = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
            val wifiinfo = wifiManager.connectionInfo
            Log.e("KKK", wifiinfo.toString())
            // Android reports the SSID wrapped in quotes, so repStr strips them before display and
            // before the preference lookup.
            if (wifiinfo.ssid.length > 0) {
                tv_electric_meter_net_config_wifi_name.text = repStr(wifiinfo.ssid)// 默认连接当前环境的wifi
                val wifiPsd =
                    Sharedpreference.getInstance(this).getstring(tv_electric_meter_net_config_wifi_name.text.toString())
                if (wifiPsd.length > 0) {
                    et_electric_meter_net_config_wifi_psd.setText(wifiPsd)
                }
            }
        } else {
            EasyPermissions.requestPermissions(this, "需要获取定位权限", 1, *perms)
        }
        // Runs whatever the permission state, and replaces the SSID text set above with the value
        // from connectWifiSsid.
        initView()
    }

    private fun initView() {
        iv_electric_meter_net_config_back.setOnClickListener(this)
        tv_electric_meter_net_config_commit.setOnClickListener(this)
        subOk.setOnClickListener(this)
        eye.setOnClickListener(this)

        // A missing "dev_sn" or "ble_mac" extra makes !! throw NullPointerException and stops the
        // activity during onCreate.
        devSn = intent.getStringExtra("dev_sn")!!
        bleMac = intent.getStringExtra("ble_mac")!!

        tv_electric_meter_net_config_wifi_name.text = repStr(connectWifiSsid!!)// 默认连接当前环境的wifi
        val wifiPsd = Sharedpreference.getInstance(this).getstring(connectWifiSsid)
        if (wifiPsd.isNotEmpty()) {
            et_electric_meter_net_config_wifi_psd.setText(wifiPsd)
        }
    }

    // 去掉SSID两端的引号
    private fun repStr(str: String): String {
        // For example, "\"Home\"" becomes "Home", while "Home" is returned unchanged.
        return if (str.startsWith("\"") && str.endsWith("\"")) str.substring(
            1,
            str.length - 1
        ) else str
    }

    /**
     * 将字符串转换成ASC码
     */
    fun stringToAscii(value: String): String {

        val sbu = StringBuffer()
        // Example: "ab" gives bytes 0x61 0x62 and the result "6162"; a character that takes two
        // UTF-8 bytes adds four hex digits.
        val chars = value.toByteArray(Charsets.UTF_8) //将字符串转为UTF-8字节数组
        for (i in chars.indices) {
            if (i != chars.size - 1) {
                // Each UTF-8 byte is written as two lowercase hex digits, with no separator;
                // appending "" adds nothing.
                sbu.append(String.format("%02x", chars[i].toInt() and 0xff)).append("") //将10进制转化为16进制
            } else {
                sbu.append(String.format("%02x", chars[i].toInt() and 0xff))
            }
        }

        return sbu.toString()
    }

    override fun onClick(v: View) {
        if (v === iv_electric_meter_net_config_back) {
            finish()
        } else if (v === eye) {
            // Each tap flips between masked and visible input and swaps the eye icon to match.
            if (isEye) {
                et_electric_meter_net_config_wifi_psd.inputType =
                    InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                eye.setBackgroundResource(R.mipmap.passw_display)
                isEye = false
            } else {
                et_electric_meter_net_config_wifi_psd.inputType =
                    InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                eye.setBackgroundResource(R.mipmap.passw_show)
                isEye = true
            }
            // Changing inputType can move the cursor, so it is put back at the end of the text.
            if (et_electric_meter_net_config_wifi_psd.text is Spannable) {
                Selection.setSelection(
                    et_electric_meter_net_config_wifi_psd.text as Spannable,
                    et_electric_meter_net_config_wifi_psd.text.length
                )
            }
        } else if (v === subOk) {// 开始配网
            if (tv_electric_meter_net_config_wifi_name.text.isEmpty()) {
                Toast.makeText(this, "请打开wifi", Toast.LENGTH_SHORT).show()
                finish()
            }
            if (et_electric_meter_net_config_wifi_psd.text.isEmpty()) {
                Toast.makeText(this, "wifi密码不能为空", Toast.LENGTH_SHORT).show()
                return
            }
            val ssid: String = tv_electric_meter_net_config_wifi_name.text.toString()
            val password: String = et_electric_meter_net_config_wifi_psd.text.toString()
            // The password is remembered under its SSID so that a later visit can fill it in.
            Sharedpreference.getInstance(this).setstring(ssid, password)
            var sidHex: String = stringToAscii(ssid)
            var pdHex: String = stringToAscii(password)
            // Each byte becomes exactly two hex digits, so the hex length is always even and this
            // padding does not trigger.
            if (sidHex.length % 2 != 0) {
                sidHex = "0$sidHex"
            }
            if (pdHex.length % 2 != 0) {
                pdHex = "0$pdHex"
            }
            // Length is the byte count, half the hex length, as two uppercase hex digits; it only
            // fits one byte up to 255 bytes.
            val slen = String.format("%02x", sidHex.length / 2).toUpperCase()
            val plen = String.format("%02x", pdHex.length / 2).toUpperCase()
            // Example: SSID "ab" and password "1234" give slen "02", sidHex "6162", plen "04" and
            // pdHex "31323334", so netData is "0261620431323334".
            netData = "$slen$sidHex$plen$pdHex"

            Log.e("yyy", "sid---$sidHex")
            Log.e("yyy", "slen---$slen")
            Log.e("yyy", "plen---$plen")

            try {
                // With an empty bleMac, no dialog is shown and nothing is sent.
                if (bleMac.isNotEmpty()) {
                    showLoadingDialog()
                    // Registers this activity so that the BleBack callbacks below receive the
                    // connection events.
                    setNetConfigBack(this)
                    startConnectBle(bleMac.trim())
                }
            } catch (e: Exception) {
                Log.e("yyy", "-Exception--$e")
            }
        }
    }

    /**
     * Queries the Wi-Fi service on every access and returns the SSID still quoted.
     */
    private val connectWifiSsid: String?
        get() {
            val wifiManager =
                getSystemService(Context.WIFI_SERVICE) as WifiManager
            val wifiinfo = wifiManager.connectionInfo
            Log.d("wifiInfo------", wifiinfo.toString())
            Log.d("SSID------", wifiinfo.ssid)
            return wifiinfo.ssid
        }

    /**
     * Reached from EasyPermissions after a grant, and repeats the SSID and password fill from
     * onCreate.
     */
    override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
        wifiManager = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
        val wifiinfo = wifiManager.connectionInfo
        if (wifiinfo.ssid.length > 0) {
            tv_electric_meter_net_config_wifi_name.text = repStr(wifiinfo.ssid)// 默认连接当前环境的wifi
            val wifiPsd =
                Sharedpreference.getInstance(this).getstring(tv_electric_meter_net_config_wifi_name.text.toString())
            if (wifiPsd.length > 0) {
                et_electric_meter_net_config_wifi_psd.setText(wifiPsd)
            }
        }
    }

    override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {}
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Hands the result to EasyPermissions, which then calls onPermissionsGranted or
        // onPermissionsDenied.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    override fun phoneToBle() {

    }

    override fun bleStartConnect() {

    }

    override fun bleConnectedSuccess() {
        var entity = BTcpEntity()
        entity.cmd = "1013"
        entity.mod = "0001"
        entity.sn = devSn
        // The payload is netData followed by the time sign in lowercase hex; for example, a sign
        // of 255 adds "ff".
        entity.data = netData + TimeUtil.getTimeSign().toString(16)
        // Blocks the calling thread for 100 ms before the write.
        Thread.sleep(100)
        writeDataToBleDevice(entity.toString())
        Log.e("yyy", "蓝牙连接成功，开始蓝牙配网")
    }

    override fun bleWriteSuccess() {

    }

    override fun bleWriteFail() {

    }

    override fun bleConnectFail() {
        // Closes the loading dialog opened in onClick; no reconnect is attempted here.
        dissMissLoadingDialog()
        Log.e("yyy", "连接蓝牙失败，开始重新连接...")
        Toast.makeText(this, "连接失败，请重试！", Toast.LENGTH_LONG).show()
    }

    override fun bleDisConnected() {

    }

    override fun bleToPhone() {

    }

    override fun bleSendData(sendData: String) {
        val recvMsg = sendData.trim()
        // The command is characters 26 to 29 of the trimmed reply; a reply shorter than 30
        // characters throws StringIndexOutOfBoundsException.
        val cmd: String = recvMsg.substring(26, 30)
        Log.e("yyy", "收到数据cmd ： $sendData")
        Log.e("yyy", "收到数据cmd ： $cmd")
        // Only "1013", the command this screen sends, is handled; any other reply is logged and
        // ignored.
        when (cmd) {
            "1013" -> {
                Toast.makeText(this, "配置成功！", Toast.LENGTH_LONG).show()
                // Each earlier screen is closed only if its static instance is non-null.
                DeviceTypeActivity.instance?.finish()
                AddDevBySearchActivity.instance?.finish()
                finish()
            }
        }
    }

    override fun bleSendDataFail() {

    }

    override fun tcpToPhone() {

    }

    override fun phoneToTcp() {

    }
}
