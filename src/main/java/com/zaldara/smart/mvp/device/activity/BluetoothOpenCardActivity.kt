/*
 * Runs a Bluetooth card-enrolment flow against a door lock identified by the serial and MAC passed
 * in the launching intent. On the first connection it sends command 0020 and waits; a 0021 reply
 * carries the card number, which is acknowledged, shown, and packed into commitData. Pressing
 * submit with a user name reconnects and, because commitData is now set, sends 0022 with that
 * payload instead. The 0022 reply is checked against the locally cached card list and, if the card
 * is new, posted to the server together with the slot index from the reply. The Bluetooth
 * callbacks share commitData, cardno and isCommit, so their order decides which frame each
 * connection sends.
 */
package com.zaldara.smart.mvp.device.activity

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
import com.zaldara.smart.mvp.device.model.dto.CardDto
import com.zaldara.smart.mvp.device.presenter.DevicePresenter
import com.zaldara.smart.ui.BaseActivity
import com.zaldara.smart.utils.SharedPreferencesUtils
import com.zaldara.smart.utils.TimeUtil
import com.zaldara.smart.utils.ToastUtils

import net.tsz.afinal.FinalHttp
import net.tsz.afinal.http.AjaxCallBack
import net.tsz.afinal.http.AjaxParams

import org.json.JSONObject

class BluetoothOpenCardActivity: BaseActivity(), View.OnClickListener, BaseActivity.BleBack {

    private val presenter = DevicePresenter(this)
    private var bleMac: String = ""
    private var devSn: String = ""
    private var commitData: String = ""
    /**
     * Assigned only when a 0021 reply is parsed; the 0022 branch and the upload read it
     * afterwards.
     */
    private lateinit var cardno: String
    /**
     * Set when the user submits, so a later connection failure leaves the screen open instead of
     * closing it.
     */
    var isCommit = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bluetooth_open_card_layout)
        // initView must run before the connection check below, because it is what fills bleMac and
        // devSn from the intent.
        initView()
        // Registers this activity for the Bluetooth callbacks before any connection starts, so the
        // connection result is delivered here.
        setBleBack(this)

        if (bleMac.isNotEmpty()) {
            startConnectBle(bleMac)
        }
    }

    override fun onResume() {
        super.onResume()
    }

    private fun initView() {
        findViewById<ImageView>(R.id.iv_bluetooth_open_card_back).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_retry).setOnClickListener(this)
        findViewById<TextView>(R.id.subOk).setOnClickListener(this)
        // Both extras are force-unwrapped, so the activity throws on start unless the intent
        // carries dev_sn and ble_mac.
        devSn = intent.getStringExtra("dev_sn")!!
        bleMac = intent.getStringExtra("ble_mac")!!
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onClick(v: View?) {
        // Matches the clicked view against fresh lookups of each clickable view.
        when (v) {
            findViewById<ImageView>(R.id.iv_bluetooth_open_card_back) -> {
                finish()

            }
            findViewById<TextView>(R.id.tv_retry) -> {
                // 重试
                if (bleMac.isNotEmpty()) {
                    if (bleMac.isNotEmpty()){
                        startConnectBle(bleMac)
                    }
                }
            }
            findViewById<TextView>(R.id.subOk) -> {
                // 点击了提交按钮
                val input = findViewById<EditText>(R.id.et_bluetooth_open_card_user_name)
                val text = input.text
                // An empty or blank-length name stops the submit here with a prompt, before any
                // Bluetooth work.
                if (text.isNullOrEmpty()) {
                    // 为空
                    Toast.makeText(this, "请输入用户名称", Toast.LENGTH_SHORT).show()
                    return
                } else {
                    // commitData is only non-empty after a 0021 reply was parsed, so submitting
                    // before a card was read does nothing.
                    if (commitData.isNotEmpty()) {
                        // 发送数据
                        showLoadingDialog()
                        setBleBack(this)
                        if (bleMac.isNotEmpty()) {
                            isCommit = true
                            // Reconnecting leads to bleConnectedSuccess, which takes the 0022
                            // branch because commitData is set.
                            startConnectBle(bleMac)
                        }
                    }
                }

            }

        }
    }


    override fun bleConnectedSuccess() {
        // The branch depends on whether a card has been read: with commitData it sends the add
        // request, otherwise it starts a card read.
        if (commitData.isNotEmpty()) {
            // 有数据
            val mEntity =  BTcpEntity()
            mEntity.setCMD("0022")
            mEntity.setMOD("0001")
            mEntity.setSN(devSn)
            // The time sign is appended in hexadecimal after the payload, e.g. a value of 255 adds
            // "ff".
            val timeSign = TimeUtil.getTimeSign().toString(16)
            mEntity.setDATA(commitData + timeSign)
            Thread.sleep(100)
            val entity = mEntity.toString()
            writeDataToBleDevice(entity)
            Log.e("yyy", "0022 :" + mEntity + " ")
        } else {
            val mEntity =  BTcpEntity()
            mEntity.setCMD("0020")
            mEntity.setMOD("0001")
            mEntity.setSN(devSn)
            val timeSign = TimeUtil.getTimeSign().toString(16)
            // Starts a read with payload "01" plus the time sign, then hides the result, name
            // field, divider, submit button and recognising panel until a card arrives.
            mEntity.setDATA("01" + timeSign)
            Thread.sleep(100)
            val entity = mEntity.toString()
            writeDataToBleDevice(entity)
            val timeSign1 = TimeUtil.getTimeSign().toString(16)
            Log.e("yyy", "蓝牙连接成功，时间戳 2:" + timeSign1)
            Log.e("yyy", "蓝牙连接成功，开始读取卡片 : " + mEntity)
            val llCheck = findViewById<RelativeLayout>(R.id.rl_bluetooth_result)
            llCheck.visibility = View.GONE
            val et = findViewById<EditText>(R.id.et_bluetooth_open_card_user_name)
            et.visibility = View.GONE
            val divider = findViewById<View>(R.id.v_bluetooth_open_card)
            divider.visibility = View.GONE
            val submit = findViewById<TextView>(R.id.subOk)
            submit.visibility = View.GONE

            val recognizing = findViewById<LinearLayout>(R.id.ll_sbsb)
            recognizing.visibility = View.GONE

        }
    }

    override fun bleConnectFail() {
        dissMissLoadingDialog()
        ToastUtils.show(this, "门锁连接失败,请稍后再试", Toast.LENGTH_LONG)
        Log.e("yyy", "连接蓝牙失败，开始重新连接...")
        if (!isCommit) {
            finish()
        }

    }

    override fun bleSendData(sendData: String) {
        // 解析收到的数据 内容
        val cmd = sendData.trim().substring(26,30)
        Log.e("yyy", "---收到数据cmd ： $sendData")
        Log.e("yyy", "---收到数据cmd ： $cmd")
        when(cmd) {
            "0021" -> {
                if (cmd == "0021") {  // 读取卡号

                    // The device is answered with 0021 and payload "00" plus the time sign before
                    // the card data is checked, so the answer goes out even if the frame turns out
                    // too short.
                    val mEntity =  BTcpEntity()
                    mEntity.setCMD("0021")
                    mEntity.setMOD("0001")
                    mEntity.setSN(devSn)
                    val timeSign = TimeUtil.getTimeSign().toString(16)
                    mEntity.setDATA("00" + timeSign)
                    val entity = mEntity.toString()
                    writeDataToBleDevice(entity)
                    Log.e("yyy", "0021 :" + mEntity + " ")
                    // Characters 30 and 31 give the card length in bytes as hex; the card number
                    // then spans 2 hex characters per byte starting at 32. E.g. "04" gives length
                    // 4, cardLength 40 and an 8-character card number from 32 to 39.
                    val lengthHex = sendData.trim().substring(30,32)
                    val length = lengthHex.toInt(16)
                    val cardLength = length * 2 + 32

                    if (sendData.trim().length < cardLength) {
                        return
                    }
                    val cardNo = sendData.trim().substring(32, cardLength)
                    this.cardno = cardNo

                    // When the decoded length is 1, an extra "0" is put before the two-character
                    // length field. The card number, "00" and sixteen zeros follow, e.g. "04" +
                    // "A1B2C3D4" + "00" + "0000000000000000".
                    commitData = lengthHex.run {
                        if (length == 1) {
                            "0" + this
                        } else {
                            this
                        }
                    }.plus(cardNo).plus("00").plus("0000000000000000")


                    // Reveals the name field, the card number, the divider and the submit button
                    // so the user can complete the enrolment.
                    val et = findViewById<EditText>(R.id.et_bluetooth_open_card_user_name)
                    et.visibility = View.VISIBLE
                    val llCheck = findViewById<RelativeLayout>(R.id.rl_bluetooth_result)
                    llCheck.visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tv_sfz_card_xh).text = cardno
                    val divider = findViewById<View>(R.id.v_bluetooth_open_card)
                    divider.visibility = View.VISIBLE
                    val submit = findViewById<TextView>(R.id.subOk)
                    submit.visibility = View.VISIBLE


                }
            }
            "0022" -> {
                if (cmd == "0022" ) {  // 添加卡片
                    // The slot index is read from characters 32 and 33, so replies of 34
                    // characters or fewer are ignored.
                    if (sendData.trim().length <= 34) {
                        return
                    }
                    // The cached card list is parsed only if present; an empty string skips the
                    // duplicate check entirely.
                    val cardObj = SharedPreferencesUtils.getString("cardObj")
                    var isExist = false
                    if (cardObj.isNotEmpty()) {
                        val gson = Gson()
                        val cardDto = gson.fromJson(cardObj , CardDto::class.java)
                        val data = cardDto.data
                        for (i in data) {
                            // Compares trimmed CONTENT values with the card read earlier; cardno
                            // must already be set by a 0021 reply.
                            if (i.CONTENT.trim() == cardno.trim()) {
                                isExist = true
                            }
                        }

                    }
                    // A duplicate closes the loading dialog and stops before any server request.
                    if (isExist) {
                        // 已存在卡片
                        dissMissLoadingDialog()
                        ToastUtils.show(this, "卡片已存在", Toast.LENGTH_LONG)
                        return
                    }

                    val indexHex = sendData.trim().substring(32,34)
                    lockerCardsAdd(cardno, indexHex)

                }
            }

        }

    }

    private fun lockerCardsAdd(cardno: String, indexHex: String) {
        val fh = FinalHttp()
        val params = AjaxParams()
        val json = JSONObject()
        // The two-character hex slot index becomes an integer, e.g. "0A" gives 10.
        json.put("LOCKER_INDEX", indexHex.toInt(16))
        json.put("LOCKER_SN", devSn)
        json.put("CONTENT", cardno)
        val name = findViewById<EditText>(R.id.et_bluetooth_open_card_user_name)
        json.put("NAME", name.text.toString())
        json.put("STATUS", "正常")
        json.put("STA_TIME", 0)
        json.put("END_TIME", 0)
        // The token is looked up in two steps: the stored USER_NAME value is itself used as the
        // key for the token.
        json.put("TOKEN",  SharedPreferencesUtils.getString(SharedPreferencesUtils.getString("USER_NAME")))
        params.put("param", json.toString())
        fh.post("$SERVER/gYXSTON_SMART/blelocker/lockerCardsAdd.do?", params, object : AjaxCallBack<Any>() {
            override fun onSuccess(t: Any?) {
                super.onSuccess(t)
                Log.e("yyyy-s---", "$t")
                // The loading dialog opened on submit is closed on both success and failure.
                dissMissLoadingDialog()
                val gson = Gson()
                val commonResultDo = gson.fromJson(t.toString(), CommonResultDo::class.java)
                // Only result code 100 counts as success and closes the screen; any other code
                // shows the server's message and keeps the screen open for another try.
                if (commonResultDo.code == 100) {
                    Toast.makeText(this@BluetoothOpenCardActivity, "添加成功", Toast.LENGTH_SHORT).show()
                    finish()
                } else {
                    Toast.makeText(this@BluetoothOpenCardActivity, commonResultDo.msg, Toast.LENGTH_SHORT).show()
                }

            }

            override fun onFailure(t: Throwable, errorNo: Int, strMsg: String) {
                super.onFailure(t, errorNo, strMsg)
                Log.e("yyyy-f---", "$strMsg")
                dissMissLoadingDialog()
                Toast.makeText(this@BluetoothOpenCardActivity, "添加失败,请稍候再试!", Toast.LENGTH_SHORT).show()

            }
        })
    }


    override fun getSendDataSuccess(bluetoothData: BluetoothDataDto.BluetoothData) {
        super.getSendDataSuccess(bluetoothData)
        Log.e("KKK", "getSendDataSuccess")
        // Passes the data received from the server straight to the lock.
        writeDataToBleDevice(bluetoothData.data)

    }

    override fun uploadDataSuccess(bluetoothData: BluetoothDataDto.BluetoothData) {
        super.uploadDataSuccess(bluetoothData)
        Log.e("KKK", "uploadDataSuccess")
        // A card number in the server result shows the same result views as a 0021 reply and hides
        // the recognising panel.
        if (!bluetoothData.cardNo.isNullOrEmpty()) {
            // 显示
             val llCheck = findViewById<RelativeLayout>(R.id.rl_bluetooth_result)
             llCheck.visibility = View.VISIBLE
             findViewById<TextView>(R.id.tv_sfz_card_xh).text = bluetoothData.cardNo
             val et = findViewById<EditText>(R.id.et_bluetooth_open_card_user_name)
             et.visibility = View.VISIBLE
             val divider = findViewById<View>(R.id.v_bluetooth_open_card)
             divider.visibility = View.VISIBLE
             val submit = findViewById<TextView>(R.id.subOk)
             submit.visibility = View.VISIBLE
             // Sets isReceiveOKData, inherited from BaseActivity, to true once a card number has
             // been shown.
             isReceiveOKData = true
             val recognizing = findViewById<LinearLayout>(R.id.ll_sbsb)
             recognizing.visibility = View.GONE

        }
        // Any accompanying data is written to the lock whether or not a card number was present.
        if(bluetoothData.data.isNotEmpty()) {
            writeDataToBleDevice(bluetoothData.data)
        }

    }

    /**
     * This and the remaining empty overrides satisfy the callback interfaces; these events cause
     * no action on this screen.
     */
    override fun phoneToTcp() {

    }

    override fun onFailMsg(errorMsg: String) {

    }

    override fun tcpToPhone() {

    }

    override fun expiredToken(msg: String) {

    }

    override fun phoneToBle() {

    }

    override fun bleWriteFail() {

    }

    override fun bleDisConnected() {

    }

    override fun bleStartConnect() {

    }

    override fun bleSendDataFail() {

    }

    override fun onSuccess(successMsg: String) {

    }

    override fun bleWriteSuccess() {

    }


    override fun bleToPhone() {

    }
}
