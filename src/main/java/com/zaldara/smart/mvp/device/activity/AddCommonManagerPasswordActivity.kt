/*
 * Collects a new common password (name, value, status, type and, for timed passwords, a start and
 * end date) for the lock passed in the intent, writes it to the lock over Bluetooth, then
 * registers it with the server. Pressing save validates the fields and checks the locally cached
 * password list for a duplicate, then starts a Bluetooth connection. bleConnectedSuccess encodes
 * the password into a "0032" frame and writes it. bleSendData watches the lock's replies for that
 * same code and passes the two characters that follow it to lockerLocPwdsAdd, which posts
 * everything to the server and closes the screen on success.
 */
package com.zaldara.smart.mvp.device.activity

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import com.bigkoo.pickerview.view.TimePickerView
import com.google.gson.Gson
import com.zaldara.smart.R
import com.zaldara.smart.adapter.CommonAdapter
import com.zaldara.smart.constant.CommonResultDo
import com.zaldara.smart.constant.SERVER
import com.zaldara.smart.hardware.BTcpEntity
import com.zaldara.smart.mvp.device.contract.DeviceContract
import com.zaldara.smart.mvp.device.model.dto.DeviceDataDto
import com.zaldara.smart.mvp.device.model.dto.PasswordDto
import com.zaldara.smart.mvp.device.presenter.DevicePresenter
import com.zaldara.smart.ui.BaseActivity
import com.zaldara.smart.utils.SharedPreferencesUtils
import com.zaldara.smart.utils.Sharedpreference
import com.zaldara.smart.utils.TimeUtil
import com.zaldara.smart.utils.ToastUtils
import com.zaldara.smart.view.BottomDialog

import java.security.SecureRandom
import java.util.Calendar

import net.tsz.afinal.FinalHttp
import net.tsz.afinal.http.AjaxCallBack
import net.tsz.afinal.http.AjaxParams

import org.json.JSONObject

/**
 * Receives both the presenter view callbacks (onFailMsg, onSuccess) and the Bluetooth callbacks
 * from BaseActivity.BleBack; most BleBack hooks are left empty.
 */
class AddCommonManagerPasswordActivity : BaseActivity(), View.OnClickListener, DeviceContract.IView, BaseActivity.BleBack {

    /**
     * Option labels for the status sheet; showSheetDialog maps position 0 to passwordStatus 1 and
     * position 1 to 0, so the order here matters.
     */
    private val psdStatus = listOf("正常", "禁用")

    /**
     * Option labels for the type sheet; the second label is compared literally in showSheetDialog
     * and lockerLocPwdsAdd to decide whether the date rows and times apply.
     */
    private val pwdType = listOf("长期有效", "时段密码")

    /**
     * Set by showSheetDialog from the picked position, starting at 1 to match the first option.
     */
    private var passwordStatus: Int = 1

    /**
     * Built with this activity as its view, so its results come back through onFailMsg and
     * onSuccess.
     */
    private val presenter = DevicePresenter(this)

    /**
     * Assigned in initView from the "device_obj" extra; any access before onCreate runs would
     * throw.
     */
    private lateinit var deviceData: DeviceDataDto.DeviceData

    private var devSn = ""

    private var bleMac = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_common_manager_password_layout)
        initView()
    }

    /**
     * Wires every row, label and icon to onClick, then reads the device serial and MAC used by the
     * duplicate check, the Bluetooth frame and the server request.
     */
    private fun initView(){
        findViewById<ImageView>(R.id.iv_add_manager_password_back).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_add_manager_password_save).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rl_add_manager_psd_status).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_add_manager_psd_status).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_add_manager_psd_status).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rl_add_manager_psd_star_time).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_add_manager_psd_star_time).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_add_manager_psd_star_time).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rl_add_manager_psd_end_time).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_add_manager_psd_end_time).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_add_manager_psd_end_time).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rl_add_manager_psd_statuslx).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_add_manager_psd_statuslx).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_add_manager_psd_statuslx).setOnClickListener(this)

        deviceData = intent.getSerializableExtra("device_obj") as DeviceDataDto.DeviceData

        devSn = deviceData.DEV_SN

        bleMac = deviceData.LOC_MAC

        // random six-digit default password
        findViewById<EditText>(R.id.et_add_manager_password)
                .setText((SecureRandom().nextInt(900000) + 100000).toString())

    }

    /**
     * Dispatches by comparing the clicked view with freshly looked-up views; each tappable row,
     * label and icon triggers the same action as its group.
     */
    override fun onClick(v: View) {
        if (v == findViewById<ImageView>(R.id.iv_add_manager_password_back)) {
            finish()

        } else if (v == findViewById<TextView>(R.id.tv_add_manager_password_save)) {
            // The name and the password must both be non-empty before anything is sent; each
            // failure shows a toast and stops.
            if (findViewById<EditText>(R.id.et_add_manager_mc).text.isEmpty()) {
                Toast.makeText(this, "请输入用户名", Toast.LENGTH_SHORT).show()
                return
            }
            if (findViewById<EditText>(R.id.et_add_manager_password).text.isEmpty()) {
                Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show()
                return
            }
            // Duplicate check against the password list cached under "common_pwd_list_obj" plus
            // the device serial; an empty cache skips the check, and a match on the trimmed
            // CONTENT blocks the save.
            var exists = false
            val localPsd = Sharedpreference.getInstance(this)
                    .getstring("common_pwd_list_obj" + devSn)
            if (localPsd.length > 0) {
                val cachedList = Gson().fromJson(localPsd, PasswordDto::class.java)
                for (item in cachedList.data) {
                    if (item.CONTENT.trim() == findViewById<EditText>(R.id.et_add_manager_password).text.trim().toString()) {
                        exists = true
                    }
                }
            }
            if (exists) {
                ToastUtils.show(this, "密码已存在", Toast.LENGTH_LONG)

            } else {

                // The loading dialog stays up until the HTTP result, bleConnectFail or a presenter
                // callback dismisses it; the activity is handed to setCommonPwdBack before
                // startConnectBle is called.
                if (bleMac.isNotEmpty()) {
                    showLoadingDialog()
                    setCommonPwdBack(this)
                    if (bleMac.isNotEmpty()) {
                        startConnectBle(bleMac)
                    }
                }
            }

        } else if (v == findViewById<RelativeLayout>(R.id.rl_add_manager_psd_status)
                ||
                v == findViewById<TextView>(R.id.tv_add_manager_psd_status)
                ||
                v == findViewById<ImageView>(R.id.iv_add_manager_psd_status)) {
            // The same sheet dialog serves both the status and the type choices; only the option
            // list and the target label differ.
            showSheetDialog(psdStatus, findViewById<TextView>(R.id.tv_add_manager_psd_status))

        } else if (v == findViewById<RelativeLayout>(R.id.rl_add_manager_psd_statuslx)
                ||
                v == findViewById<ImageView>(R.id.iv_add_manager_psd_statuslx)
                ||
                v == findViewById<TextView>(R.id.tv_add_manager_psd_statuslx)) {
            showSheetDialog(pwdType, findViewById<TextView>(R.id.tv_add_manager_psd_statuslx))

        } else if (v == findViewById<RelativeLayout>(R.id.rl_add_manager_psd_star_time)
                ||
                v == findViewById<TextView>(R.id.tv_add_manager_psd_star_time)
                ||
                v == findViewById<ImageView>(R.id.iv_add_manager_psd_star_time)) {
            // The start and end rows share one picker; only the label that receives the date
            // changes.
            val textView = findViewById<TextView>(R.id.tv_add_manager_psd_star_time)
            showTimeSelector(textView)

        } else if (v == findViewById<RelativeLayout>(R.id.rl_add_manager_psd_end_time)
                ||
                v == findViewById<TextView>(R.id.tv_add_manager_psd_end_time)
                ||
                v == findViewById<ImageView>(R.id.iv_add_manager_psd_end_time)) {
            val textView = findViewById<TextView>(R.id.tv_add_manager_psd_end_time)
            showTimeSelector(textView)
        }
    }

    /**
     * Called only from bleSendData once the lock has replied, so the server record is created
     * after the lock accepted the password. The index arrives as two hex characters.
     */
    private fun lockerLocPwdsAdd(index: String) {
        val fb = FinalHttp()
        val ajaxParams = AjaxParams()
        val json = JSONObject()
        // Parsed as hexadecimal, so a reply index of "0A" is sent as 10.
        json.put("LOCKER_INDEX", index.toInt(16))
        json.put("LOCKER_SN", deviceData.DEV_SN)
        json.put("CONTENT", findViewById<EditText>(R.id.et_add_manager_password).text.toString())
        json.put("NAME", findViewById<EditText>(R.id.et_add_manager_mc).text.toString())
        json.put("STATUS", findViewById<TextView>(R.id.tv_add_manager_psd_status).text.toString())
        // Times are sent only for the timed type; otherwise both are 0. A negative value from
        // TimeUtil.getSeconds is raised to 0 by maxOf.
        val timed = findViewById<TextView>(R.id.tv_add_manager_psd_statuslx).text.toString() == "时段密码"
        json.put("STA_TIME", if (timed) maxOf(TimeUtil.getSeconds(findViewById<TextView>(R.id.tv_add_manager_psd_star_time).text.toString()), 0) else 0)
        json.put("END_TIME", if (timed) maxOf(TimeUtil.getSeconds(findViewById<TextView>(R.id.tv_add_manager_psd_end_time).text.toString()), 0) else 0)
        // Two lookups: the stored user name is read first and then used as the key under which the
        // token is stored.
        json.put("TOKEN", SharedPreferencesUtils.getString(SharedPreferencesUtils.getString("USER_NAME")))
        ajaxParams.put("param", json.toString()) //放入请求参数
        fb.post("$SERVER/smart/blelocker/lockerLocPwdsAdd.do?", ajaxParams, object : AjaxCallBack<Any>() {
            override fun onSuccess(t: Any?) {
                super.onSuccess(t)
                Log.e("yyyy-s---", t.toString())
                dissMissLoadingDialog()
                // A response code of 100 counts as success and closes the screen; any other code
                // shows the server's msg and leaves the form open for another try.
                val data = Gson().fromJson(t.toString(), CommonResultDo::class.java)
                if (data.code == 100) {
                    Toast.makeText(this@AddCommonManagerPasswordActivity, "添加成功", Toast.LENGTH_SHORT).show()
                    this@AddCommonManagerPasswordActivity.finish()
                } else {
                    Toast.makeText(this@AddCommonManagerPasswordActivity, data.msg, Toast.LENGTH_SHORT).show()
                }
            }

            // Network failure dismisses the loading dialog and shows a generic retry message; the
            // password already written to the lock stays there.
            override fun onFailure(t: Throwable, errorNo: Int, strMsg: String) {
                super.onFailure(t, errorNo, strMsg)
                Log.e("yyyy-f---", strMsg)
                dissMissLoadingDialog()
                Toast.makeText(this@AddCommonManagerPasswordActivity, "添加失败,请稍候再试!", Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Shows a bottom sheet of the given labels and writes the picked label into textView. Picking
     * also updates passwordStatus and shows the date rows rl3, rl4 and v5 only when the label now
     * reads as the timed type, hiding them otherwise.
     */
    private fun showSheetDialog(list: List<String>, textView: TextView) {
        val bottomDialog = BottomDialog(this, 0, true)
        val dialogView = LayoutInflater.from(this).inflate(R.layout.bottom_layout, null, false)
        bottomDialog.setContentView(dialogView)
        dialogView.findViewById<TextView>(R.id.tv_cancel).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                bottomDialog.cancel()
            }
        })
        val listView = dialogView.findViewById<ListView>(R.id.lv_bottom)
        val commonAdapter = CommonAdapter(this, list)
        listView.adapter = commonAdapter
        listView.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                bottomDialog.cancel()
                textView.text = list[position]
                when (position) {
                    0 -> passwordStatus = 1
                    1 -> passwordStatus = 0
                }

                if ("时段密码" == textView.text) {
                    //显示当前时段密码
                    findViewById<RelativeLayout>(R.id.rl3).visibility = View.VISIBLE
                    findViewById<RelativeLayout>(R.id.rl4).visibility = View.VISIBLE
                    findViewById<View>(R.id.v5).visibility = View.VISIBLE
                } else {
                    findViewById<RelativeLayout>(R.id.rl3).visibility = View.GONE
                    findViewById<RelativeLayout>(R.id.rl4).visibility = View.GONE
                    findViewById<View>(R.id.v5).visibility = View.GONE
                }
            }
        }
        bottomDialog.show()
    }

    /**
     * Opens a picker limited to year, month and day (the six booleans enable only the first three
     * columns). The chosen date is formatted by TimeUtil into the label, which lockerLocPwdsAdd
     * later converts back with TimeUtil.getSeconds.
     */
    private fun showTimeSelector(tvTimeShow: TextView) {
        //time picker
        val pvTime: TimePickerView = TimePickerBuilder(this, OnTimeSelectListener { date, v ->
            val instance = Calendar.getInstance()
            instance.time = date
            val formatYearMothDay = TimeUtil.getFormatYearMonthDay(instance)
            tvTimeShow.text = formatYearMothDay
        }).setTitleText("")
                .setTitleBgColor(ContextCompat.getColor(this, R.color.color_f7))
                .setTitleColor(ContextCompat.getColor(this, R.color.color_f))
                .setSubmitColor(ContextCompat.getColor(this, R.color.color_12b3f1))
                .setCancelColor(ContextCompat.getColor(this, R.color.color_12b3f1)).setType(booleanArrayOf(true, true, true, false, false, false)).build()
        pvTime.setDate(Calendar.getInstance())//注：根据需求来决定是否使用该方法（一般是精确到秒的情况），此项可以在弹出选择器的时候重新设置当前时间，避免在初始化之后由于时间已经设定，导致选中时间与当前时间不匹配的问题。
        pvTime.show()
    }

    /**
     * Presenter failure path: dismisses loading and shows the message without closing.
     */
    override fun onFailMsg(errorMsg: String) {
        dissMissLoadingDialog()
        Toast.makeText(this,errorMsg,Toast.LENGTH_SHORT).show()
    }

    /**
     * Presenter success path: dismisses loading, shows the message and closes the screen.
     */
    override fun onSuccess(successMsg: String) {
        dissMissLoadingDialog()
        Toast.makeText(this,successMsg,Toast.LENGTH_SHORT).show()
        finish()
    }

    /**
     * Builds the DATA field as length, password characters, status byte, sixteen zero characters
     * and a time sign, all in hex text.
     */
    override fun bleConnectedSuccess() {
        val password = findViewById<EditText>(R.id.et_add_manager_password).text.toString()
        val sta = findViewById<TextView>(R.id.tv_add_manager_psd_status).text.toString()
        // The first status label maps to "00", anything else to "01".
        val staStr = if ("正常".equals(sta)) "00" else "01"
        // Length in hex, padded below to two characters: a 6-character password gives "06".
        var pLen = password.length.toString(16)
        val sb = StringBuilder()
        // Each character is prefixed with "0", so "123456" becomes "010203040506" and the full
        // prefix is "06" + "010203040506" + "00" + sixteen zeros.
        for (index in password.indices) {
            val word = "0" + password.substring(index, index + 1)
            sb.append(word)
        }
        if (pLen.length == 1) {
            pLen = "0" + pLen
        }
        val passwordHex = pLen + sb.toString() + staStr +
                "0000000000000000"
        val bleEntity = BTcpEntity()
        bleEntity.setCMD("0032")
        bleEntity.setMOD("0001")
        bleEntity.setSN(devSn)
        // The time sign from TimeUtil is appended as unpadded hex after the fixed-width part.
        val timeSign = TimeUtil.getTimeSign().toString(16)
        bleEntity.setDATA(passwordHex + timeSign)
        val writeData = bleEntity.toString()
        // The reply to this write arrives through bleSendData.
        writeDataToBleDevice(writeData)
        Log.e("yyy", "蓝牙连接成功，新增密码 : $bleEntity")
    }

    /**
     * Ends the attempt: dismisses loading and tells the user to try later; the form keeps its
     * values for another save.
     */
    override fun bleConnectFail() {
        dissMissLoadingDialog()
        Log.e("yyy", "连接蓝牙失败，开始重新连接...")
        ToastUtils.show(this, "门锁连接失败,请稍后再试", Toast.LENGTH_LONG)
    }

    /**
     * Only replies whose characters 26 to 29 of the trimmed text equal "0032", the code sent in
     * bleConnectedSuccess, are acted on; all other replies are logged and ignored.
     */
    override fun bleSendData(sendData: String) {

        // substring throws if the trimmed reply is shorter than 30 characters.
        val realData = sendData.trim().substring(26, 30)
        Log.e("yyy", "---收到数据cmd ： $sendData")
        Log.e("yyy", "---收到数据cmd ： $realData")
        when (realData) {
            "0032" -> {
                // Requires more than 34 characters so that characters 32 and 33 exist; they become
                // the index passed to lockerLocPwdsAdd.
                if (sendData.trim().length > 34) {
                    val index = sendData.trim().substring(32, 34)
                    lockerLocPwdsAdd(index)
                }
            }
        }
    }

    /**
     * The remaining BleBack hooks are required by the interface and do nothing on this screen.
     */
    override fun bleToPhone() {
    }

    override fun tcpToPhone() {
    }

    override fun bleDisConnected() {
    }

    override fun bleSendDataFail() {
    }

    override fun bleStartConnect() {
    }

    override fun bleWriteSuccess() {
    }

    override fun bleWriteFail() {
    }

    override fun phoneToBle() {
    }

    override fun phoneToTcp() {
    }

}
