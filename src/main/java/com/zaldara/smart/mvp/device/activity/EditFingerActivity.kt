package com.zaldara.smart.mvp.device.activity

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import com.google.gson.Gson
import com.zaldara.smart.R
import com.zaldara.smart.adapter.CommonAdapter
import com.zaldara.smart.constant.CommonResultDo
import com.zaldara.smart.constant.SERVER
import com.zaldara.smart.hardware.BTcpEntity
import com.zaldara.smart.mvp.device.contract.DeviceContract
import com.zaldara.smart.mvp.device.model.dto.CardDto
import com.zaldara.smart.mvp.device.model.dto.DeviceDataDto
import com.zaldara.smart.mvp.device.model.dto.DeviceSnDataDto
import com.zaldara.smart.mvp.device.model.dto.FingerDto
import com.zaldara.smart.mvp.device.model.dto.HouseDto
import com.zaldara.smart.mvp.device.model.dto.PasswordDto
import com.zaldara.smart.mvp.device.model.dto.RoomAddDto
import com.zaldara.smart.mvp.device.model.dto.RoomDto
import com.zaldara.smart.mvp.device.model.dto.RoomListDto
import com.zaldara.smart.ui.BaseActivity
import com.zaldara.smart.utils.ScreenUtils
import com.zaldara.smart.utils.SharedPreferencesUtils
import com.zaldara.smart.utils.TimeUtil
import com.zaldara.smart.utils.ToastUtils
import com.zaldara.smart.view.BottomDialog

import kotlinx.android.synthetic.main.activity_edit_finger_layout.*

import net.tsz.afinal.FinalHttp
import net.tsz.afinal.http.AjaxCallBack
import net.tsz.afinal.http.AjaxParams

import org.json.JSONObject

/**
 * Screen for editing one fingerprint entry: name, normal/disabled status and alarm flag. A status
 * change is first written to the lock over Bluetooth and only then saved on the server; other
 * edits go straight to the server.
 */
class EditFingerActivity : BaseActivity(), DeviceContract.IView, View.OnClickListener, BaseActivity.BleBack {

    private lateinit var finger: FingerDto.Finger
    /**
     * Alarm state as loaded from the intent, used by the back button to detect an unsaved change
     * of the checkbox.
     */
    var initAlarm = false
    /**
     * Sticky flag: once set true by a changed field or by opening the status picker, it is never
     * reset, so leaving asks for confirmation from then on.
     */
    var isClick = false
    /**
     * The order matters: the picker maps position 0 to state 1 and position 1 to state 0, and
     * bleConnectedSuccess compares the label against the first entry.
     */
    private val fingerStatus: List<String> = listOf("正常", "禁用")
    private var fingerState = 1//1--正常 0--禁用
    private var devSn: String = ""
    private var bleMac = ""
    /**
     * Status label text captured after initView sets it; submit compares the current label to this
     * text, not fingerState, to decide whether the Bluetooth step is needed.
     */
    private var initStatus = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_finger_layout)
        initView()
    }

    private fun initView() {
        iv_finger_back.setOnClickListener(this)
        rl_finger_status.setOnClickListener(this)
        tv_finger_status.setOnClickListener(this)
        iv_finger_status.setOnClickListener(this)
        subOk.setOnClickListener(this)

        // Requires the intent to carry "finger_obj", "dev_sn" and "ble_mac"; casting a missing
        // extra to these non-null types throws, so the screen cannot open without them.
        finger = intent.getSerializableExtra("finger_obj") as FingerDto.Finger
        devSn = intent.getStringExtra("dev_sn")
        bleMac = intent.getStringExtra("ble_mac")
        tv_finger_no.setText(finger.CONTENT)
        et_finger_mc.setText(finger.NAME)
        // Any STATUS other than the exact text "正常" is shown as disabled, including null.
        if ("正常".equals(finger.STATUS)) {
            fingerState = 1
            tv_finger_status.setText("正常")
        } else {
            fingerState = 0
            tv_finger_status.setText("禁用")
        }

        // Read back from the label so it matches what the picker writes later.
        initStatus = tv_finger_status.text.toString()

        if (finger.ISALARM == 1) {
            cb_fxqd.isChecked = true
            initAlarm = true
        } else {
            cb_fxqd.isChecked = false
            initAlarm = false
        }
    }

    private fun showConfirmDialog(commonMsg: String) {
        val confirmDialog = Dialog(this@EditFingerActivity)
        val confirmDialogView = layoutInflater.inflate(R.layout.dialog_confim_layout, null)
        val tv_cancel = confirmDialogView.findViewById(R.id.tv_cancel) as TextView
        val tv_ok = confirmDialogView.findViewById(R.id.tv_ok) as TextView
        val tv_desc = confirmDialogView.findViewById(R.id.tv_desc) as TextView
        tv_desc.text = commonMsg
        tv_cancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                confirmDialog.dismiss()
            }

        })
        tv_ok.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                confirmDialog.dismiss()
                finish()
            }

        })
        confirmDialog.setContentView(confirmDialogView)
        val dialogWindow: Window = confirmDialog.getWindow()!!
        dialogWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val params: WindowManager.LayoutParams = dialogWindow.getAttributes()
        params.width = ScreenUtils.dp2px(this@EditFingerActivity, ScreenUtils.px2dp(this@EditFingerActivity, 690f).toFloat()) // 宽度
        dialogWindow.setAttributes(params)
        confirmDialog.show()
    }


    override fun onClick(v: View) {
        if (v == iv_finger_back) {
            var fingerMc = et_finger_mc.getText()
            // Name and alarm are checked against their initial values; status changes are covered
            // by isClick being set when the picker opens.
            if (!fingerMc.toString().equals(finger.NAME)) {
                isClick = true
            }
            if (cb_fxqd.isChecked() != initAlarm) {
                isClick = true
            }
            if (isClick) {
                // Confirming in the dialog finishes without saving; cancelling keeps the screen
                // open.
                showConfirmDialog("是否放弃修改?")
            } else {
                finish()
            }
        } else if (v == subOk) {
            val fingerMc = et_finger_mc.getText()
            // An empty name is rejected before any loading dialog or request starts.
            if (fingerMc.length == 0) {
                Toast.makeText(this, "请输入用户名称", Toast.LENGTH_SHORT).show()
            } else {
                // The loading dialog stays up until a server callback, a Bluetooth failure or the
                // missing-MAC branch below hides it.
                showLoadingDialog()
                if (!tv_finger_status.getText().toString().equals(initStatus)) {
                    // Registers this activity for the Bluetooth callbacks before connecting; the
                    // chain continues in bleConnectedSuccess, then bleSendData, then
                    // lockerFingersEdit.
                    setEditFingerBack(this)
                    if (bleMac.length > 0) {
                        startConnectBle(bleMac)
                    } else {
                        dissMissLoadingDialog()
                        Toast.makeText(this, "设备信息有误", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    // Status unchanged, so only the server record is updated.
                    lockerFingersEdit();
                }
            }

        } else if (v == rl_finger_status || v == tv_finger_status || v == iv_finger_status) {
            // Set even if the user then cancels or picks the same status.
            isClick = true
            showSheetDialog(fingerStatus, tv_finger_status);
        }
    }

    /**
     * Posts a delete for the given lock index and closes the screen when the server answers code
     * 100.
     */
    private fun lockerFingersDelete(index: String) {
        val finalHttp = FinalHttp()
        val params = AjaxParams()
        val jsonObject = JSONObject()
        jsonObject.put("LOCKER_INDEX", index)
        jsonObject.put("LOCKER_SN", devSn)
        // Token is a two-step lookup: the stored user name is read first and used as the key for
        // the stored token.
        jsonObject.put("TOKEN", SharedPreferencesUtils.getString(SharedPreferencesUtils.getString("USER_NAME")))
        params.put("param", jsonObject.toString())
        finalHttp.post("$SERVER/smart_api/blelocker/lockerFingersDelete.do?", params, object : AjaxCallBack<Any>() {
            override fun onSuccess(o: Any?) {
                super.onSuccess(o)
                Log.e("yyyy-s---", o.toString())
                dissMissLoadingDialog()
                val gson = Gson()
                val commonResultDo: CommonResultDo = gson.fromJson(o.toString(), CommonResultDo::class.java)
                // Code 100 is treated as success; any other code shows the server message and
                // keeps the screen open.
                if (commonResultDo.code == 100) {
                    Toast.makeText(this@EditFingerActivity, "添加成功", Toast.LENGTH_SHORT)
                        .show()
                    finish()
                } else {
                    Toast.makeText(this@EditFingerActivity, commonResultDo.msg, Toast.LENGTH_SHORT).show()
                }
            }

            override fun onFailure(t: Throwable, errorNo: Int, strMsg: String) {
                super.onFailure(t, errorNo, strMsg)
                Log.e("yyyy-f---", strMsg.toString())
                dissMissLoadingDialog()
                Toast.makeText(this@EditFingerActivity, "添加失败,请稍候再试!", Toast.LENGTH_SHORT)
                    .show()
            }
        })
    }


    private fun showSheetDialog(items: List<String>, tvContent: TextView) {
        // Bottom sheet listing the given items; choosing one writes its text into tvContent and
        // updates fingerState.
        val bottomDialog = BottomDialog(this, 0, true)
        val view: View =
            LayoutInflater.from(this).inflate(R.layout.bottom_layout, null, false)
        bottomDialog.setContentView(view)
        val tv_cancel = view.findViewById(R.id.tv_cancel) as TextView
        tv_cancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                bottomDialog.cancel()
            }

        })
        val lv_bottom = view.findViewById(R.id.lv_bottom) as ListView
        lv_bottom.setAdapter(CommonAdapter(this, items))
        lv_bottom.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                bottomDialog.cancel()
                tvContent.setText(items.get(position))
                // Position 0 ("正常") gives state 1, position 1 ("禁用") gives state 0; other
                // positions leave the state as it was.
                when (position) {
                    0 -> fingerState = 1
                    1 -> fingerState = 0
                    else -> {
                    }
                }
            }

        })
        bottomDialog.show()
    }

    override fun addRoomSuccess(room: RoomAddDto.Room) {

    }

    override fun getHouseListSuccess(houses: List<HouseDto.House>) {

    }

    override fun delRoomSuccess() {

    }

    override fun getDeviceInfoByDevSuccess(deviceData: DeviceSnDataDto.DeviceData) {

    }

    override fun getDeviceListSuccess(deviceData: List<DeviceDataDto.DeviceData>) {

    }

    override fun getPasswordSuccess(passwords: List<PasswordDto.Password>) {

    }

    override fun getFingerSuccess(fingers: List<FingerDto.Finger>) {

    }

    override fun getCardSuccess(cards: List<CardDto.Card>) {

    }

    override fun getRoomListByHouseIdSuccess(rooms: List<RoomListDto.Room>) {

    }

    override fun findHouseByIdSuccess(room: List<RoomDto.Data.Room>) {

    }

    /**
     * Shared error path: hide the loading dialog and show the message without leaving the screen.
     */
    override fun onFailMsg(errorMsg: String) {
        dissMissLoadingDialog()
        Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Unlike onFailMsg, a success message also closes the screen.
     */
    override fun onSuccess(successMsg: String) {
        dissMissLoadingDialog()
        Toast.makeText(this, successMsg, Toast.LENGTH_SHORT).show()
        finish()
    }

    override fun expiredToken(msg: String) {
        dissMissLoadingDialog()
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    /****************************************************************************指纹控制**********************************************************/

    /**
     * 蓝牙连接成功
     */
    override fun bleConnectedSuccess() {
        // Status byte sent to the lock: "00" when the label reads normal, "01" otherwise.
        val status = if ("正常".equals(tv_finger_status.getText().toString())) {
            "00"
        } else {
            "01"
        }
        // The index is sent as two lowercase hex digits: 10 becomes "a" and is padded to "0a", 255
        // stays "ff". An index above 255 yields three or more digits and is not trimmed.
        var lockerIndex = finger.LOCKER_INDEX.toString(16)
        if (lockerIndex.length == 1) {
            lockerIndex = "0" + lockerIndex
        }
        // Data is index + status + sixteen zero characters, followed by the hex form of the time
        // sign appended below; for index 10 and disabled this starts "0a01" then the zeros.
        val dataState = lockerIndex + status + "0000000000000000"
        val btcpEntity = BTcpEntity()
        // The reply is matched on this same command code in bleSendData, which triggers the server
        // save.
        btcpEntity.setCMD("0044")
        btcpEntity.setMOD("0001")
        btcpEntity.setSN(devSn)
        val seconds = TimeUtil.getTimeSign()
        val hexSeconds: String = seconds.toString(16) //16进制的字符串表示形式
        btcpEntity.setDATA(dataState + hexSeconds)
        val sendDataState = btcpEntity.toString()
        writeDataToBleDevice(sendDataState)
        Log.e("yyy", "蓝牙连接成功，开始删除卡片 : " + btcpEntity.toString())
    }

    /**
     * 蓝牙连接失败
     */
    override fun bleConnectFail() {
        // Hides the loading dialog and reports the failure; no server request is made, so nothing
        // is saved.
        dissMissLoadingDialog()
        Log.e("yyy", "连接蓝牙失败，开始重新连接...")
        ToastUtils.show(this, "门锁连接失败,请稍后再试", Toast.LENGTH_LONG)
    }

    override fun bleStartConnect() {

    }

    override fun bleToPhone() {

    }

    override fun phoneToBle() {

    }

    override fun tcpToPhone() {

    }

    override fun phoneToTcp() {

    }

    override fun bleSendData(sendData: String) {
        // Trimmed reply; the command code is the four characters at offsets 26 to 29, so a reply
        // shorter than 30 characters throws here.
        val resultData = sendData.trim()
        val cmd = resultData.substring(26, 30)
        Log.e("yyy", "---收到数据cmd ： " + sendData)
        Log.e("yyy", "---收到数据cmd ： " + cmd)
        // Only a reply carrying "0044" moves on to the server save; other replies are logged and
        // ignored, leaving the loading dialog up.
        when (cmd) {
            "0044" -> {
                lockerFingersEdit()
            }
        }
    }

    override fun bleDisConnected() {

    }

    override fun bleSendDataFail() {

    }

    override fun bleWriteSuccess() {

    }

    override fun bleWriteFail() {
    }

    /**
     * 编辑
     */
    private fun lockerFingersEdit() {
        // Alarm flag is sent as the string "1" or "0", while LOCKER_INDEX is sent as a number.
        val isalarm = if (cb_fxqd.isChecked) "1" else "0"
        val finalHttp = FinalHttp()
        val params = AjaxParams()
        val jsonObject = JSONObject()
        jsonObject.put("LOCKER_INDEX", finger.LOCKER_INDEX)
        jsonObject.put("LOCKER_SN", devSn)
        jsonObject.put("ISALARM", isalarm)
        jsonObject.put("NAME", et_finger_mc.getText().toString())


        // Status is sent as the displayed label text ("正常" or "禁用"), not as fingerState.
        jsonObject.put("STATUS", tv_finger_status.getText().toString())
        // Start and end times are always sent as 0.
        jsonObject.put("STA_TIME", 0)
        jsonObject.put("END_TIME", 0)
        jsonObject.put("TOKEN", SharedPreferencesUtils.getString(SharedPreferencesUtils.getString("USER_NAME")))
        params.put("param", jsonObject.toString())
        finalHttp.post("$SERVER/smart_api/blelocker/lockerFingersEdit.do?", params, object : AjaxCallBack<Any>() {
            override fun onSuccess(o: Any?) {
                super.onSuccess(o)
                Log.e("yyyy-s---", o.toString())
                dissMissLoadingDialog()
                val gson = Gson()
                val commonResultDo: CommonResultDo = gson.fromJson(o.toString(), CommonResultDo::class.java)
                // Code 100 means saved and closes the screen; otherwise the server message is
                // shown and the user can retry.
                if (commonResultDo.code == 100) {
                    Toast.makeText(this@EditFingerActivity, "保存成功", Toast.LENGTH_SHORT)
                        .show()
                    finish()
                } else {
                    Toast.makeText(this@EditFingerActivity, commonResultDo.msg, Toast.LENGTH_SHORT).show()
                }
            }

            override fun onFailure(t: Throwable, errorNo: Int, strMsg: String) {
                super.onFailure(t, errorNo, strMsg)
                Log.e("yyyy-f---", strMsg.toString())
                // A network failure only hides the loading dialog, leaving the screen open with
                // the edits in place.
                dissMissLoadingDialog()
            }
        })
    }
}
