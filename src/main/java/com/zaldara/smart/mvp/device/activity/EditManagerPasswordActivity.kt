/*
 * Edits one lock password passed in through the intent and can also push it to the lock over
 * Bluetooth. Fields are filled from the PasswordDto.Password, changed through bottom-sheet lists
 * and a date picker, and saved by posting JSON to lockerRmtPwdsEdit.do; the screen closes when the
 * result code is 100. The push path runs WxGetLockRmtPwd to fetch the pending value into blueData,
 * then connects to bleMac. bleConnectedSuccess writes a 0054 frame, and a 0054 reply in
 * bleSendData calls WxSyncLockRmtPwd. password, devSn, bleMac, isEdited and blueData are shared by
 * these steps, and initView must set password before any click or Bluetooth callback reads it.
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
import com.zaldara.smart.constant.LockUserDto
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

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

import kotlinx.android.synthetic.main.activity_edit_manager_password_layout.*

import net.tsz.afinal.FinalHttp
import net.tsz.afinal.http.AjaxCallBack
import net.tsz.afinal.http.AjaxParams

import org.json.JSONObject

class EditManagerPasswordActivity : BaseActivity(), View.OnClickListener, DeviceContract.IView ,BaseActivity.BleBack{
    /**
     * Set only in initView from the "psd_obj" extra; reading it before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var password: PasswordDto.Password;
    private val presenter = DevicePresenter(this)
    private var devSn = ""
    /**
     * Order matters: showSheetDialog maps list position 0 to passwordState 1 and position 1 to 0,
     * and the chosen text itself is what lockerRmtPwdsEdit sends as STATUS.
     */
    private val psdStatus: List<String> = listOf("正常", "禁用");
    /**
     * The text of the second entry is compared literally in initView, showSheetDialog and
     * lockerRmtPwdsEdit to decide whether the time rows are shown and the times are sent.
     */
    private val pwdType: List<String> = listOf("长期有效", "时段密码");
    private var passwordState = 1//1：正常，0：禁用
    /**
     * Becomes true on any tap of a status, type or time row, even if the value ends up unchanged.
     * The back button also sets it when the name or password text differs; once true it is never
     * reset here.
     */
    var isEdited=false
    /**
     * An empty value means WxGetLockRmtPwd stores blueData but starts no Bluetooth connection.
     */
    private var bleMac=""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_manager_password_layout)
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

        rlshouquan.setOnClickListener(this)

        rladdUser.setOnClickListener(this)

        // The cast requires the "psd_obj" extra; if it is missing, the null value makes the
        // non-null cast throw.
        password = intent.getSerializableExtra("psd_obj") as PasswordDto.Password
        // Both string extras are assigned to non-null fields, so "dev_sn" and "ble_mac" must be
        // present or the assignment throws.
        devSn = intent.getStringExtra("dev_sn")
        bleMac=intent.getStringExtra("ble_mac")
        et_edit_manager_password.setText(password.CONTENT)
        // Puts the cursor after the last character of the prefilled password.
        et_edit_manager_password.setSelection(et_edit_manager_password.length())

        et_edit_manager_mc.setText(password.NAME)
        // The status text is shown as stored, while passwordState is copied separately from
        // password.state, so the two are not checked against each other.
        tv_edit_manager_psd_status.setText(password.STATUS)
        passwordState = password.state
        Log.e("yyyy--ssss",password.STA_TIME.toString())
        Log.e("yyyy--ssss",TimeUtil.getYearMonthDay(password.STA_TIME))
        Log.e("yyyy---eee",TimeUtil.getYearMonthDay(password.END_TIME))
        tv_edit_manager_psd_star_time.setText(TimeUtil.getYearMonthDay(password.STA_TIME))
        tv_edit_manager_psd_end_time.setText(TimeUtil.getYearMonthDay(password.END_TIME))
        // The password counts as time-limited only when both times are non-zero. For example,
        // STA_TIME 0 with any END_TIME shows the permanent type and hides the three time rows.
        if(password.STA_TIME!=0&&password.END_TIME!=0){
            tv_add_manager_psd_statuslx.setText("时段密码")
            rl5.visibility=View.VISIBLE
            rlyxq.visibility=View.VISIBLE
            vyx5.visibility=View.VISIBLE
        }else{
            tv_add_manager_psd_statuslx.setText("长期有效")
            rl5.visibility=View.GONE
            rlyxq.visibility=View.GONE
            vyx5.visibility=View.GONE
        }
    }

    private fun showConfirmDialog(commonMsg:String) {
        // OK dismisses the dialog and finishes the activity without saving; cancel only dismisses
        // it, so the edits stay on screen.
        val confirmDialog = Dialog(this)
        val contentView = layoutInflater.inflate(R.layout.dialog_confim_layout, null)
        val tvCancel = contentView.findViewById<TextView>(R.id.tv_cancel)
        val tvOk = contentView.findViewById<TextView>(R.id.tv_ok)
        val tvDesc = contentView.findViewById<TextView>(R.id.tv_desc)
        tvDesc.text=commonMsg
        tvCancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                confirmDialog.dismiss()
            }

        })
        tvOk.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                confirmDialog.dismiss()
                finish()
            }

        })

        confirmDialog.setContentView(contentView)
        val window = confirmDialog.window!!
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val attributes = window.attributes
        // The width is passed through the ScreenUtils px/dp helpers starting from 690 and written
        // back to the window attributes before show.
        attributes.width = ScreenUtils.dp2px(this, ScreenUtils.px2dp(this, 690.0f).toFloat())
        window.attributes = attributes
        confirmDialog.show()
    }

    override fun onClick(v: View) {

        // Branches compare the clicked view by identity; each row's layout, text and icon are
        // listed together so a tap anywhere on the row does the same thing.
        if(v==rladdUser){//派发用户
            // Forwards the password object and device serial but not the Bluetooth address.
            var intent = Intent(this, AddPwdUserActivity::class.java)
            intent.putExtra("psd_obj", password)
            intent.putExtra("dev_sn", devSn)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        }else if(v==rlshouquan){//授权
            WxGetLockRmtPwd()
        } else if (v == iv_edit_manager_password_back) {
            // Only name and password text are compared here; status, type and time changes are
            // already recorded through isEdited when their rows are tapped.
            if(!et_edit_manager_mc.text.toString().equals(password.NAME)){
                isEdited=true
            }
            if(!et_edit_manager_password.text.toString().equals(password.CONTENT)){
                isEdited=true
            }

            if(isEdited){
                showConfirmDialog("是否放弃修改?")
            }else{
                finish()
            }

        } else if (v == tv_edit_manager_password_save) {

            if (et_edit_manager_mc.text.length==0) {
                Toast.makeText(this, "请输入备注", Toast.LENGTH_SHORT).show()
                return
            }
            if (et_edit_manager_password.text.length==0) {
                Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show()
                return
            }
            // The loading dialog is dismissed by whichever callback lockerRmtPwdsEdit receives.
            showLoadingDialog()
            // The date text written by showTimeSelector is turned back into seconds; any negative
            // result is clamped to 0 below, so the request never carries a negative time.
            var st = TimeUtil.getSeconds(tv_edit_manager_psd_star_time.text.toString())
            var end = TimeUtil.getSeconds(tv_edit_manager_psd_end_time.text.toString())

                if (st < 0) {
                    st = 0
                }
                if (end < 0) {
                    end = 0
                }
            val simpleDateFormat =  SimpleDateFormat("yyyy-MM-dd HH:mm")
            // Milliseconds are built only to log readable start and end times; the request itself
            // uses the second values.
            val startMillis = st*1000
            val endMillis=end*1000
            val dateStart: Date = Date(startMillis)
            val dateEnd= Date(endMillis)
            Log.e("yyyy--开始时间",simpleDateFormat.format(dateStart))
            Log.e("yyyy--结束时间",simpleDateFormat.format(dateEnd))
            // Status and type are passed as their displayed texts, and the times are passed as
            // decimal strings of seconds.
            lockerRmtPwdsEdit(et_edit_manager_mc.text.toString(),et_edit_manager_password.text.toString(),tv_edit_manager_psd_status.text.toString(),tv_add_manager_psd_statuslx.text.toString(), st.toString(), end.toString())


        } else if (v == rl_edit_manager_psd_status || v == tv_edit_manager_psd_status || v == iv_edit_manager_psd_status) {
            isEdited=true

            showSheetDialog(psdStatus, tv_edit_manager_psd_status)
        } else if (v == rl_add_manager_psd_statuslx || v == iv_add_manager_psd_statuslx || v == tv_add_manager_psd_statuslx) {
            isEdited=true
            showSheetDialog(pwdType, tv_add_manager_psd_statuslx)
        } else if (v == rl_edit_manager_psd_star_time || v == tv_edit_manager_psd_star_time || v == iv_edit_manager_psd_star_time) {
            isEdited=true
            showTimeSelector(tv_edit_manager_psd_star_time)
        } else if (v == rl_edit_manager_psd_end_time || v == tv_edit_manager_psd_end_time || v == iv_edit_manager_psd_end_time) {
            isEdited=true
            showTimeSelector(tv_edit_manager_psd_end_time)
        } else if (v == rl_edit_manager_yhgl || v == tv_edit_manager_yhgl || v == iv_edit_manager_yhgl) {
            // Uses the serial stored on the password object rather than devSn, and forwards the
            // "device_obj" extra this activity received unchanged.
            var intent = Intent(this, UserManagerActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.putExtra("psd_id", password.id)
            intent.putExtra("dev_sn", password.devSn)
            intent.putExtra("ble_mac", bleMac)
            intent.putExtra("device_obj", this.intent.getSerializableExtra("device_obj"))
            Log.e("KKK","mac "+bleMac)
            startActivity(intent)
        }
    }

    /**
     * Posts a single "param" field holding the JSON text. With the permanent type, STA_TIME and
     * END_TIME are sent as "0" whatever dates are shown, so a period password saved as permanent
     * loses its times.
     */
    private fun lockerRmtPwdsEdit(name:String,content:String,status:String,type:String,staTime:String,endTime:String) {
        var finalHttp = FinalHttp()
        val ajaxParams = AjaxParams()
        val jsonObject = JSONObject()
        jsonObject.put("LOCKER_INDEX",password.LOCKER_INDEX);
        jsonObject.put("LOCKER_SN", devSn);
        jsonObject.put("CONTENT",content);
        jsonObject.put("NAME",name);
        jsonObject.put("STATUS", status);
        jsonObject.put("STA_TIME", if (type == "时段密码") staTime else "0")
        jsonObject.put("END_TIME", if (type == "时段密码") endTime else "0")
        // The token is read in two steps: the stored user name becomes the preferences key under
        // which the token is looked up.
        jsonObject.put("TOKEN", SharedPreferencesUtils.getString(SharedPreferencesUtils.getString("USER_NAME")))
        //发送post请求中的参数
        ajaxParams.put("param", jsonObject.toString())
        //发送post请求
        finalHttp.post("$SERVER/lock_service/blelocker/lockerRmtPwdsEdit.do?", ajaxParams,
                object : AjaxCallBack<Any>() {
                    override fun onSuccess(t: Any?) {
                        super.onSuccess(t)
                        Log.e("yyyy-s---", t.toString())
                        dissMissLoadingDialog()
                        // Code 100 shows a success toast and closes the screen. Any other code
                        // shows the server message and keeps the screen open so the user can
                        // retry.
                        var result = Gson().fromJson(t.toString(), CommonResultDo::class.java)
                        if (result.code == 100) {
                            Toast.makeText(this@EditManagerPasswordActivity, "保存成功", Toast.LENGTH_SHORT).show()
                            finish()
                        } else {
                            Toast.makeText(this@EditManagerPasswordActivity, result.msg, Toast.LENGTH_SHORT).show()
                        }
                    }

                    // A transport failure dismisses the loading dialog and shows a generic retry
                    // message; the screen stays open.
                    override fun onFailure(t: Throwable, errorNo: Int, strMsg: String) {
                        super.onFailure(t, errorNo, strMsg)
                        Log.e("yyyy-f---", strMsg)
                        dissMissLoadingDialog()
                        Toast.makeText(this@EditManagerPasswordActivity, "保存失败,请稍候再试!", Toast.LENGTH_SHORT).show()
                    }

                })
    }

    /**
     * Serves both the status list and the type list. The picked text is written into tvContent,
     * and the row visibility is recomputed from that text. For example, picking index 1 of pwdType
     * writes "时段密码" and shows rl5, rlyxq and vyx5.
     */
    private fun showSheetDialog(list: List<String>, tvContent: TextView) {
        var dialog = BottomDialog(this, 0, true)
        val view = LayoutInflater.from(this).inflate(R.layout.bottom_layout, null, false)
        //将菜单加载到dialog中去
        dialog.setContentView(view)
        val tvCancel = view.findViewById<TextView>(R.id.tv_cancel)
        tvCancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                dialog.cancel()
            }

        })
        val lvBottom = view.findViewById<ListView>(R.id.lv_bottom)
        val statusSheetAdapter = CommonAdapter(this, list)
        lvBottom.adapter = statusSheetAdapter
        lvBottom.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                dialog.cancel()
                tvContent.text = list[position]
                // The position-to-passwordState mapping runs for whichever list is shown, not only
                // the status list.
                when (position) {
                    0 -> {
                        passwordState = 1
                    }
                    1 -> {
                        passwordState = 0
                    }
                }
                if("时段密码".equals(tvContent.text)){
                    rl5.visibility=View.VISIBLE
                    rlyxq.visibility=View.VISIBLE
                    vyx5.visibility=View.VISIBLE
                }else{
                    rl5.visibility=View.GONE
                    rlyxq.visibility=View.GONE
                    vyx5.visibility=View.GONE
                }
            }
        }
        dialog.show()
    }


    private fun showTimeSelector(tv_time_show:TextView) {
        // The picker is limited to year, month and day by the type array, opens on today's date,
        // and writes the chosen date as text into the given view; save later reads that text back
        // through TimeUtil.getSeconds.
        val timePicker = TimePickerBuilder(this, OnTimeSelectListener { date, v ->
            val calendar = Calendar.getInstance()
            calendar.time = date
            val time = TimeUtil.getFormatYearMonthDay(calendar)
           tv_time_show.text = time

        }).setTitleText("").setTitleBgColor(ContextCompat.getColor(this, R.color.color_f7))
                .setTitleColor(ContextCompat.getColor(this, R.color.color_f))
                .setSubmitColor(ContextCompat.getColor(this, R.color.color_12b3f1))
                .setCancelColor(ContextCompat.getColor(this, R.color.color_12b3f1))
                .setType(booleanArrayOf(true, true, true, false, false, false)).build()
        timePicker.setDate(Calendar.getInstance())
        timePicker.show()
    }

    /**
     * The presenter callbacks below are part of DeviceContract.IView; the failure, success and
     * expired-token ones dismiss the loading dialog and show the message.
     */
    override fun getDeviceListSuccess(deviceData: List<DeviceDataDto.DeviceData>) {

    }

    override fun getDeviceInfoByDevSuccess(deviceData: DeviceSnDataDto.DeviceData) {
        TODO("Not yet implemented")
    }

    override fun getPasswordSuccess(passwords: List<PasswordDto.Password>) {
    }

    override fun addRoomSuccess(room: RoomAddDto.Room) {
    }

    override fun delRoomSuccess() {
    }

    override fun onFailMsg(errorMsg: String) {
        dissMissLoadingDialog()
        Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show()
    }

    /**
     * A presenter success also closes the screen, the same as a successful save.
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

    override fun findHouseByIdSuccess(room: List<RoomDto.Data.Room>) {
    }

    override fun getCardSuccess(cards: List<CardDto.Card>) {
        TODO("Not yet implemented")
    }

    override fun getFingerSuccess(fingers: List<FingerDto.Finger>) {
        TODO("Not yet implemented")
    }

    override fun getRoomListByHouseIdSuccess(rooms: List<RoomListDto.Room>) {
    }

    override fun getHouseListSuccess(houses: List<HouseDto.House>) {
    }

    /**
     * Runs after the lock answers a 0054 frame. It reports the sync to the server with the lock
     * index, serial and token, and shows a toast on code 100 or the server message otherwise. A
     * transport failure only dismisses the loading dialog.
     */
    private fun WxSyncLockRmtPwd(){
        showLoadingDialog()
        var finalHttp = FinalHttp()
        val ajaxParams = AjaxParams()
        val jsonObject = JSONObject()
        jsonObject.put("LOCKER_INDEX",password.LOCKER_INDEX);
        jsonObject.put("LOCKER_SN", devSn);
        jsonObject.put("TOKEN", SharedPreferencesUtils.getString(SharedPreferencesUtils.getString("USER_NAME")))
        //发送post请求中的参数
        ajaxParams.put("param", jsonObject.toString())
        //发送post请求
        finalHttp.post("$SERVER/lock_service/device/WxSyncLockRmtPwd.do?", ajaxParams,
                object : AjaxCallBack<Any>() {
                    override fun onSuccess(t: Any?) {
                        super.onSuccess(t)
                        Log.e("yyyy-WxSyncLockRmtPwd-", t.toString())
                        dissMissLoadingDialog()
                        var result = Gson().fromJson(t.toString(), CommonResultDo::class.java)
                        if (result.code == 100) {
                            Toast.makeText(this@EditManagerPasswordActivity, "授权成功", Toast.LENGTH_SHORT).show()
                        } else {
                            Toast.makeText(this@EditManagerPasswordActivity, result.msg, Toast.LENGTH_SHORT).show()
                        }
                    }

                    override fun onFailure(t: Throwable, errorNo: Int, strMsg: String) {
                        super.onFailure(t, errorNo, strMsg)
                        dissMissLoadingDialog()
                    }

                })
    }

    /**
     * Starts the authorise path. It fetches the pending password for this lock index and keeps the
     * first entry only when its NEWPWD is non-empty. With a known bleMac it shows the loading
     * dialog again, passes this activity to setEditManagerPasswordBack and connects. When the data
     * is empty or NEWPWD is blank, the dialog is dismissed and no further message is shown.
     */
    private fun WxGetLockRmtPwd(){
        showLoadingDialog()
        var finalHttp = FinalHttp()
        val ajaxParams = AjaxParams()
        val jsonObject = JSONObject()
        jsonObject.put("LOCKER_INDEX",password.LOCKER_INDEX);
        jsonObject.put("LOCKER_SN", devSn);
        jsonObject.put("TOKEN", SharedPreferencesUtils.getString(SharedPreferencesUtils.getString("USER_NAME")))
        //发送post请求中的参数
        ajaxParams.put("param", jsonObject.toString())
        //发送post请求
        finalHttp.post("$SERVER/lock_service/device/WxGetLockRmtPwd.do?", ajaxParams,
                object : AjaxCallBack<Any>() {
                    override fun onSuccess(t: Any?) {
                        super.onSuccess(t)
                        Log.e("yyyy-WxGetLockRmtPwd-", "answered")
                        dissMissLoadingDialog()
                        var userresult = Gson().fromJson(t.toString(), LockUserDto::class.java)
                        if (userresult.code == 100) {
                            if(userresult.data!=null&&userresult.data.size>0){
                                if(userresult.data[0].NEWPWD.length>0){
                                    blueData=userresult.data[0]
                                    if(bleMac.length>0){

                                        showLoadingDialog()
                                        setEditManagerPasswordBack(this@EditManagerPasswordActivity)
                                        // Repeats the outer bleMac check, so it always holds at
                                        // this point.
                                        if(bleMac.length>0){
                                        startConnectBle(bleMac)
                                        }



                                    }
                                }
                            }




                        } else {
                            Toast.makeText(this@EditManagerPasswordActivity, userresult.msg, Toast.LENGTH_SHORT).show()
                        }
                    }

                    override fun onFailure(t: Throwable, errorNo: Int, strMsg: String) {
                        super.onFailure(t, errorNo, strMsg)
                        dissMissLoadingDialog()
                    }

                })
    }
    override fun bleStartConnect() {

    }

    /**
     * Null until WxGetLockRmtPwd succeeds; bleConnectedSuccess reads it and writes nothing while
     * it is null or its NEWPWD is empty.
     */
    var blueData: LockUserDto.BlueData?=null

    /**
     * Builds the DATA field as index, length, digits, state and sixteen '0' characters, all in hex
     * text, then adds the time sign. It wraps this in a BTcpEntity with CMD 0054, MOD 0001 and the
     * device serial, and writes its string form to the connected lock.
     */
    override fun bleConnectedSuccess() {
        if(blueData==null){
            return
        }
        val newpwd= blueData!!.NEWPWD
        var status=blueData!!.STATUS

        if(newpwd.length==0){
            return
        }

        // "正常" maps to "00" and any other status text maps to "01", matching the status list
        // order.
        var pwdState="00"
        if("正常".equals(status)){//00：标识有效状态  01标识禁用状态
            pwdState="00"
        }else{
            pwdState="01"
        }
        // The length is written in hex and padded to two characters; for example 6 becomes "06"
        // and 12 becomes "0c".
        var pwdLength = newpwd.length.toString(16)

        // Each password character gets a leading "0", so "1234" becomes "01020304".
        var pwdDigits=""
        for(i in 0..(newpwd.length-1)){
            pwdDigits+="0"+newpwd.substring(i,i+1)
        }
        if(pwdLength.length==1){
            pwdLength="0"+pwdLength
        }
        // The lock index is also written in hex and padded to two characters; for example 10
        // becomes "0a".
        var index=password.LOCKER_INDEX.toString(16)
        if(index.length==1){
            index="0"+index
        }

        // Worked example: index 3 with password "1234" and status "正常" gives "03" + "04" +
        // "01020304" + "00" + "0000000000000000".
        val data = index + pwdLength + pwdDigits + pwdState + "0000000000000000"
        Log.e("yyy","蓝牙连接成功，data : "+data)
        val bTcpEntity = BTcpEntity();
        bTcpEntity.CMD = "0054"
        bTcpEntity.MOD = "0001"
        bTcpEntity.SN = devSn
        var timeSign=TimeUtil.getTimeSign()
        // The time sign is appended in hex without padding, so its length depends on its value.
        val timeSignStr=timeSign.toString(16)
        bTcpEntity.DATA = data+timeSignStr
        Thread.sleep(100)
        var sendBlueData=bTcpEntity.toString()
        writeDataToBleDevice(sendBlueData)
        Log.e("yyy","蓝牙连接成功，0034 : "+bTcpEntity)
    }

    /**
     * Only dismisses the loading dialog and tells the user to retry later; this method starts no
     * new connection.
     */
    override fun bleConnectFail() {
        dissMissLoadingDialog()
        Log.e("yyy", "连接蓝牙失败，开始重新连接...")
       ToastUtils.show(this, "门锁连接失败,请稍后再试", Toast.LENGTH_LONG)
    }

    override fun bleDisConnected() {

    }

    override fun bleToPhone() {
    }

    /**
     * The command code is read from characters 26 to 29 of the trimmed reply, so a reply shorter
     * than 30 characters throws here. Only a 0054 reply, matching the command sent in
     * bleConnectedSuccess, triggers the server sync.
     */
    override fun bleSendData(sendData: String) {
        var cmdStr = sendData.trim().substring(26,30)
        Log.e("yyy","---收到数据cmd ： "+sendData)
        Log.e("yyy","---收到数据cmd ： "+cmdStr)
        /** 远程同步密码 **/
        if(cmdStr.equals("0054")){
            WxSyncLockRmtPwd()
        }
    }

    override fun phoneToBle() {

    }

    override fun phoneToTcp() {

    }

    override fun tcpToPhone() {
    }

    override fun bleWriteSuccess() {

    }

    override fun bleSendDataFail() {

    }

    override fun bleWriteFail() {

    }


}
