/*
 * Edits one stored lock password and the server record behind it. The password and device are read
 * from intent extras and fill the form, where the user edits the name, content, status, type,
 * dates and alarm flag. On save, an unchanged status and content go straight to the server with an
 * HTTP post. Otherwise the activity connects to the lock's Bluetooth MAC and writes a 0034 frame
 * in bleConnectedSuccess. It posts to the server only when the lock answers with a frame whose
 * command field is also 0034. The seconds computed at save time are kept in fields so that the
 * later Bluetooth callback can send them.
 */
package com.zaldara.smart.mvp.device.activity

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bigkoo.pickerview.listener.OnTimeSelectListener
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
import com.zaldara.smart.mvp.device.presenter.DevicePresenter
import com.zaldara.smart.ui.BaseActivity
import com.zaldara.smart.utils.ScreenUtils
import com.zaldara.smart.utils.SharedPreferencesUtils
import com.zaldara.smart.utils.TimeUtil
import com.zaldara.smart.utils.ToastUtils
import com.zaldara.smart.view.BottomDialog

import java.util.Calendar

import kotlinx.android.synthetic.main.activity_edit__common_manager_password_layout.*

import net.tsz.afinal.FinalHttp
import net.tsz.afinal.http.AjaxCallBack
import net.tsz.afinal.http.AjaxParams

import org.json.JSONObject

/**
 * Takes click events, presenter view callbacks and BLE callbacks; the BLE callbacks carry the save
 * forward after the lock has been connected.
 */
class EditCommonManagerPasswordActivity : BaseActivity(), View.OnClickListener, DeviceContract.IView, BaseActivity.BleBack {

    private val presenter = DevicePresenter(this)
    private var devSn = ""
    /**
     * Order matters: showSheetDialog maps position 0 to passwordState 1 and position 1 to 0, and
     * bleConnectedSuccess compares the status text against the first entry to pick the "00" or
     * "01" state byte.
     */
    private var psdStatus = listOf("正常", "禁用")
    /**
     * Picking the second entry shows the date rows, and lockerRmtPwdsEdit then sends the start and
     * end seconds; the first entry makes it send "0" for both.
     */
    private var pwdType = listOf("长期有效", "时段密码")
    /**
     * 1 正常；0 禁用
     */
    private var passwordState: Int = 1


    /**
     * Set in initView from the "psd_obj" extra; reading it before initView throws because it is
     * lateinit.
     */
    private lateinit var password: PasswordDto.Password

    private lateinit var deviceData: DeviceDataDto.DeviceData

    /**
     * Taken from deviceData.LOC_MAC; when it is empty, a save that needs the lock shows an error
     * instead of connecting.
     */
    private var bleMac: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit__common_manager_password_layout)
        initView()
    }

    private fun initView() {
        iv_edit_manager_password_back.setOnClickListener(this)
        tv_edit_manager_password_save.setOnClickListener(this)
        rl_edit_manager_psd_status.setOnClickListener(this)
        tv_edit_manager_psd_status.setOnClickListener(this)
        iv_edit_manager_psd_status.setOnClickListener(this)
        rl_edit_manager_psd_star_time.setOnClickListener(this)
        tv_edit_manager_psd_star_time.setOnClickListener(this)
        iv_edit_manager_psd_star_time.setOnClickListener(this)
        rl_edit_manager_psd_end_time.setOnClickListener(this)
        tv_edit_manager_psd_end_time.setOnClickListener(this)
        iv_edit_manager_psd_end_time.setOnClickListener(this)
        rl_edit_manager_yhgl.setOnClickListener(this)
        tv_edit_manager_yhgl.setOnClickListener(this)
        iv_edit_manager_yhgl.setOnClickListener(this)
        rl_add_manager_psd_statuslx.setOnClickListener(this)
        iv_add_manager_psd_statuslx.setOnClickListener(this)
        tv_add_manager_psd_statuslx.setOnClickListener(this)

        // The cast throws if the extra is absent or of another type, so the caller must always
        // pass both objects.
        password = intent.getSerializableExtra("psd_obj") as PasswordDto.Password

        deviceData = intent.getSerializableExtra("device_obj") as DeviceDataDto.DeviceData

        devSn = deviceData.DEV_SN

        bleMac = deviceData.LOC_MAC

        et_edit_manager_password.setText(password.CONTENT)
        // Moves the cursor to the end of the prefilled password.
        et_edit_manager_password.setSelection(et_edit_manager_password.length())

        et_edit_manager_mc.setText(password.NAME)
        tv_edit_manager_psd_status.text = password.STATUS

        // A zero start or end time marks a long-term password and hides the three date rows;
        // example: STA_TIME 0 with END_TIME set still counts as long-term.
        if(password.STA_TIME==0 || password.END_TIME==0){
            tv_add_manager_psd_statuslx.text="长期有效"
            rl5.visibility =View.GONE
            rlyxq.visibility =View.GONE
            vyx5.visibility =View.GONE
        }else{
            tv_add_manager_psd_statuslx.text="时段密码"
            rl5.visibility =View.VISIBLE
            rlyxq.visibility =View.VISIBLE
            vyx5.visibility =View.VISIBLE
        }

        passwordState = password.state
        Log.e("yyyy--ssss", password.STA_TIME.toString())
        Log.e("yyyy--ssss", TimeUtil.getYearMonthDay(password.STA_TIME))
        Log.e("yyyy---eee", TimeUtil.getYearMonthDay(password.END_TIME))

        // The dates are filled in even when the rows are hidden, because the save path parses
        // these texts back into seconds whatever the type.
        tv_edit_manager_psd_star_time.text = TimeUtil.getYearMonthDay(password.STA_TIME)
        tv_edit_manager_psd_end_time.text = TimeUtil.getYearMonthDay(password.END_TIME)

        // isAlarm keeps the original alarm flag so the back button can tell whether the checkbox
        // was changed.
        if (password.ISALARM == 1) {
            cb_fxqd.isChecked = true
            isAlarm = true
        } else {
            cb_fxqd.isChecked = false
            isAlarm = false
        }

    }

    /**
     * Written on save and read again in bleSendData after the lock replies, so they must be set
     * before the BLE connection starts.
     */
    var startSeconds: Long = 0
    var endSeconds: Long = 0

    /**是否放弃修改标志*/
    var isEdited: Boolean = false
    var isAlarm: Boolean = false

    override fun onClick(v: View) {
        // Name, content and alarm are compared with their original values here; status, type and
        // date changes were already flagged when their pickers were opened.
        if (v == iv_edit_manager_password_back) {
            if (!et_edit_manager_mc.text.toString().equals(password.NAME)) {
                isEdited = true
            }
            if (!et_edit_manager_password.text.toString().equals(password.CONTENT)) {
                isEdited = true
            }
            if(isAlarm!=cb_fxqd.isChecked){
                isEdited = true
            }
            if (isEdited) {
                showConfirmDialog("是否放弃修改?")
            } else {
                finish()
            }
        } else if (v == tv_edit_manager_password_save) {
            // An empty name or password stops the save before any dialog or request starts.
            if (et_edit_manager_mc.text.length == 0) {
                Toast.makeText(this, "请输入备注", Toast.LENGTH_SHORT).show()
                return
            }
            var psd: String = et_edit_manager_password.text.toString()
            if (psd.length == 0) {
                Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show()
                return
            }
            showLoadingDialog()
            startSeconds = TimeUtil.getSeconds(tv_edit_manager_psd_star_time.text.toString())
            endSeconds = TimeUtil.getSeconds(tv_edit_manager_psd_end_time.text.toString())

            // Negative results from TimeUtil.getSeconds are clamped to 0, so the server never
            // receives a negative time.
            if (startSeconds < 0) {
                startSeconds = 0
            }
            if (endSeconds < 0) {
                endSeconds = 0
            }
            // The server-only path is taken only when both the status text and the password
            // content match the originals. Example: changing just the name, alarm, type or dates
            // posts directly without touching the lock.
            if (tv_edit_manager_psd_status.text.equals(password.STATUS)) {
                if (et_edit_manager_password.text.toString().equals(password.CONTENT)) {
                    showLoadingDialog()
                    lockerRmtPwdsEdit(et_edit_manager_mc.text.toString(), et_edit_manager_password.text.toString(), tv_edit_manager_psd_status.text.toString(),tv_add_manager_psd_statuslx.text.toString(), startSeconds.toString(), endSeconds.toString())

                    return
                }
            }
            // A status or content change must reach the lock first. This registers the activity as
            // the BLE callback and connects; the flow continues in bleConnectedSuccess and then
            // bleSendData.
            if (bleMac.isNotEmpty()) {
                showLoadingDialog()
                setEditPwdBack(this)
                if (bleMac.isNotEmpty()) {
                    startConnectBle(bleMac)
                }
            } else {
                dissMissLoadingDialog()
                Toast.makeText(this, "设备信息有误", Toast.LENGTH_SHORT).show()
            }

        } else if (v == rl_edit_manager_psd_status ||
                v == tv_edit_manager_psd_status ||
                v == iv_edit_manager_psd_status
        ) {
            isEdited = true
            showSheetDialog(psdStatus, tv_edit_manager_psd_status)
        } else if (v == rl_add_manager_psd_statuslx ||
                v == iv_add_manager_psd_statuslx ||
                v == tv_add_manager_psd_statuslx
        ) {
            isEdited = true
            showSheetDialog(pwdType, tv_add_manager_psd_statuslx)
        } else if (v == rl_edit_manager_psd_star_time ||
                v == tv_edit_manager_psd_star_time ||
                v == iv_edit_manager_psd_star_time
        ) {
            isEdited = true
            showTimeSelector(tv_edit_manager_psd_star_time)
        } else if (v == rl_edit_manager_psd_end_time ||
                v == tv_edit_manager_psd_end_time ||
                v == iv_edit_manager_psd_end_time
        ) {
            isEdited = true
            showTimeSelector(tv_edit_manager_psd_end_time)

        } else if (v == rl_edit_manager_yhgl ||
                v == tv_edit_manager_yhgl ||
                v == iv_edit_manager_yhgl
        ) {
            // Opens the user list for this password, passing its id, the serial, the MAC and the
            // device object.
            val it = Intent(this, UserManagerActivity::class.java)
            it.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            it.putExtra("psd_id", password.id)
            it.putExtra("dev_sn", password.devSn)
            it.putExtra("ble_mac", bleMac)
            it.putExtra("device_obj", deviceData)
            Log.e("KKK", "mac $bleMac")
            startActivity(it)
        }
    }

    /**
     * OK closes the activity and drops the edits, while cancel only closes the dialog. The 690 px
     * width passes through px2dp and back through dp2px before it is applied.
     */
    private fun showConfirmDialog(commonMsg: String) {
        val dialog = Dialog(this)
        val v = layoutInflater.inflate(R.layout.dialog_confim_layout, null)
        val tvCancel: TextView = v.findViewById(R.id.tv_cancel)
        val tvOK: TextView = v.findViewById(R.id.tv_ok)

        val tvDesc: TextView = v.findViewById(R.id.tv_desc)
        tvDesc.text = commonMsg

        tvCancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                dialog.dismiss()
            }
        })

        tvOK.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                dialog.dismiss()
                finish()
            }
        })
        dialog.setContentView(v)
        val window = dialog.window!!
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val params = window.attributes
        params.width = ScreenUtils.dp2px(this, ScreenUtils.px2dp(this, 690f).toFloat())
        window.attributes = params
        dialog.show()
    }

    /**
     * 远程修改密码
     */
    private fun lockerRmtPwdsEdit(name: String, content: String, status: String,type:String, start: String, end: String) {
        // The alarm flag is read from the checkbox at send time, not from the isAlarm snapshot.
        var alarm:String = if (cb_fxqd.isChecked) "1" else "0"

        val fh = FinalHttp()
        val ajaxParam = AjaxParams()
        val mObject = JSONObject()
        mObject.put("LOCKER_INDEX", password.LOCKER_INDEX)
        mObject.put("LOCKER_SN", devSn)
        mObject.put("CONTENT", content)
        mObject.put("ISALARM", alarm)
        mObject.put("NAME", name)
        mObject.put("STATUS", status)
        // The time fields depend only on the type text. Example: a long-term type with dates
        // picked still sends "0" for both STA_TIME and END_TIME.
        mObject.put("STA_TIME", if (type == "时段密码") start else "0")
        mObject.put("END_TIME", if (type == "时段密码") end else "0")
        // The token is looked up under a key that is itself the stored USER_NAME value, so it is a
        // two-step preference lookup.
        mObject.put("TOKEN", SharedPreferencesUtils.getString(
            SharedPreferencesUtils.getString("USER_NAME")
        )
        )
        // The whole JSON object goes to the server as the single form field "param".
        ajaxParam.put("param", mObject.toString())
        fh.post(
            "$SERVER/api/blelocker/lockerLocPwdsEdit.do?", ajaxParam,
            object : AjaxCallBack<Any>() {
                override fun onSuccess(any: Any?) {
                    super.onSuccess(any)
                    Log.e("yyyy-s---", any.toString())
                    dissMissLoadingDialog()
                    // A response code of 100 means success and closes the screen; any other code
                    // shows the server's msg and keeps the form open for another try.
                    val crd = Gson().fromJson(any.toString(), CommonResultDo::class.java)
                    if (crd.code == 100) {
                        Toast.makeText(this@EditCommonManagerPasswordActivity, "保存成功", Toast.LENGTH_SHORT).show()
                        finish()
                    } else {
                        Toast.makeText(this@EditCommonManagerPasswordActivity, crd.msg, Toast.LENGTH_SHORT).show()
                    }
                }

                // Hides the loading dialog and shows a generic toast; the form stays as it was.
                override fun onFailure(t: Throwable, errorNo: Int, strMsg: String) {
                    super.onFailure(t, errorNo, strMsg)
                    Log.e("yyyy-f---", strMsg)
                    dissMissLoadingDialog()
                    Toast.makeText(this@EditCommonManagerPasswordActivity, "保存失败,请稍候再试!", Toast.LENGTH_SHORT).show()
                }
            })
    }

    /*
   选择对话框
    */
    private fun showSheetDialog(list: List<String>, tvContent: TextView) {
        val mBottomDialog = BottomDialog(this, 0, true)
        val view = LayoutInflater.from(this).inflate(R.layout.bottom_layout, null, false)
        mBottomDialog.setContentView(view)
        val tvCancel = view.findViewById<TextView>(R.id.tv_cancel)
        tvCancel.setOnClickListener { mBottomDialog.cancel() }
        val lv = view.findViewById<ListView>(R.id.lv_bottom)
        lv.adapter = CommonAdapter(this, list)
        // Picking an item writes its text into the target view and sets passwordState from the
        // position. The date rows are then shown only if the picked text is the time-bounded type;
        // any other text hides them.
        lv.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            mBottomDialog.cancel()
            tvContent.text = list.get(position)
            when (position) {
                0 -> {
                    passwordState = 1
                }
                1 -> {
                    passwordState = 0
                }
            }
            if("时段密码".equals(tvContent.text)){
                rl5.visibility =View.VISIBLE
                rlyxq.visibility =View.VISIBLE
                vyx5.visibility =View.VISIBLE
            }else{
                rl5.visibility =View.GONE
                rlyxq.visibility =View.GONE
                vyx5.visibility =View.GONE
            }
        }
        mBottomDialog.show()
    }

    /**
     * Shows a date picker with year, month and day columns only, starting from today. The
     * formatted date goes into the given text view, which the save path parses back with
     * TimeUtil.getSeconds.
     */
    private fun showTimeSelector(tvTimeShow: TextView) {
        val pvTime = TimePickerBuilder(
            this,
            OnTimeSelectListener { date, v ->
                val calendar = Calendar.getInstance()
                calendar.time = date
                val formatYearMothDay = TimeUtil.getFormatYearMonthDay(calendar)
                tvTimeShow.text = formatYearMothDay
            }).setTitleText("")
            .setTitleBgColor(ContextCompat.getColor(this, R.color.color_f7))
            .setTitleColor(ContextCompat.getColor(this, R.color.color_f))
            .setSubmitColor(ContextCompat.getColor(this, R.color.color_12b3f1))
            .setCancelColor(ContextCompat.getColor(this, R.color.color_12b3f1))
            .setType(booleanArrayOf(true, true, true, false, false, false))
            .build()
        pvTime.setDate(Calendar.getInstance())
        pvTime.show()
    }

    override fun getDeviceInfoByDevSuccess(deviceData: DeviceSnDataDto.DeviceData) {
        TODO("Not yet implemented")
    }

    override fun findHouseByIdSuccess(room: List<RoomDto.Data.Room>) {
    }

    override fun getRoomListByHouseIdSuccess(rooms: List<RoomListDto.Room>) {}
    override fun addRoomSuccess(room: RoomAddDto.Room) {
    }
    override fun delRoomSuccess() {
    }
    override fun getHouseListSuccess(houses: List<HouseDto.House>) {
    }
    override fun getDeviceListSuccess(deviceData: List<DeviceDataDto.DeviceData>) {
    }
    override fun getCardSuccess(cards: List<CardDto.Card>) {
    }
    override fun getFingerSuccess(fingers: List<FingerDto.Finger>) {
    }
    override fun getPasswordSuccess(passwords: List<PasswordDto.Password>) {
    }
    /**
     * Presenter callbacks hide the loading dialog before showing the message; only onSuccess also
     * closes the screen.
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

    override fun bleToPhone() {
    }

    override fun phoneToBle() {
    }

    override fun tcpToPhone() {
    }

    override fun phoneToTcp() {
    }


    /**
     * Builds the frame data in this order: lock index, password length, each password character
     * prefixed with "0", state byte, 16 zero characters, then the time sign in hex. Example:
     * LOCKER_INDEX 3 with password "1234" gives "03" + "04" + "01020304" + "00" + zeros + sign.
     */
    override fun bleConnectedSuccess() {
        val psd = et_edit_manager_password.text.toString()
        var state = if ("正常".equals(tv_edit_manager_psd_status.text.toString())) {
            "00"
        } else {
            "01"
        }
        // Length and index are padded to two hex digits only when they have one; example: a length
        // of 12 becomes "c" and then "0c".
        var len = psd.length.toString(16)
        var newPsd = ""
        for (i in 0..psd.length - 1) {
            newPsd += "0" + psd.substring(i, i + 1)
        }
        if (len.length == 1) {
            len = "0" + len
        }
        var lock_index = password.LOCKER_INDEX.toString(16)
        if (lock_index.length == 1) {
            lock_index = "0" + lock_index
        }
        var data = lock_index + len + newPsd + state + "0000000000000000"
        val mBEntity = BTcpEntity()
        mBEntity.setCMD("0034")
        mBEntity.setMOD("0001")
        mBEntity.setSN(devSn)
        val sign = TimeUtil.getTimeSign()
        val signHex = sign.toString(16)
        mBEntity.setDATA(data + signHex)
        // Pauses the callback thread for 100 ms before the frame is serialised and written.
        Thread.sleep(100)
        var sendData = mBEntity.toString()
        writeDataToBleDevice(sendData)
        Log.e("yyy", "蓝牙连接成功，0034 : $mBEntity")
    }

    override fun bleWriteSuccess() {
    }

    override fun bleWriteFail() {
    }

    /**
     * Hides the loading dialog and tells the user; no new connection is started here.
     */
    override fun bleConnectFail() {
        dissMissLoadingDialog()
        Log.e("yyy", "连接蓝牙失败，开始重新连接...")
        ToastUtils.show(this, "门锁连接失败,请稍后再试", Toast.LENGTH_LONG)
    }

    override fun bleDisConnected() {
    }

    /**
     * Trimmed characters 26 to 30 of the lock's frame hold the command; the frame must be at least
     * 30 characters long, or substring throws.
     */
    override fun bleSendData(sendData: String) {
        // 取返回数据中的指令字段
        var cmd = sendData.trim().substring(26, 30)
        Log.e("yyy", "---收到数据cmd ： $sendData")
        Log.e("yyy", "---收到数据cmd ： $cmd")
        when (cmd) {
            "0034" -> {
                // The lock has accepted the 0034 frame, so the server record is saved now with the
                // current form texts and the seconds stored at save time.
                lockerRmtPwdsEdit(et_edit_manager_mc.text.toString(), et_edit_manager_password.text.toString(), tv_edit_manager_psd_status.text.toString(),tv_add_manager_psd_statuslx.text.toString(), startSeconds.toString(), endSeconds.toString())
            }
        }
    }

    override fun bleSendDataFail() {
    }

    override fun bleStartConnect() {
    }

}
