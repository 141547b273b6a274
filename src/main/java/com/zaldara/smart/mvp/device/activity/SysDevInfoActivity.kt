/*
 * Collects a 12-character device serial number from three input fields, sends it over Bluetooth LE
 * to the device whose address arrives in the launching intent, and uploads the device's reported
 * hardware and software versions to the server. The flow runs commit click, then save inputs, then
 * connectBle, then enable notify on an fff1 characteristic and write a 0000 request through
 * writeDataToBle, then reply chunks gathered in receivedHexBuilder, then the
 * sendDataCountDownTimer tick, then hwUploadBaseInfo. The fields isConnected, bleDevice, devSn and
 * isUploading carry state between these steps. Two saved sets of serial parts exist, chosen by the
 * persisted settype value.
 */
package com.zaldara.smart.mvp.device.activity

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleGattCallback
import com.clj.fastble.callback.BleNotifyCallback
import com.clj.fastble.callback.BleScanCallback
import com.clj.fastble.callback.BleWriteCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException
import com.clj.fastble.utils.HexUtil
import com.google.gson.Gson
import com.zaldara.smart.R
import com.zaldara.smart.constant.CommonResultDo
import com.zaldara.smart.constant.SERVER
import com.zaldara.smart.hardware.BTcpEntity
import com.zaldara.smart.hardware.CommonParser
import com.zaldara.smart.mvp.device.model.dto.BluetoothDataDto
import com.zaldara.smart.ui.BaseActivity
import com.zaldara.smart.utils.SharedPreferencesUtils
import com.zaldara.smart.utils.Sharedpreference
import com.zaldara.smart.utils.StringUtil
import com.zaldara.smart.utils.TimeUtil
import com.zaldara.smart.utils.ToastUtils

import net.tsz.afinal.FinalHttp
import net.tsz.afinal.http.AjaxCallBack
import net.tsz.afinal.http.AjaxParams

import org.json.JSONObject

class SysDevInfoActivity : BaseActivity(), View.OnClickListener, BaseActivity.BleBack {

    /**
     * Set only by the connection callback in connectBle; writeDataToBle does nothing unless this
     * is true and bleDevice is set.
     */
    var isConnected = false
    var bleDevice: BleDevice? = null
    /**
     * Created in initCountDownTimer from onCreate and cancelled in onDestroy, so onCreate must run
     * initCountDownTimer before either is used.
     */
    private lateinit var countDownTimer: CountDownTimer
    /**
     * Reset to false before each connection; onFinish of the receive timer reads it to decide
     * whether to disconnect.
     */
    private var isReceiveData = false
    private var isSendTimerStart = false
    /**
     * Required intent extra; an empty value stops the commit click before any save or connection.
     */
    private var bleMac = ""
    /**
     * Guard so that one reply upload runs at a time: set before hwUploadBaseInfo, cleared only
     * when the upload fails or the server answers with a code other than 100.
     */
    private var isUploading = false
    /**
     * Built on commit from the three fields (4 + 3 + 5 characters), then used in the 0000 request
     * and in the upload as DEV_SN.
     */
    var devSn: String = ""

    /**
     * initView reads the intent and saved inputs, and initCountDownTimer must run here because the
     * timers are lateinit and are started after writes and cancelled in onDestroy.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sys_dev_layout)
        initView()
        initCountDownTimer()
    }

    override fun onResume() {
        super.onResume()
    }

    private fun initView() {
        findViewById<ImageView>(R.id.iv_bluetooth_open_card_back).setOnClickListener(this)
        findViewById<TextView>(R.id.commit).setOnClickListener(this)

        // The !! throws if the intent lacks "ble_mac", so callers must always pass it.
        bleMac = intent.getStringExtra("ble_mac")!!


        // settype picks the saved set: 0 reads keys sn1..sn3, any other value reads gsn1..gsn3;
        // the matching radio button is checked to agree.
        var settype = Sharedpreference.getInstance(this).getint("settype")
        if (settype==0) {
            findViewById<RadioButton>(R.id.rb0).setChecked(true)
            findViewById<RadioButton>(R.id.rb1).setChecked(false)
            // The fields are filled only when all three saved parts are non-empty; a partly saved
            // set leaves the fields as the layout has them.
            if (Sharedpreference.getInstance(this).getstring("sn1").length > 0) {
                if (Sharedpreference.getInstance(this).getstring("sn2").length > 0) {
                    if (Sharedpreference.getInstance(this).getstring("sn3").length > 0) {
                        findViewById<EditText>(R.id.e1).setText(Sharedpreference.getInstance(this).getstring("sn1"))
                        findViewById<EditText>(R.id.e2).setText(Sharedpreference.getInstance(this).getstring("sn2"))
                        findViewById<EditText>(R.id.e3).setText(Sharedpreference.getInstance(this).getstring("sn3"))
                    }
                }
            }
        }else{
            findViewById<RadioButton>(R.id.rb0).setChecked(false)
            findViewById<RadioButton>(R.id.rb1).setChecked(true)
            if (Sharedpreference.getInstance(this).getstring("gsn1").length > 0) {
                if (Sharedpreference.getInstance(this).getstring("gsn2").length > 0) {
                    if (Sharedpreference.getInstance(this).getstring("gsn3").length > 0) {
                        findViewById<EditText>(R.id.e1).setText(Sharedpreference.getInstance(this).getstring("gsn1"))
                        findViewById<EditText>(R.id.e2).setText(Sharedpreference.getInstance(this).getstring("gsn2"))
                        findViewById<EditText>(R.id.e3).setText(Sharedpreference.getInstance(this).getstring("gsn3"))
                    }
                }
            }
        }

        // Switching the radio button persists the new settype first, so the later commit saves
        // into the matching set, then refills the fields from that set under the same
        // all-three-present rule.
        findViewById<RadioGroup>(R.id.rg_mon).setOnCheckedChangeListener(object :
            RadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
                if (checkedId == findViewById<RadioButton>(R.id.rb0).id) {
                    // If the newly chosen set is incomplete, the fields keep the text typed for
                    // the other set.
                    Sharedpreference.getInstance(this@SysDevInfoActivity).setint("settype", 0)
                    if (Sharedpreference.getInstance(this@SysDevInfoActivity).getstring("sn1").length > 0) {
                        if (Sharedpreference.getInstance(this@SysDevInfoActivity).getstring("sn2").length > 0) {
                            if (Sharedpreference.getInstance(this@SysDevInfoActivity).getstring("sn3").length > 0) {
                                findViewById<EditText>(R.id.e1).setText(Sharedpreference.getInstance(this@SysDevInfoActivity).getstring("sn1"))
                                findViewById<EditText>(R.id.e2).setText(Sharedpreference.getInstance(this@SysDevInfoActivity).getstring("sn2"))
                                findViewById<EditText>(R.id.e3).setText(Sharedpreference.getInstance(this@SysDevInfoActivity).getstring("sn3"))
                            }
                        }
                    }
                } else if (checkedId == findViewById<RadioButton>(R.id.rb1).id) {
                    Sharedpreference.getInstance(this@SysDevInfoActivity).setint("settype", 1)
                    if (Sharedpreference.getInstance(this@SysDevInfoActivity).getstring("gsn1").length > 0) {
                        if (Sharedpreference.getInstance(this@SysDevInfoActivity).getstring("gsn2").length > 0) {
                            if (Sharedpreference.getInstance(this@SysDevInfoActivity).getstring("gsn3").length > 0) {
                                findViewById<EditText>(R.id.e1).setText(Sharedpreference.getInstance(this@SysDevInfoActivity).getstring("gsn1"))
                                findViewById<EditText>(R.id.e2).setText(Sharedpreference.getInstance(this@SysDevInfoActivity).getstring("gsn2"))
                                findViewById<EditText>(R.id.e3).setText(Sharedpreference.getInstance(this@SysDevInfoActivity).getstring("gsn3"))
                            }
                        }
                    }
                }
            }
        })
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * Back finishes the screen; commit validates the fields, saves them and starts the Bluetooth
     * exchange that ends in the server upload.
     */
    override fun onClick(v: View?) {
        when (v) {
            findViewById<ImageView>(R.id.iv_bluetooth_open_card_back) -> {
                finish()
            }
            findViewById<TextView>(R.id.commit) -> {

                if (findViewById<EditText>(R.id.e1).text.toString().isEmpty()) {
                    Toast.makeText(this, "请输入设备类型", Toast.LENGTH_SHORT).show()
                    return
                }
                if (findViewById<EditText>(R.id.e2).text.toString().isEmpty()) {
                    Toast.makeText(this, "请输入设备批次", Toast.LENGTH_SHORT).show()
                    return
                }
                if (findViewById<EditText>(R.id.e3).text.toString().isEmpty()) {
                    Toast.makeText(this, "请输入设备编号", Toast.LENGTH_SHORT).show()
                    return
                }
                // Lengths are counted in characters, so e1 must be exactly 4, e2 exactly 3 and e3
                // exactly 5; content is not checked to be hex.
                val e1 = findViewById<EditText>(R.id.e1).text.toString()
                if (e1.length != 4) {
                    Toast.makeText(this, "设备类型仅支持4位字符", Toast.LENGTH_SHORT).show()
                    return
                }
                val e2 = findViewById<EditText>(R.id.e2).text.toString()
                if (e2.length != 3) {
                    Toast.makeText(this, "设备批次仅支持3位字符", Toast.LENGTH_SHORT).show()
                    return
                }
                val e3 = findViewById<EditText>(R.id.e3).text.toString()
                if (e3.length != 5) {
                    Toast.makeText(this, "设备序列号仅支持5位字符", Toast.LENGTH_SHORT).show()
                    return
                }
                // With the checks above, the joined serial is always 4 + 3 + 5 = 12 characters, so
                // the next check holds whenever this line is reached.
                devSn =
                    findViewById<EditText>(R.id.e1).text.toString() + findViewById<EditText>(R.id.e2).text.toString() + findViewById<EditText>(
                        R.id.e3
                    ).text.toString()

                if (devSn.length != 12) {
                    Toast.makeText(this, "设备序列号仅支持12位", Toast.LENGTH_SHORT).show()
                    return
                }
                // Inputs are saved only when a target address exists, so a failed connection still
                // keeps them for the next visit.
                if (bleMac.isNotEmpty()) {

                    // Saves into the set named by the current settype, the same choice initView
                    // uses to refill the fields.
                    if (Sharedpreference.getInstance(this).getint("settype")==0){
                        Sharedpreference.getInstance(this).setstring("sn1",findViewById<EditText>(R.id.e1).text.toString())
                        Sharedpreference.getInstance(this).setstring("sn2",findViewById<EditText>(R.id.e2).text.toString())
                        Sharedpreference.getInstance(this).setstring("sn3",findViewById<EditText>(R.id.e3).text.toString())
                    }else{
                        Sharedpreference.getInstance(this).setstring("gsn1",findViewById<EditText>(R.id.e1).text.toString())
                        Sharedpreference.getInstance(this).setstring("gsn2",findViewById<EditText>(R.id.e2).text.toString())
                        Sharedpreference.getInstance(this).setstring("gsn3",findViewById<EditText>(R.id.e3).text.toString())
                    }
                    // The dialog stays up until a connection failure, an upload result or one of
                    // the BleBack failure callbacks dismisses it.
                    showLoadingDialog()
                    if (bleMac.length > 0) {
                        connectBle(bleMac)
                    }
                }
            }
        }
    }

    /**
     * onFailMsg, onSuccess and expiredToken each dismiss the loading dialog and show the message;
     * only onSuccess also closes the screen.
     */
    override fun onFailMsg(errorMsg: String) {
        dissMissLoadingDialog()
        Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show()
    }

    override fun onSuccess(successMsg: String) {
        dissMissLoadingDialog()
        Toast.makeText(this, successMsg, Toast.LENGTH_SHORT).show()
        finish()
    }

    override fun expiredToken(msg: String) {
        dissMissLoadingDialog()
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    override fun bleStartConnect() {
    }

    /**
     * Builds the same 0000 request as the connection callback in connectBle, but with sn set to
     * devSn instead of twelve zeros.
     */
    override fun bleConnectedSuccess() {
        // Length prefix in bytes as two hex digits: a 12-character devSn gives 12 / 2 = 6, hex
        // "6", padded to "06".
        var sSb = Integer.toHexString((devSn.length / 2))
        if (sSb.length == 1) {
            sSb = "0$sSb"
        }

        // For a serial such as "ABCD123A1B2C" the payload starts "06ABCD123A1B2C".
        sSb += devSn

        val entity = BTcpEntity()
        entity.cmd = "0000"
        entity.mod = "0001"
        entity.sn = devSn

        // The time sign is appended as lowercase hex without padding, so its width depends on the
        // value.
        var timeSign = TimeUtil.getTimeSign().toString(16)

        entity.data = sSb + timeSign
        // Blocks the calling thread for 100 ms before writing.
        Thread.sleep(100)
        writeDataToBle(entity.toString())
        Log.e("yyy", "蓝牙连接成功，0000 : $entity")
    }

    /**
     * Only dismisses the dialog and shows a toast; no retry is started here despite the log text.
     */
    override fun bleConnectFail() {
        dissMissLoadingDialog()
        Log.e("yyy", "连接蓝牙失败，开始重新连接...")
        ToastUtils.show(this,"门锁连接失败,请稍后再试",Toast.LENGTH_LONG)
    }

    override fun bleDisConnected() {
    }

    /**
     * Parses a reply string passed in by the base class; it reads the command and the version
     * bytes but passes them nowhere.
     */
    override fun bleSendData(sendData: String) { //收到蓝牙的响应
        val receiveData = sendData.trim()
        // Hex characters 26 to 29 are bytes 13 and 14 of the frame, the same bytes the receive
        // timer reads with copyOfRange(13, 15); a reply shorter than 30 characters makes substring
        // throw.
        val cmd = receiveData.substring(26, 30)
        Log.e("yyy", "---收到数据cmd ： $sendData")
        Log.e("yyy", "---收到数据cmd ： $cmd")
        when (cmd) {
            "0000" -> {
                // Frames of 64 characters or fewer are ignored, since characters 60 to 63 are read
                // next.
                if (sendData.trim().length <= 64) {
                    return
                }
               val receiveData = sendData.trim()
                // Char plus "" plus Char always yields a two-character string, so the length-2
                // branch runs: "12" becomes "1.2".
                var hw = receiveData[60]+""+receiveData[61]
                var sf = receiveData[62]+""+receiveData[63]
                if (hw.length == 1) {
                    hw = "0.$hw"
                }
                if (hw.length == 2) {
                    hw = "${hw.substring(0, 1)}.${hw.substring(1)}"
                }

                if (sf.length == 1) {
                    sf = "0.$sf"
                }
                if (sf.length == 2) {
                    sf = "${sf.substring(0, 1)}.${sf.substring(1)}"
                }

            }
        }
    }

    /**
     * 基础信息上传
     */
    private fun hwUploadBaseInfo(hw: String, sf: String) {
        // Posts the serial, the address and both versions as one JSON string in the "param" field,
        // and closes the screen when the server answers with code 100.
        val fh = FinalHttp()
        val ajaxParams = AjaxParams()
        val jsonObject = JSONObject()
        jsonObject.put("DEV_SN", devSn)
        jsonObject.put("LOC_MAC", bleMac)
        jsonObject.put("HW_V", hw)
        jsonObject.put("SF_V", sf)
        // The token is the string stored under the key equal to the saved USER_NAME value, a
        // two-step lookup.
        jsonObject.put(
            "TOKEN", SharedPreferencesUtils.getString(
                SharedPreferencesUtils.getString("USER_NAME")
            )
        )
        // The whole JSON travels as a single form field rather than as a request body.
        ajaxParams.put("param", jsonObject.toString())
        val url = "$SERVER/api/device/hwUploadBaseInfo.do?"
        fh.post(url, ajaxParams, object : AjaxCallBack<Any>() {
            override fun onSuccess(t: Any?) {
                super.onSuccess(t)
                Log.e("yyyy-s---", t.toString())
                dissMissLoadingDialog()
                // A refusal (e.g. an expired login) is shown and may be retried like a failure.
                val commonResultDo = Gson().fromJson(t.toString(), CommonResultDo::class.java)
                // Gson parses the raw response text, so a body that is not JSON throws inside this
                // callback.
                if (commonResultDo.code == 100) {
                    finish()
                } else {
                    isUploading = false
                    Toast.makeText(this@SysDevInfoActivity, commonResultDo.msg, Toast.LENGTH_SHORT).show()
                }
            }

            // Network failure clears the upload guard and keeps the screen open so the user can
            // commit again.
            override fun onFailure(t: Throwable, errorNo: Int, strMsg: String) {
                super.onFailure(t, errorNo, strMsg)
                Log.e("yyyy-f---", strMsg)
                dissMissLoadingDialog()
                // The next commit uploads again.
                isUploading = false
                Toast.makeText(this@SysDevInfoActivity, "上传失败,请稍候再试!", Toast.LENGTH_SHORT).show()
            }
        })
    }

    override fun tcpToPhone() {
    }

    override fun phoneToBle() {
    }

    override fun phoneToTcp() {
    }

    override fun bleWriteFail() {
    }

    override fun bleWriteSuccess() {
    }

    override fun bleSendDataFail() {
    }

    override fun bleToPhone() {

    }

    /**
     * Forwards the data field of a successful send result straight to the device.
     */
    override fun getSendDataSuccess(bluetoothData: BluetoothDataDto.BluetoothData) {
        super.getSendDataSuccess(bluetoothData)
        Log.e("KKK", "getSendDataSuccess")
        writeDataToBleDevice(bluetoothData.data) //给蓝牙发送数据
    }

    /**
     * Shows the card result views when a card number came back, then forwards any pending data to
     * the device.
     */
    override fun uploadDataSuccess(bluetoothData: BluetoothDataDto.BluetoothData) {
        super.uploadDataSuccess(bluetoothData)
        Log.e("KKK", "uploadDataSuccess")
        // A null or empty card number leaves the result views hidden and isReceiveOKData
        // unchanged.
        if (!bluetoothData.cardNo.isNullOrEmpty()) {
            findViewById<RelativeLayout>(R.id.rl_bluetooth_result).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_sfz_card_xh).text = bluetoothData.cardNo
            findViewById<EditText>(R.id.et_bluetooth_open_card_user_name).visibility = View.VISIBLE
            findViewById<View>(R.id.v_bluetooth_open_card).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_bluetooth_open_card_commit).visibility = View.VISIBLE
            isReceiveOKData = true
            findViewById<LinearLayout>(R.id.ll_sbsb).visibility = View.GONE
        }

        // Only non-empty data is written, so an empty result causes no Bluetooth traffic.
        if (bluetoothData.data.isNotEmpty()) {
            writeDataToBleDevice(bluetoothData.data)
        }
    }

    /**
     * Disconnecting every device and cancelling both timers stops later callbacks from touching a
     * destroyed screen.
     */
    override fun onDestroy() {
        super.onDestroy()
        BleManager.getInstance().disconnectAllDevice()
        sendDataCountDownTimer.cancel()
        countDownTimer.cancel()
    }

    /**
     * Creates both timers; the 30 second one has empty callbacks and is only started and
     * cancelled.
     */
    private fun initCountDownTimer() {
        countDownTimer = object : CountDownTimer((30 * 1000).toLong(), 1000) {
            override fun onTick(millisUntilFinished: Long) {
            }

            override fun onFinish() {
            }
        }

        // Started after each write and after each received chunk; its tick checks whether
        // receivedHexBuilder holds a whole frame and, for a 0000 reply, triggers the upload.
        sendDataCountDownTimer = object : CountDownTimer(200, 200) { //接收蓝牙数据倒计时
            override fun onTick(millisUntilFinished: Long) {
                // Marks that a receive check is running; onFinish clears it.
                isSendTimerStart = true
                if (receivedHexBuilder.toString().isNotEmpty()) {
                    // A frame counts as complete only when the hex text starts with "08" and ends
                    // with "0D" in upper case; a partial frame is left for a later tick after more
                    // chunks arrive.
                    if (receivedHexBuilder.toString().startsWith("08") && receivedHexBuilder.toString()
                            .toUpperCase().endsWith("0D")
                    ) { //拼接成功
                        val receiveDataValue =
                            receivedHexBuilder.toString().toUpperCase()
                        // Splits the upper-cased hex into two-character entries, one per byte, so
                        // byte indexes can be used below.
                        val receivedBytes =
                            CommonParser.getStrListByArray(
                                receiveDataValue,
                                2,
                                receivedHexBuilder.toString().length / 2
                            )
                        Log.e("yyy", "收到数据>>>>:${receivedHexBuilder.toString()}")
                        // Bytes 13 and 14 hold the command, for example "0000" for the serial
                        // reply.
                        val cmd =
                            CommonParser.copyOfRange(receivedBytes, 13, 15)
                        Log.e("yyy", "收到cmd:$cmd")
                        Log.e("yyy", "收到receiveData:${receivedHexBuilder.toString()}")
                        when (cmd.trim()) {
                            "0000" -> {
                                // Frames of 64 hex characters or fewer return early because
                                // characters 60 to 63 are read next.
                                if (receivedHexBuilder.toString().trim().length <= 64) {
                                    return
                                }
                                val receiveData = receivedHexBuilder.toString().trim()
                                // Characters 60 and 61 give the hardware version and 62 and 63 the
                                // software version, each turned into "X.Y": "21" becomes "2.1".
                                var hw = receiveData[60] + "" + receiveData[61]
                                var sf = receiveData[62] + "" + receiveData[63]
                                if (hw.length == 1) {
                                    hw = "0.$hw"
                                }
                                if (hw.length == 2) {
                                    hw = "${hw.substring(0, 1)}.${hw.substring(1)}"
                                }

                                if (sf.length == 1) {
                                    sf = "0.$sf"
                                }
                                if (sf.length == 2) {
                                    sf = "${sf.substring(0, 1)}.${sf.substring(1)}"
                                }
                                // Uploads only if the last chunk came within 300 ms; otherwise the
                                // buffer is stale and the notify callback will clear it on the
                                // next chunk.
                                if (System.currentTimeMillis() - receiveDataTime >= 300) {
                                    return
                                }
                                // Repeated ticks over the same complete frame would otherwise post
                                // the upload more than once.
                                if(!isUploading) {
                                    isUploading=true
                                    hwUploadBaseInfo(hw, sf)
                                }
                            }
                        }
                    }
                }
            }

            // Runs once the 200 ms window ends and clears isSendTimerStart.
            override fun onFinish() {
                isSendTimerStart = false
                // The inner check needs an empty builder while the outer one needs a non-empty
                // one, so the disconnect call is not reached.
                if (receivedHexBuilder.toString().isNotEmpty() && !isReceiveData) {
                    if (receivedHexBuilder.toString().isEmpty() && bleDevice != null) {
                        BleManager.getInstance().disconnect(bleDevice)
                    }
                }
            }

        }
    }

    /**
     * 连接蓝牙
     */
    private fun connectBle(bleMacAddress: String) {
        // Drops every existing connection, waits 100 ms on the calling thread, then connects to
        // the given address; on success it subscribes to fff1 notifications and sends the 0000
        // request.
        Log.e("yyy", "断开前:" + BleManager.getInstance().allConnectedDevice)
        BleManager.getInstance().disconnectAllDevice()
        Thread.sleep(100)
        Log.e("yyy", "断开后:" + BleManager.getInstance().allConnectedDevice)
        Log.e("yyy", "连接mac:" + bleMacAddress)
        // Cleared per attempt so the receive timer judges only this connection's data.
        isReceiveData = false
        if (BleManager.getInstance().isConnected(bleMacAddress)) {
            Log.e("yyy", "${bleMacAddress}该mac已连接，不需要重新连接...")
        }
        BleManager.getInstance().enableBluetooth()
        // The connected check above only logs; the connect call runs either way.
        BleManager.getInstance().connect(bleMacAddress, object : BleGattCallback() {
            // On failure a scan is started whose callbacks only log, all devices are disconnected,
            // and the user is told to try later.
            override fun onConnectFail(bleDevice: BleDevice?, exception: BleException?) {
                Log.e("yyy", "onConnectFail")
                // The scan result list and each scanned device are force-unwrapped, so a null from
                // the library throws in these callbacks.
                BleManager.getInstance().scan(object : BleScanCallback() {
                    override fun onScanFinished(scanResultList: MutableList<BleDevice>?) {
                        Log.e("yyy", "onScanFinished---" + scanResultList!!.size)
                    }

                    override fun onScanStarted(success: Boolean) {
                        Log.e("yyy", "onScanStarted---$success")
                    }

                    override fun onScanning(result: BleDevice?) {
                        Log.e("yyy", "onScanning---" + result!!.device.address)
                    }
                })
                BleManager.getInstance().disconnectAllDevice()
                runOnUiThread {


                }
                Toast.makeText(this@SysDevInfoActivity,"门锁连接失败,请稍后再试",Toast.LENGTH_LONG).show()
                dissMissLoadingDialog()
            }

            override fun onStartConnect() {
                isConnected = false
            }

            override fun onDisConnected(
                isActiveDisConnected: Boolean,
                device: BleDevice?,
                gatt: BluetoothGatt?,
                status: Int
            ) {
                Log.e("yyy", "onDisConnected")
            }

            override fun onConnectSuccess(
                bleDevice: BleDevice?,
                gatt: BluetoothGatt?,
                status: Int
            ) {
                // These two fields must be set before writeDataToBle is called at the end of this
                // callback, or the write is skipped.
                isConnected = true
                this@SysDevInfoActivity.bleDevice = bleDevice
                Log.e("yyy", "onConnectSuccess")
                // Blocks the callback thread for 500 ms before reading services.
                Thread.sleep(500)
                val bluetoothGatt = BleManager.getInstance().getBluetoothGatt(this@SysDevInfoActivity.bleDevice)
                // Every service is walked; each characteristic that supports notify and has "fff1"
                // in its UUID gets a notification subscription.
                bluetoothGatt.services.forEach { service ->
                    if (service.characteristics != null && service.characteristics.isNotEmpty()) {
                        service.characteristics.forEach { characteristic ->
                            if ((characteristic.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                                val uuid = characteristic.uuid.toString()
                                if (uuid.contains("fff1")) {
                                    BleManager.getInstance().notify(
                                        this@SysDevInfoActivity.bleDevice,
                                        service.uuid.toString(),
                                        characteristic.uuid.toString(),
                                        object : BleNotifyCallback() {
                                            override fun onNotifySuccess() {

                                            }

                                            override fun onNotifyFailure(exception: BleException?) {
                                                runOnUiThread {

                                                }
                                            }


                                            // Each chunk is appended as hex to receivedHexBuilder,
                                            // which is cleared when the previous chunk is 300 ms
                                            // old or more.
                                            override fun onCharacteristicChanged(data: ByteArray?) {

                                                // A receiveDataTime of 0 means no chunk has arrived
                                                // yet, so the buffer is cleared before the first
                                                // one.
                                                if (receiveDataTime == 0L) {
                                                    receiveDataTime = System.currentTimeMillis()
                                                    receivedHexBuilder.clear()
                                                }
                                                if (System.currentTimeMillis() - receiveDataTime >= 300) { //超过300毫秒清空builder,上一帧传的数据自动作废
                                                    receivedHexBuilder.clear()
                                                }
                                                // Updated after the age check so the next chunk is
                                                // measured against this one.
                                                receiveDataTime = System.currentTimeMillis()
                                                val str = HexUtil.formatHexString(data)
                                                receivedHexBuilder.append(str)
                                                // Restarting the timer makes the frame check run
                                                // after each chunk.
                                                sendDataCountDownTimer.start()
                                                Log.e("yyy", "时间戳:${receivedHexBuilder.toString()}")
                                            }
                                        })
                                }
                            }
                        }
                    }
                }
                // Same request as in bleConnectedSuccess: one length byte in two hex digits, the
                // serial, then the hex time sign.
                var sSb = Integer.toHexString((devSn.length / 2))
                if (sSb.length == 1) {
                    sSb = "0$sSb"
                }

                sSb += devSn

                val entity = BTcpEntity()
                entity.cmd = "0000"
                entity.mod = "0001"
                // The request sent from here uses twelve zeros as sn; devSn is still carried
                // inside data.
                entity.sn = "000000000000"

                var timeSign = TimeUtil.getTimeSign().toString(16)

                entity.data = sSb + timeSign
                Thread.sleep(100)
                // Subscription requests above are not awaited before this write.
                writeDataToBle(entity.toString())
                Log.e("yyy", "蓝牙连接成功，0000 : $entity")
            }
        })

    }

    /**
     * 发送蓝牙数据
     */
    fun writeDataToBle(sendData: String) {
        // Sends a hex string to every characteristic that allows writes and has "fff2" in its
        // UUID, cutting strings longer than 40 hex characters into packets and writing them one by
        // one.
        Log.e("yyy", "发送数据：$sendData")
        // When not connected the string is only logged and nothing is sent.
        if (isConnected && bleDevice != null) {
            val bluetoothGatt = BleManager.getInstance().getBluetoothGatt(bleDevice)
            Thread.sleep(100)
            // Sleeps 100 ms before walking the services, on whatever thread the caller uses.
            bluetoothGatt.services.forEach { service ->
                if (service.characteristics != null && service.characteristics.isNotEmpty()) {
                    service.characteristics.forEach { characteristic ->
                        if ((characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
                            val uuid = characteristic.uuid.toString()
                            if (uuid.contains("fff2")) { //表示写特征码
                                // 40 hex characters are 20 bytes; strings up to that size go out
                                // as a single write.
                                if (sendData.length > 40) {
                                    val packet = StringUtil.getStrList(sendData, 40)
                                    Log.e("yyy", "分包发送,总包数：${packet.size}")
                                    // index counts packets as the loop hands them to the library;
                                    // the success callback compares it with the packet count to
                                    // start the timers once.
                                    var index = 0
                                    var totalLen = packet.size
                                    packet.forEach { packetData ->
                                        index += 1
                                        Log.e("yyy", "分包发送,单包数据：$packetData")
                                        // A 100 ms pause before each packet spaces the writes; for
                                        // example, 90 characters cut into 40-character pieces make
                                        // three packets and at least 300 ms of sleeping.
                                        Thread.sleep(100)

                                        BleManager.getInstance().write(bleDevice,
                                            service.uuid.toString(),
                                            characteristic.uuid.toString(), CommonParser.hexString2Bytes(
                                                packetData
                                            ), object : BleWriteCallback() {
                                                override fun onWriteSuccess(
                                                    current: Int,
                                                    total: Int,
                                                    justWrite: ByteArray?
                                                ) {
                                                    // The timers start when index equals the packet
                                                    // count, after which index goes back to 0.
                                                    if (index == totalLen) {
                                                        Log.e("yyy", "onWriteSuccess--index-$index--totalLen-$totalLen")
                                                        Log.e("yyy", "countDownTimer")
                                                        // The 30 second timer starts here; the receive timer
                                                        // below then checks for a reply.
                                                        countDownTimer.start()
                                                        index = 0
                                                        this@SysDevInfoActivity.sendDataCountDownTimer.start()
                                                    }

                                                }

                                                override fun onWriteFailure(exception: BleException?) {
                                                    Log.e("yyy", "onWriteFailure$exception")
                                                    runOnUiThread {

                                                    }

                                                }
                                            })
                                    }
                                } else {
                                    // Strings of 40 hex characters or fewer are converted to bytes
                                    // and written in one call.
                                    BleManager.getInstance().write(bleDevice,
                                        service.uuid.toString(),
                                        characteristic.uuid.toString(),
                                        CommonParser.hexString2Bytes(
                                            sendData
                                        ), object :
                                            BleWriteCallback() {
                                            override fun onWriteSuccess(
                                                current: Int,
                                                total: Int,
                                                justWrite: ByteArray?
                                            ) {
                                                Log.e("yyy", "onWriteSuccess")
                                                // Both timers start after the single write succeeds,
                                                // as in the packet path.
                                                countDownTimer.start()
                                                this@SysDevInfoActivity.sendDataCountDownTimer.start()
                                            }


                                            override fun onWriteFailure(exception: BleException?) {
                                                Log.e("yyy", "onWriteFailure$exception")
                                                runOnUiThread {

                                                }
                                            }
                                        })
                                }
                            }
                        }

                    }
                }
            }
        }
    }

}
