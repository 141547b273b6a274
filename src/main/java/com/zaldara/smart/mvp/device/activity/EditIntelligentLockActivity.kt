/*
 * Edits an existing smart lock's name and area. The device arrives in the intent under
 * "device_obj" and fills the serial, name and MAC fields, and the serial stays read-only. Area and
 * upload-frequency choices come from bottom sheets that write into areaName and netUploadNum. The
 * commit button checks that the serial and name are filled, builds netUploadTime from the time
 * rows in mStack, shows a loading dialog and posts DEV_SN, DEV_NAME, AREA_NAME and the token to
 * blelockerEdit.do, closing the screen on code 100. Camera scans go through EasyPermissions and
 * return in onActivityResult, where scanType and the request code pick the field to fill.
 */
package com.zaldara.smart.mvp.device.activity

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.google.gson.Gson
import com.uuzuche.lib_zxing.activity.CaptureActivity
import com.uuzuche.lib_zxing.activity.CodeUtils
import com.zaldara.smart.R
import com.zaldara.smart.adapter.CommonAdapter
import com.zaldara.smart.constant.BARCODE_REQUEST_CODE_LOCK
import com.zaldara.smart.constant.BARCODE_REQUEST_CODE_MAC
import com.zaldara.smart.constant.CommonResultDo
import com.zaldara.smart.constant.SERVER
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
import com.zaldara.smart.utils.SharedPreferencesUtils
import com.zaldara.smart.utils.TimeUtil
import com.zaldara.smart.view.BottomDialog

import java.util.ArrayList
import java.util.Calendar

import net.tsz.afinal.FinalHttp
import net.tsz.afinal.http.AjaxCallBack
import net.tsz.afinal.http.AjaxParams

import org.json.JSONObject

import pub.devrel.easypermissions.EasyPermissions

class EditIntelligentLockActivity : BaseActivity(), View.OnClickListener, EasyPermissions.PermissionCallbacks, DeviceContract.IView {
    /**
     * 0 means the lock serial is being scanned and 1 means the MAC. It is stored before any
     * permission request so that onPermissionsGranted can still choose the right request code
     * after the asynchronous grant.
     */
    private var scanType: Int = 0
    /**
     * Built with this activity as its view, so its results arrive through the DeviceContract.IView
     * overrides at the end of the class.
     */
    private val presenter: DevicePresenter = DevicePresenter(this)
    /**
     * Assigned in initView from the intent extra. Reading it before initView runs throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var deviceData: DeviceSnDataDto.DeviceData
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_intelligent_lock_layout)
        // initView looks up views by id, so it has to run after setContentView.
        initView()
        var et_lock_qrcode = findViewById<EditText>(R.id.et_lock_qrcode)
        // The serial comes from deviceData and is sent as DEV_SN, so it is shown but cannot be
        // typed over.
        et_lock_qrcode.isEnabled = false  //不可编辑

        var iv_qrcode_scan = findViewById<ImageView>(R.id.iv_qrcode_scan)
        iv_qrcode_scan.visibility = View.GONE  //隐藏二维码扫描
    }

    /**
     * Time-row views in the order they were added. Commit reads each row's tv_lwpz_time in this
     * order, so the order of the list sets the order of the times in netUploadTime.
     */
    private var mStack = ArrayList<View>()
    /**
     * Set to 1 or 0 by cb_record_push in initCheckBox.
     */
    private var isPush = 0
    /**
     * Set to 1 or 0 by cb_fxqd in initCheckBox, together with the visibility of the MAC row.
     */
    private var lockOutage = 0
    /**
     * Inflates one time row, and both its time text and its arrow open the hour-minute picker. The
     * row is prefilled from upTimes at position minus one, except that position 0 also uses index
     * 0. For example, positions 0 and 1 both read upTimes[0] and position 3 reads upTimes[2]. If
     * upTimes has no entry at that index, the row keeps its layout text.
     */
    private fun addView(position: Int) {
        var addView = layoutInflater.inflate(R.layout.add_lwpz_view_layout, null)

        val tv_lwpz_time = addView.findViewById<TextView>(R.id.tv_lwpz_time)
        val iv_lwpz_next = addView.findViewById<ImageView>(R.id.iv_lwpz_next)
        tv_lwpz_time.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                showTimeSelector(tv_lwpz_time)
            }
        })
        iv_lwpz_next.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                showTimeSelector(tv_lwpz_time)
            }
        })
        var positionTemp = position
        if (positionTemp != 0) {
            positionTemp--
        }
        if (upTimes.size > 0 && positionTemp < upTimes.size) {
            tv_lwpz_time.text = upTimes[positionTemp]
        }

        findViewById<LinearLayout>(R.id.ll_add_intelligent_lock_view).addView(addView)

        // The row must also go into mStack, or commit would not collect its time and removeView
        // could not find it.
        mStack.add(addView)
    }

    /**
     * Posts USER_ID, INDEX "0" and TOKEN to houseList.do. A successful response only replaces
     * rooms, and may set areaName, when the returned list is non-empty.
     */
    private fun getRoomList() {
        val finalHttp = FinalHttp()
        val params = AjaxParams()
        var jsonObject = JSONObject()
        jsonObject.put("USER_ID", SharedPreferencesUtils.getString("USER_ID"))
        jsonObject.put("INDEX", "0")
        // Two-step preference lookup: the stored user name is itself used as the key under which
        // the token is saved.
        jsonObject.put("TOKEN", SharedPreferencesUtils.getString(SharedPreferencesUtils.getString("USER_NAME")))
        params.put("param", jsonObject.toString())
        finalHttp.post("$SERVER/app/house/houseList.do?", params, object : AjaxCallBack<Any?>() {
            override fun onSuccess(t: Any?) {
                super.onSuccess(t)
                Log.e("yyyy-s---", t.toString())
                // The loading dialog is closed on both success and failure, so a pending spinner
                // never outlives the request.
                dissMissLoadingDialog()
                val roomListDto = Gson().fromJson<RoomListDto>(t.toString(), RoomListDto::class.java)
                if (roomListDto.code == 100) {
                    var roomList = roomListDto.data
                    if (roomList.size > 0) {
                        // An empty list keeps the earlier rooms. areaName falls back to the first
                        // area only when it is still empty, which happens only if the device had
                        // no AREA_NAME.
                        rooms = roomList as ArrayList<RoomListDto.Room>
                        if (areas.size > 0 && areaName.isEmpty()) {
                            areaName = areas[0]
                        }
                    }
                } else {
                    Toast.makeText(this@EditIntelligentLockActivity, roomListDto.msg, Toast.LENGTH_SHORT).show()
                }
            }

            override fun onFailure(t: Throwable, errorNo: Int, strMsg: String) {
                super.onFailure(t, errorNo, strMsg)
                Log.e("yyyy-f---", strMsg.toString())
                dissMissLoadingDialog()
            }
        })
    }

    /**
     * Removes the row from the layout and from mStack together, so the two stay in step. The size
     * check makes the call do nothing when no rows exist.
     */
    private fun removeView(view: View) {
        if (mStack.size > 0) {
            findViewById<LinearLayout>(R.id.ll_add_intelligent_lock_view).removeView(view)
            mStack.remove(view)
        }
    }

    /**
     * Views are compared by identity against fresh findViewById lookups on every click, so each
     * branch matches only the exact view registered in initView.
     */
    override fun onClick(v: View) {
        when {
            v === findViewById<ImageView>(R.id.iv_add_intelligent_lock_back) -> {
                finish()
            }
            v === findViewById<TextView>(R.id.tv_add_intelligent_lock_commit) -> {
                var et_lock_qrcode = findViewById<EditText>(R.id.et_lock_qrcode)
                if (et_lock_qrcode.text.toString().length == 0) {
                    Toast.makeText(this, "设备序列号必填", Toast.LENGTH_SHORT).show()
                    return
                }
                var et_lock_name = findViewById<EditText>(R.id.et_lock_name)
                if (et_lock_name.text.toString().length == 0) {
                    Toast.makeText(this, "设备名称必填", Toast.LENGTH_SHORT).show()
                    return
                }
                // Mode 0 means immediate upload and sends no times. Other modes join the row times
                // with commas and no trailing comma; for example, rows "08:00" and "20:30" give
                // "08:00,20:30".
                if (netUploadNum == 0) {
                    netUploadTime.clear()
                } else {
                    val count: Int = mStack.size
                    for (index in 0 until count) {
                        if (index != mStack.size - 1) {
                            val viewById = mStack[index].findViewById<TextView>(R.id.tv_lwpz_time)
                            netUploadTime.append(viewById.text).append(",")
                        } else {
                            val viewById = mStack[index].findViewById<TextView>(R.id.tv_lwpz_time)
                            netUploadTime.append(viewById.text)
                        }
                    }
                }
                // Dismissed by the callbacks in blelockerEdit on both success and failure.
                showLoadingDialog()
                blelockerEdit(et_lock_name.text.toString(), et_lock_qrcode.text.toString(), areaName)
            }
            v === findViewById<RelativeLayout>(R.id.rl_lock_lwpz) || v === findViewById<TextView>(R.id.tv_lock_lwpz) || v === findViewById<ImageView>(R.id.iv_lock_lwpz) -> {
                var tv_lock_lwpz = findViewById<TextView>(R.id.tv_lock_lwpz)
                // Passing false makes the chosen index go into netUploadNum (0 to 3, matching
                // netUploadModes) rather than into areaName.
                showSheetDialog(false, netUploadModes, tv_lock_lwpz)
            }
            v === findViewById<RelativeLayout>(R.id.rl_lock_area) || v === findViewById<TextView>(R.id.tv_lock_area) || v === findViewById<ImageView>(R.id.iv_lock_area) -> {
                var tv_lock_area = findViewById<TextView>(R.id.tv_lock_area)
                // Passing true makes the chosen text become areaName, which commit sends as
                // AREA_NAME.
                showSheetDialog(true, areas, tv_lock_area)
            }
            v === findViewById<ImageView>(R.id.iv_qrcode_scan) -> {
                scanType = 0
                if (EasyPermissions.hasPermissions(this, Manifest.permission.CAMERA)) {
                    val intent = Intent(application, CaptureActivity::class.java)
                    startActivityForResult(intent, BARCODE_REQUEST_CODE_LOCK)
                } else {
                    // Both scan buttons share request code 1. What tells them apart after the
                    // grant is scanType, not the request code.
                    EasyPermissions.requestPermissions(this, "扫描需要访问相机权限", 1, Manifest.permission.CAMERA)
                }
            }
            v === findViewById<ImageView>(R.id.iv_mac_scan) -> {
                scanType = 1
                if (EasyPermissions.hasPermissions(this, Manifest.permission.CAMERA)) {
                    val intent = Intent(application, CaptureActivity::class.java)
                    startActivityForResult(intent, BARCODE_REQUEST_CODE_MAC)
                } else {
                    EasyPermissions.requestPermissions(this, "扫描需要访问相机权限", 1, Manifest.permission.CAMERA)
                }
            }
        }
    }

    /**
     * Shows the list in a bottom sheet. A tap closes the sheet, copies the item into tv_content
     * and stores either the text (area) or the index (upload mode). Cancel leaves both the text
     * and the state as they were.
     */
    private fun showSheetDialog(isAreaChose: Boolean, list: ArrayList<String>, tv_content: TextView) {
        val dialog = BottomDialog(this, 0, true)
        val inflate = LayoutInflater.from(this).inflate(R.layout.bottom_layout, null, false)
        dialog.setContentView(inflate)
        inflate.findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
            dialog.cancel()
        }
        val lv_bottom = inflate.findViewById<ListView>(R.id.lv_bottom)
        lv_bottom.adapter = CommonAdapter(this, list)
        lv_bottom.setOnItemClickListener { parent, view, position, id ->
            dialog.cancel()
            tv_content.text = list[position]
            if (isAreaChose) {
                areaName = list[position]
            } else {
                netUploadNum = position
            }
        }
        dialog.show()
    }

    /**
     * Builds the comma-joined upload times at commit time.
     */
    private val netUploadTime = StringBuilder()
    /**
     * Registers click listeners, reads the device from the intent, starts the room request and
     * seeds the area list and the form fields. The device has to be read before areaName and the
     * EditTexts can be filled.
     */
    private fun initView() {
        findViewById<TextView>(R.id.tv_add_intelligent_lock_commit).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_add_intelligent_lock_back).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rl_lock_lwpz).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_lock_lwpz).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_lock_lwpz).setOnClickListener(this)

        findViewById<RelativeLayout>(R.id.rl_lock_area).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_lock_area).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_lock_area).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_qrcode_scan).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_mac_scan).setOnClickListener(this)
        initCheckBox()

        // The activity must be started with a DeviceSnDataDto.DeviceData under "device_obj". The
        // as cast throws if the extra is missing or of another type.
        deviceData = intent.getSerializableExtra("device_obj") as DeviceSnDataDto.DeviceData

        // The request is asynchronous, so "公共" below is already in areas before any response. The
        // houseList response does not change areas.
        getRoomList()
        areas.add("公共")
        // Preselects the device's current area, so commit sends it unchanged unless the user picks
        // another.
        areaName = deviceData.AREA_NAME

        findViewById<EditText>(R.id.et_lock_qrcode).setText(deviceData.LOCKER_SN)
        findViewById<EditText>(R.id.et_lock_name).setText(deviceData.DEV_NAME)
        findViewById<EditText>(R.id.et_lock_mac).setText(deviceData.LOC_MAC)
    }

    // 0:即时上传 1:每天1次 2:每天2次 3:每天3次
    private val netUploadModes = arrayListOf<String>("即时上传", "每天1次", "每天2次", "每天3次")
    private var rooms = ArrayList<RoomListDto.Room>()
    /**
     * Items for the area bottom sheet. getRoomListByHouseIdSuccess replaces its contents with room
     * names.
     */
    private val areas = arrayListOf<String>()

    /**
     * On code 100 it shows a success toast and closes the screen. Any other code shows the server
     * message and keeps the form. A network failure only logs and dismisses the dialog.
     */
    private fun blelockerEdit(name: String, sn: String, areaname: String) {
        val finalHttp = FinalHttp()
        val params = AjaxParams()
        var jsonObject = JSONObject()
        jsonObject.put("DEV_SN", sn)
        jsonObject.put("DEV_NAME", name)
        jsonObject.put("AREA_NAME", areaname)
        jsonObject.put("TOKEN", SharedPreferencesUtils.getString(SharedPreferencesUtils.getString("USER_NAME")))
        params.put("param", jsonObject.toString())
        finalHttp.post("$SERVER/app/blelocker/blelockerEdit.do?", params, object : AjaxCallBack<Any?>() {
            override fun onSuccess(t: Any?) {
                super.onSuccess(t)
                Log.e("yyyy-s---", t.toString())
                dissMissLoadingDialog()
                var commonResultDo = Gson().fromJson<CommonResultDo>(t.toString(), CommonResultDo::class.java)
                if (commonResultDo.code == 100) {
                    Toast.makeText(this@EditIntelligentLockActivity, "保存成功", Toast.LENGTH_SHORT).show()
                    finish()
                } else {
                    Toast.makeText(this@EditIntelligentLockActivity, commonResultDo.msg, Toast.LENGTH_SHORT).show()
                }
            }

            override fun onFailure(t: Throwable, errorNo: Int, strMsg: String) {
                super.onFailure(t, errorNo, strMsg)
                Log.e("yyyy-f---", strMsg.toString())
                dissMissLoadingDialog()
            }
        })
    }

    /**
     * cb_fxqd swaps v_fsqd_max and v_fsqd_min and shows the MAC row only while checked. lockOutage
     * follows the checkbox as 1 or 0.
     */
    private fun initCheckBox() {
        findViewById<CheckBox>(R.id.cb_fxqd).setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                findViewById<View>(R.id.v_fsqd_max).visibility = View.GONE
                findViewById<View>(R.id.v_fsqd_min).visibility = View.VISIBLE
                findViewById<RelativeLayout>(R.id.rl_lock_mac).visibility = View.VISIBLE
                this.lockOutage = 1
            } else {
                findViewById<View>(R.id.v_fsqd_max).visibility = View.VISIBLE
                findViewById<View>(R.id.v_fsqd_min).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.rl_lock_mac).visibility = View.GONE
                this.lockOutage = 0
            }
        }
        findViewById<CheckBox>(R.id.cb_record_push).setOnCheckedChangeListener { buttonView, isChecked ->
            isPush = if (isChecked) 1 else 0
        }
    }

    // 0:无 1:1次 2:2次 3:3次
    private var netUploadNum = 0

    /**
     * The picker shows only hours and minutes. The result uses the last five characters of
     * TimeUtil's formatted date split on ":", zero-padded to HH:mm; for example, 7 and 5 become
     * "07:05". If the formatted string is shorter than five characters, the text is left as it
     * was.
     */
    private fun showTimeSelector(tv_time_show: TextView) {
        val pvTime = TimePickerBuilder(this) { date, v ->
            var calendar = Calendar.getInstance()
            calendar.setTime(date)
            var format = TimeUtil.getFormatDate(calendar)
            if (format.length >= 5) {
                var time = format.substring(format.length - 5, format.length).split(":")
                var hour = time[0].toInt()
                var minute = time[1].toInt()
                if (hour < 10) {
                    if (minute < 10) {
                        tv_time_show.text = "0" + hour + ":0" + minute
                    } else {
                        tv_time_show.text = "0" + hour + ":" + minute
                    }
                } else {
                    if (minute < 10) {
                        tv_time_show.text = hour.toString() + ":0" + minute
                    } else {
                        tv_time_show.text = hour.toString() + ":" + minute
                    }
                }
            }
        }.setTitleText("")
                .setTitleBgColor(ContextCompat.getColor(this, R.color.color_f7))
                .setTitleColor(ContextCompat.getColor(this, R.color.color_f))
                .setSubmitColor(ContextCompat.getColor(this, R.color.color_12b3f1))
                .setCancelColor(ContextCompat.getColor(this, R.color.color_12b3f1))
                .setType(booleanArrayOf(false, false, false, true, true, false)).build()
        // Opens at the current time, not at the time already shown in the row.
        pvTime.setDate(Calendar.getInstance())
        pvTime.show()
    }

    /**
     * Runs after the camera grant and launches the scanner for whichever field scanType recorded.
     */
    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        val intent = Intent(this, CaptureActivity::class.java)
        if (scanType == 0) {
            startActivityForResult(intent, BARCODE_REQUEST_CODE_LOCK)
        } else {
            startActivityForResult(intent, BARCODE_REQUEST_CODE_MAC)
        }
    }

    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
    }

    /**
     * Forwarding to EasyPermissions is what makes onPermissionsGranted and onPermissionsDenied
     * fire.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    /**
     * Source of the prefilled times in addView, read by row position.
     */
    private var upTimes = ArrayList<String>()
    private var roomId = -1
    /**
     * Set from deviceData in initView, from the area sheet, or from the first area after the house
     * list loads. Sent as AREA_NAME.
     */
    private var areaName = ""
    /**
     * A field is filled only when the scanner reports RESULT_SUCCESS with a non-empty string. The
     * cursor is then moved to the end of the text. A missing intent or extras leaves both fields
     * unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == BARCODE_REQUEST_CODE_LOCK) {//获取到二维码
            if (null != data) {
                val bundle = data.extras ?: return
                if (bundle.getInt(CodeUtils.RESULT_TYPE) == CodeUtils.RESULT_SUCCESS) {
                    val result = bundle.getString(CodeUtils.RESULT_STRING) ?: return
                    if (result.isNotEmpty()) {
                        findViewById<EditText>(R.id.et_lock_qrcode).setText(result)
                        findViewById<EditText>(R.id.et_lock_qrcode).setSelection(findViewById<EditText>(R.id.et_lock_qrcode).text.length)
                    }
                }
            }
        } else if (requestCode == BARCODE_REQUEST_CODE_MAC) {//获取到二维码
            if (null != data) {
                val bundle = data.extras ?: return
                if (bundle.getInt(CodeUtils.RESULT_TYPE) == CodeUtils.RESULT_SUCCESS) {
                    val result = bundle.getString(CodeUtils.RESULT_STRING) ?: return
                    if (result.isNotEmpty()) {
                        findViewById<EditText>(R.id.et_lock_mac).setText(result)
                        findViewById<EditText>(R.id.et_lock_mac).setSelection(findViewById<EditText>(R.id.et_lock_mac).text.length)
                    }
                }
            }
        }
    }

    override fun getDeviceListSuccess(deviceData: List<DeviceDataDto.DeviceData>) {
    }

    override fun getHouseListSuccess(houses: List<HouseDto.House>) {
    }

    /**
     * Clears areas, which also removes "公共", and refills it with room names. rooms is appended to
     * rather than replaced. An empty list leaves areas empty.
     */
    override fun getRoomListByHouseIdSuccess(rooms: List<RoomListDto.Room>) {
        dissMissLoadingDialog()
        areas.clear()
        if (rooms.size > 0) {
            this.rooms.addAll(rooms)
            rooms.forEach {
                areas.add(it.room_name)
            }
        }
    }

    override fun findHouseByIdSuccess(room: List<RoomDto.Data.Room>) {
    }

    override fun addRoomSuccess(room: RoomAddDto.Room) {
    }

    override fun getDeviceInfoByDevSuccess(deviceData: DeviceSnDataDto.DeviceData) {
    }

    override fun getPasswordSuccess(passwords: List<PasswordDto.Password>) {
        TODO("Not yet implemented")
    }

    override fun getCardSuccess(cards: List<CardDto.Card>) {
        TODO("Not yet implemented")
    }

    override fun getFingerSuccess(fingers: List<FingerDto.Finger>) {
        TODO("Not yet implemented")
    }

    override fun expiredToken(msg: String) {
    }

    /**
     * Closes the loading dialog and shows the error while keeping the screen open.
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

    override fun delRoomSuccess() {
    }
}
