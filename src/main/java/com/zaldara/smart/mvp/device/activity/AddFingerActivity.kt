/*
 * Runs a two-pass Bluetooth exchange with a lock to capture a number, let the user name it, and
 * register it on the server. onCreate reads the serial and MAC from the intent and starts a
 * connection. While commitData is empty, bleConnectedSuccess sends command 0040, and the lock
 * answers in bleSendData with a 0041 frame from which fingerNo and commitData are built and the
 * form is shown. Submitting reconnects with isCommit set, so the next bleConnectedSuccess sends
 * 0042 with commitData. A 0042 reply yields an index that lockerFingersAdd posts to the server.
 */
package com.zaldara.smart.mvp.device.activity

import android.annotation.SuppressLint
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.google.gson.Gson
import com.zaldara.smart.R
import com.zaldara.smart.constant.CommonResultDo
import com.zaldara.smart.constant.SERVER
import com.zaldara.smart.hardware.BTcpEntity
import com.zaldara.smart.mvp.device.model.dto.BluetoothDataDto
import com.zaldara.smart.ui.BaseActivity
import com.zaldara.smart.utils.SharedPreferencesUtils
import com.zaldara.smart.utils.TimeUtil
import com.zaldara.smart.utils.ToastUtils
import net.tsz.afinal.FinalHttp
import net.tsz.afinal.http.AjaxCallBack
import net.tsz.afinal.http.AjaxParams
import org.json.JSONObject

class AddFingerActivity : BaseActivity(), View.OnClickListener, BaseActivity.BleBack {
    /**
     * Stays empty until a long enough 0041 frame is parsed; its emptiness decides which frame
     * bleConnectedSuccess sends and whether submit does anything.
     */
    private var commitData: String = ""
    /**
     * Set only in the 0041 branch, so a 0042 reply must come after it, otherwise reading it
     * throws.
     */
    private lateinit var fingerNo: String
    /**
     * Set to true once a submit starts reconnecting, so bleConnectFail keeps the screen and its
     * typed name open.
     */
    var isCommit = false
    private var bleMac: String = ""
    private var devSn: String = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_finger_layout)
        initView()
        setFingerBack(this)
        // initView must run first because it fills bleMac; without a MAC no connection is
        // attempted.
        if (bleMac.isNotEmpty()) {
            startConnectBle(bleMac)
        }
    }

    override fun onResume() {
        super.onResume()
    }

    private fun initView() {
        findViewById<ImageView>(R.id.iv_bluetooth_open_card_back).setOnClickListener(this)
        findViewById<TextView>(R.id.subOk).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_retry).setOnClickListener(this)
        devSn = intent.getStringExtra("dev_sn")
        bleMac = intent.getStringExtra("ble_mac")
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onClick(v: View?) {
        when (v) {
            findViewById<ImageView>(R.id.iv_bluetooth_open_card_back) -> {
                finish()
            }
            findViewById<TextView>(R.id.tv_retry) -> {
                if (bleMac.isNotEmpty()) {
                    startConnectBle(bleMac)
                }
            }
            findViewById<TextView>(R.id.subOk) -> {
                val etText = findViewById<EditText>(R.id.et_bluetooth_open_card_user_name).text
                // A name is required before anything else, and even then submit acts only if a
                // number has already been captured.
                if (etText.isEmpty()) {
                    Toast.makeText(this, "请输入用户名称", Toast.LENGTH_SHORT).show()
                    return
                }
                if (commitData.isNotEmpty()) {
                    showLoadingDialog()
                    setFingerBack(this)
                    if (bleMac.isNotEmpty()) {
                        // Marking the commit first means this reconnect's bleConnectedSuccess
                        // takes the 0042 branch.
                        isCommit = true
                        startConnectBle(bleMac)
                    }
                }
            }
        }
    }

    override fun bleConnectedSuccess() {
        if (commitData.isNotEmpty()) {
            val tcpEntity = BTcpEntity()
            tcpEntity.setCMD("0042")
            tcpEntity.setMOD("0001")
            tcpEntity.setSN(devSn)
            val time = TimeUtil.getTimeSign()
            // The time sign is appended as unpadded lowercase hex, e.g. 1700000000 becomes
            // 6553f100.
            val hex = time.toString(16)
            tcpEntity.setDATA(commitData + hex)
            Thread.sleep(100)
            val btData = tcpEntity.toString()
            writeDataToBleDevice(btData)
            Log.e("yyy", "卡片序列上传 :" + tcpEntity + " ")
        } else {
            // No number captured yet: send 0040 with data "01" plus the time hex, and hide the
            // form until the lock reports a number.
            val tcpEntity = BTcpEntity()
            tcpEntity.setCMD("0040")
            tcpEntity.setMOD("0001")
            tcpEntity.setSN(devSn)
            val time = TimeUtil.getTimeSign()
            val hex = time.toString(16)
            tcpEntity.setDATA("01" + hex)
            Thread.sleep(100)
            val btData = tcpEntity.toString()
            writeDataToBleDevice(btData)
            Log.e("yyy", "蓝牙连接成功，关闭注册指纹 : $tcpEntity")
            findViewById<RelativeLayout>(R.id.rl_bluetooth_result).visibility = View.GONE
            findViewById<EditText>(R.id.et_bluetooth_open_card_user_name).visibility = View.GONE
            findViewById<View>(R.id.v_bluetooth_open_card).visibility = View.GONE
            findViewById<TextView>(R.id.subOk).visibility = View.GONE
            findViewById<LinearLayout>(R.id.ll_sbsb).visibility = View.GONE
        }
    }

    override fun bleConnectFail() {
        // The loading dialog from submit is dismissed, and the activity finishes only when no
        // commit is pending.
        dissMissLoadingDialog()
        Log.e("yyy", "连接蓝牙失败，开始重新连接...")
        ToastUtils.show(this, "门锁连接失败,请稍后再试", Toast.LENGTH_LONG)
        if (!isCommit) {
            finish()
        }
    }

    override fun bleStartConnect() {

    }

    override fun bleWriteFail() {

    }

    @SuppressLint("SetTextI18n")
    override fun bleSendData(sendData: String) {
        // The frame must be at least 30 characters long or substring throws; the 0041 and 0042
        // branches read further in.
        val datas = sendData.trim()
        // The command code sits at chars 26..30 of the frame
        val cmd = datas.substring(26, 30)
        Log.e("yyy", "---收到数据cmd ： $sendData")
        Log.e("yyy", "---收到数据cmd ： $cmd")
        when (cmd) {
            "0041" -> {
                // The lock's 0041 frame is acknowledged at once with 0041 and data "00" plus the
                // time hex, before its payload is checked.
                val tcpEntity = BTcpEntity()
                tcpEntity.setCMD("0041")
                tcpEntity.setMOD("0001")
                tcpEntity.setSN(devSn)
                val time = TimeUtil.getTimeSign()
                val hex = time.toString(16)
                tcpEntity.setDATA("00" + hex)
                Thread.sleep(100)
                val btData = tcpEntity.toString()
                writeDataToBleDevice(btData)
                Log.e("yyy", "卡片序列上传 :" + tcpEntity + " ")
                // Chars 30..32 hold the card number length in bytes (hex)
                val lengthHex = sendData.trim().substring(30, 32)
                // Example: lengthHex "04" gives 4 bytes, so the frame needs at least 40 characters
                // and fingerNo is characters 32 to 40.
                val length = Integer.parseInt(lengthHex, 16)
                val receiveLength = sendData.trim().length
                // A shorter frame is still acknowledged but leaves fingerNo, commitData and the
                // form unchanged.
                if (receiveLength>=32+length*2){
                    fingerNo = sendData.trim().substring(32, 32+length * 2)
                    val paddedLengthHex = if (lengthHex.length==1){"0$lengthHex"}else{lengthHex}
                    // commitData is the length byte, the number, then "00" and sixteen zero
                    // characters, e.g. "04A1B2C3D4" followed by that filler, 28 characters.
                    commitData = "$paddedLengthHex$fingerNo" + "00" + "0000000000000000"
                    findViewById<TextView>(R.id.tv_sfz_card_xh).text = fingerNo
                    findViewById<RelativeLayout>(R.id.rl_bluetooth_result).visibility = View.VISIBLE
                    findViewById<EditText>(R.id.et_bluetooth_open_card_user_name).visibility = View.VISIBLE
                    findViewById<View>(R.id.v_bluetooth_open_card).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.subOk).visibility = View.VISIBLE
                }

            }
            "0042" -> {
                // The reply must exceed 34 characters; characters 32 to 34 hold a hex index
                // assigned by the lock.
                if (sendData.trim().length > 34) {
                    val index = sendData.trim().substring(32, 34)
                    lockerFingersAdd(fingerNo, index)
                }

            }
        }
    }

    private fun lockerFingersAdd(content: String, indexHex: String) {
        val finalHttp = FinalHttp()
        val params = AjaxParams()
        // The index is sent as a decimal number, e.g. "0a" becomes 10.
        var index = Integer.parseInt(indexHex, 16)
        val jObj = JSONObject()
        jObj.put("LOCKER_INDEX", index)
        jObj.put("LOCKER_SN", devSn)
        jObj.put("CONTENT", content)
        // The name is read from the field when the post is built, so it is whatever the user typed
        // before submitting.
        jObj.put("NAME", findViewById<EditText>(R.id.et_bluetooth_open_card_user_name).text.toString())
        jObj.put("STATUS", "正常")
        jObj.put("STA_TIME", 0)
        jObj.put("END_TIME", 0)
        // Two lookups: the stored USER_NAME value is itself used as the key for the token.
        jObj.put("TOKEN", SharedPreferencesUtils.getString(SharedPreferencesUtils.getString("USER_NAME")))
        params.put("param", jObj.toString())
        finalHttp.post("$SERVER/gYXSTON_SMART/blelocker/lockerFingersAdd.do?", params, object : AjaxCallBack<Any>() {
            // Code 100 counts as success and closes the screen; any other code shows the server's
            // msg and keeps the screen open for another try.
            override fun onSuccess(t: Any?) {
                super.onSuccess(t)
                Log.e("yyyy-s---", t.toString())
                dissMissLoadingDialog()
                val gson = Gson()
                val crd = gson.fromJson<CommonResultDo>(t.toString(), CommonResultDo::class.java)
                if (crd.code == 100) {
                    Toast.makeText(this@AddFingerActivity, "添加成功", Toast.LENGTH_SHORT).show()
                    finish()
                } else {
                    Toast.makeText(this@AddFingerActivity, crd.msg, Toast.LENGTH_SHORT).show()
                }
            }

            // On a transport failure the dialog is dismissed and the screen stays open, so the
            // user can submit again.
            override fun onFailure(t: Throwable, errorNo: Int, strMsg: String) {
                super.onFailure(t, errorNo, strMsg)
                Log.e("yyyy-f---", strMsg.toString())
                dissMissLoadingDialog()
                Toast.makeText(this@AddFingerActivity, "添加失败,请稍候再试!", Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * These overrides take no action, so these connection and server events leave the screen
     * unchanged.
     */
    override fun bleWriteSuccess() {

    }

    override fun bleToPhone() {

    }

    override fun phoneToBle() {

    }

    override fun bleDisConnected() {

    }

    override fun phoneToTcp() {

    }

    override fun tcpToPhone() {

    }

    override fun onSuccess(successMsg: String) {

    }

    override fun onFailMsg(errorMsg: String) {

    }

    override fun expiredToken(msg: String) {

    }

    override fun bleSendDataFail() {

    }

    /**
     * The returned data is written to the lock unchanged.
     */
    override fun getSendDataSuccess(bluetoothData: BluetoothDataDto.BluetoothData) {
        super.getSendDataSuccess(bluetoothData)
        Log.e("KKK", "getSendDataSuccess")
        writeDataToBleDevice(bluetoothData.data)
    }

    /**
     * A non-empty cardNo shows the form the same way a 0041 frame does, but commitData is not set
     * here. Any data returned alongside it, if non-empty, is written to the lock.
     */
    @SuppressLint("SetTextI18n")
    override fun uploadDataSuccess(bluetoothData: BluetoothDataDto.BluetoothData) {
        super.uploadDataSuccess(bluetoothData)
        Log.e("KKK", "uploadDataSuccess")
        if (!bluetoothData.cardNo.isNullOrEmpty()) {
            findViewById<RelativeLayout>(R.id.rl_bluetooth_result).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_sfz_card_xh).text = bluetoothData.cardNo
            findViewById<EditText>(R.id.et_bluetooth_open_card_user_name).visibility = View.VISIBLE
            findViewById<View>(R.id.v_bluetooth_open_card).visibility = View.VISIBLE
            findViewById<TextView>(R.id.subOk).visibility = View.VISIBLE
            isReceiveOKData = true
            findViewById<LinearLayout>(R.id.ll_sbsb).visibility = View.GONE
        }
        if (bluetoothData.data.isNotEmpty()) {
            writeDataToBleDevice(bluetoothData.data)
        }
    }
}
