/*
 * Shows the details of an existing gateway device and lets the user edit it, re-scan its codes,
 * pick an area and upload schedule, save it, or hand it off to BLE network setup. onCreate calls
 * initView, which fills the form from the "device_obj" extra and routes every button to the one
 * onClick dispatcher, and then starts the house list request. A serial-number scan goes through
 * the camera permission check, the scanner, onActivityResult and getMacBySn, which fills the BLE
 * MAC field that saving requires. Saving checks three fields and then blehostEdit posts the edit
 * and closes the screen on success. The fields areas and rooms are read together with an offset of
 * one, because areas[0] is the public entry.
 */
package com.zaldara.smart.mvp.device.activity

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import com.clj.fastble.BleManager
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
import com.zaldara.smart.mvp.device.model.dto.DeviceDataDto
import com.zaldara.smart.mvp.device.model.dto.LockMacDto
import com.zaldara.smart.mvp.device.model.dto.RoomListDto
import com.zaldara.smart.mvp.device.presenter.DevicePresenter
import com.zaldara.smart.ui.BaseActivity
import com.zaldara.smart.utils.SharedPreferencesUtils
import com.zaldara.smart.utils.TimeUtil
import com.zaldara.smart.view.BottomDialog

import java.util.Calendar
import java.util.Date

import kotlinx.android.synthetic.main.activity_host_detail_layout.*

import net.tsz.afinal.FinalHttp
import net.tsz.afinal.http.AjaxCallBack
import net.tsz.afinal.http.AjaxParams

import org.json.JSONObject

import pub.devrel.easypermissions.EasyPermissions

class IntelligentGateWayDetailActivity : BaseActivity() ,View.OnClickListener ,EasyPermissions.PermissionCallbacks, DeviceContract.IView  {
    /**
     * Follows cb_fxqd: 1 while it is checked, 0 otherwise; only initCheckBox sets it.
     */
    private var lockOutage = 0
    /**
     * Follows cb_record_push: 1 while it is checked, 0 otherwise.
     */
    private var isPush = 0
    /**
     * Set just before the permission check so onPermissionsGranted can tell which scanner request
     * code to use after the prompt.
     */
    private var scanType = 0//0：设备序列号，1：设备mac地址
 /**
  * -1 means the public entry with no room; set by the area picker and by
  * getRoomListByHouseIdSuccess.
  */
 private var roomId = -1
    /**
     * Built with this activity as its view, so its results come back through the
     * DeviceContract.IView overrides at the end of the class.
     */
    private val presenter = DevicePresenter(this)
    /**
     * Holds the inflated upload-time rows in the order they were added, kept in step with the
     * children of ll_add_intelligent_lock_view so the last row can be found by index.
     */
    private var mStack  = ArrayList<View>()
    /**
     * Index picked from netUploadModes, which is also the number of time rows shown.
     */
    private var netUploadNum = 0
    private var netUploadTime = StringBuilder()
    /**
     * The picker position is also a count of daily upload times: 0 is immediate upload with no
     * time rows, while 1 to 3 add that many time rows.
     */
    private val netUploadModes= listOf("即时上传","每日1次","每日2次","每日3次")
    /**
     * Labels for the area picker: index 0 is the public entry added in onCreate, and room names
     * are appended after it, so areas[i] matches rooms[i - 1] for i > 0.
     */
    private val areas = ArrayList<String>()
    /**
     * "-1" until onCreate reads the house_id extra; later replaced by the first house from
     * getRoomList or by the house of a picked room.
     */
    private var houseId="-1"
    /**
     * Copied from the device object in initView; network setup refuses to start while this is
     * empty.
     */
    private var locMac = ""
    private var devSn = ""
    /**
     * Assigned only by the getRoomList success path or by getRoomListByHouseIdSuccess; the area
     * picker reads it when an entry past index 0 is chosen.
     */
    private lateinit var rooms:List<RoomListDto.Room>
    private lateinit var deviceData: DeviceDataDto.DeviceData


    /**
     * setContentView must come before initView, because initView reaches the layout's views
     * through synthetic properties and reads the device extra.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_host_detail_layout)
        initView()
        houseId = intent.getStringExtra("house_id")
// getRoomList only starts the request, so the public entry below is at index 0 of areas before any
// room names are appended.
getRoomList()
        areas.add("公共")
    }
    /**
     * Posts the user id, index "0" and token as one JSON string in the "param" form field. A reply
     * with code 100 and a non-empty list stores the list and takes houseId from its first entry.
     * An empty list changes nothing. Other codes show the server message, and a failure only logs
     * and closes the loading dialog.
     */
    private fun getRoomList() {

        val finalHttp = FinalHttp()
        val params = AjaxParams()
        var jsonObj = JSONObject()
        jsonObj.put("USER_ID", SharedPreferencesUtils.getString("USER_ID"))
        jsonObj.put("INDEX", "0")
        // The token is stored under a key equal to the saved user name, so the name is looked up
        // first and then used as the key.
        jsonObj.put("TOKEN", SharedPreferencesUtils.getString(SharedPreferencesUtils.getString("USER_NAME")))
        params.put("param", jsonObj.toString())

        finalHttp.post("$SERVER/smart/house/houseList.do?", params, object : AjaxCallBack<Any>() {
            override fun onSuccess(t: Any?) {
                super.onSuccess(t)
Log.e("yyyy-s---",t.toString())
                dissMissLoadingDialog()
                val roomDto = Gson().fromJson(t.toString(), RoomListDto::class.java)
                if (roomDto.code == 100) {
                    val rooms = roomDto.data
                    if (rooms.size > 0) {
                        this@IntelligentGateWayDetailActivity.rooms=rooms
                        houseId = this@IntelligentGateWayDetailActivity.rooms[0].HOUSE_ID

                    }

                } else {
                    Toast.makeText(this@IntelligentGateWayDetailActivity, roomDto.msg, Toast.LENGTH_SHORT).show()
                }


            }

            override fun onFailure(t: Throwable, errorNo: Int, strMsg: String) {

                super.onFailure(t, errorNo, strMsg)
                Log.e("yyyy-f---",strMsg.toString())
                dissMissLoadingDialog()


            }
        })
    }
    /**
     * Inflates one upload-time row; its text and arrow both open the time picker, which writes
     * into that row's own text view. The row goes into both the container and mStack so the two
     * stay aligned.
     */
    private fun addView(){
var view = layoutInflater.inflate(R.layout.add_lwpz_view_layout,null)
        var tv_lwpz_time = view.findViewById<TextView>(R.id.tv_lwpz_time)
        var iv_lwpz_next = view.findViewById<ImageView>(R.id.iv_lwpz_next)
        tv_lwpz_time.setOnClickListener {
            showTimeSelector(tv_lwpz_time)
        }
        iv_lwpz_next.setOnClickListener {
            showTimeSelector(tv_lwpz_time)
        }

        findViewById<LinearLayout>(R.id.ll_add_intelligent_lock_view).addView(view)
        mStack.add(view)
    }
    /**
     * Removes the row from the container and from mStack together; nothing happens while mStack is
     * empty.
     */
    private fun removeView(view:View){
        if (mStack.size > 0){
            findViewById<LinearLayout>(R.id.ll_add_intelligent_lock_view).removeView(view)
            mStack.remove(view)
        }
    }

    /**
     * Dispatches by comparing the clicked view with views found in the layout. The upload-mode and
     * area rows each accept clicks on the row, its label or its icon.
     */
    override fun onClick(v: View) {
        if (v == findViewById<ImageView>(R.id.iv_add_intelligent_lock_back)){
            finish()
        }else if(v == findViewById<TextView>(R.id.net_config) ){//网络配置
            // Network setup needs, in order, a non-empty locMac, BLE support, a Bluetooth adapter
            // that is present and enabled, and on Android 6 or later an enabled GPS provider; each
            // failed check shows a toast and stops.
            if(locMac.isNotEmpty()){
                val ble = BleManager.getInstance()
                if (ble.isSupportBle){
                    if (BluetoothAdapter.getDefaultAdapter()

                                    != null) {
                        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                        if (!bluetoothAdapter.isEnabled){
                            Toast.makeText(this@IntelligentGateWayDetailActivity,"请打开蓝牙后再试", Toast.LENGTH_SHORT).show()

                        }else{
                            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && !checkGPSIsOpen()) {
                                Toast.makeText(this@IntelligentGateWayDetailActivity,"使用蓝牙需要开启GPS定位功能", Toast.LENGTH_SHORT).show()

                            }else{
                                // Hands the BLE MAC and serial to NetConfigActivity and closes
                                // this screen, so returning from setup does not come back here.
                                val intent = Intent(this, NetConfigActivity::class.java)
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                intent.putExtra("ble_mac", locMac)
                                intent.putExtra("dev_sn", devSn)
                                startActivity(intent)
                                finish()
                            }
                        }
                    } else {
                        Toast.makeText(this@IntelligentGateWayDetailActivity,"请打开蓝牙后再试", Toast.LENGTH_SHORT).show()

                    }
                }else{
                    Toast.makeText(this@IntelligentGateWayDetailActivity,"设备不支持BLE蓝牙功能", Toast.LENGTH_SHORT).show()

                }

            }else{
                Toast.makeText(this@IntelligentGateWayDetailActivity,"设备蓝牙信息有误", Toast.LENGTH_SHORT).show()

            }
        }
        else if(v == findViewById<TextView>(R.id.tv_add_intelligent_lock_commit)){
            // Checks serial, name and BLE MAC in that order and stops at the first empty one. The
            // MAC is filled by getMacBySn after a serial scan, which is why its message asks for
            // the serial to be added again.
            if (et_lock_qrcode.text.toString().isEmpty()){
                Toast.makeText(this@IntelligentGateWayDetailActivity,"设备序列号必填", Toast.LENGTH_SHORT).show()
                return
            }
            if (et_lock_name.text.toString().isEmpty()){
                Toast.makeText(this@IntelligentGateWayDetailActivity,"设备名称必填", Toast.LENGTH_SHORT).show()
                return
            }
            if(et_ble_mac.text.toString().isEmpty()){
                Toast.makeText(this@IntelligentGateWayDetailActivity,"请重新添加设备序列号", Toast.LENGTH_SHORT).show()
                return
            }


            // The loading dialog shown here is closed in both callbacks of blehostEdit.
            showLoadingDialog()
            // The area is sent as the label shown on screen, not as roomId.
            blehostEdit(et_ble_mac.text.toString(),et_lock_qrcode.text.toString(),et_lock_name.text.toString(),tv_lock_area.text.toString())
        }
        else if (v == findViewById<RelativeLayout>(R.id.rl_lock_lwpz)||v == findViewById<TextView>(R.id.tv_lock_lwpz)||v == findViewById<ImageView>(R.id.iv_lock_lwpz)){ //网络配置
            // false selects upload-mode handling in showSheetDialog; the picked mode also rebuilds
            // the time rows.
            showSheetDialog(false,netUploadModes,findViewById(R.id.tv_lock_lwpz))
        }else if (v == findViewById<RelativeLayout>(R.id.rl_lock_area)||v == findViewById<TextView>(R.id.tv_lock_area)||v == findViewById<ImageView>(R.id.iv_lock_area)){ //房间选择
            showSheetDialog(true,areas,findViewById(R.id.tv_lock_area))
        }else if (v == findViewById<ImageView>(R.id.iv_qrcode_scan)){
            // Launches the scanner at once if the camera is allowed. Otherwise it asks for
            // permission with request code 1, the same code the MAC scan uses, so scanType is what
            // separates the two.
            scanType = 0
            if (EasyPermissions.hasPermissions(this, Manifest.permission.CAMERA)) {//获取到权限,进入下级界面
                val intent = Intent(application, CaptureActivity::class.java)
                startActivityForResult(intent, BARCODE_REQUEST_CODE_LOCK)
            } else {
                EasyPermissions.requestPermissions(this, "扫描需要访问相机权限", 1, Manifest.permission.CAMERA)
            }

        }else if(v == findViewById<ImageView>(R.id.iv_mac_scan)){
            scanType = 1
            if (EasyPermissions.hasPermissions(this, Manifest.permission.CAMERA)) {//获取到权限,进入下级界面
                val intent = Intent(application, CaptureActivity::class.java)
                startActivityForResult(intent, BARCODE_REQUEST_CODE_MAC)
            } else {
                EasyPermissions.requestPermissions(this, "扫描需要访问相机权限", 1, Manifest.permission.CAMERA)
            }

        }
    }
    /**
     * Checks only the GPS provider, so location from the network provider alone still counts as
     * off.
     */
    private fun checkGPSIsOpen(): Boolean {
        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    /**
     * Posts the serial, name, area label and token to the edit endpoint. Code 100 shows a saved
     * toast and finishes; any other code shows the server message and keeps the form open. A
     * network failure only logs and closes the loading dialog, with no message to the user.
     */
    private fun blehostEdit(mac:String,sn:String,name:String,area:String){
        val finalHttp = FinalHttp()
        val params = AjaxParams()
        var jsonObj = JSONObject()
        jsonObj.put("DEV_SN", sn)
        jsonObj.put("DEV_NAME", name)
        jsonObj.put("AREA_NAME",area )

        jsonObj.put("TOKEN", SharedPreferencesUtils.getString(SharedPreferencesUtils.getString("USER_NAME")))
        params.put("param", jsonObj.toString())
        finalHttp.post("$SERVER/smart/blehost/blehostEdit.do?", params, object : AjaxCallBack<Any>() {
            override fun onSuccess(t: Any?) {
                super.onSuccess(t)
                Log.e("yyyy-s---",t.toString())
                dissMissLoadingDialog()
                val dto = Gson().fromJson(t.toString(), CommonResultDo::class.java)

                if (dto.code == 100) {
                    Toast.makeText(this@IntelligentGateWayDetailActivity,"保存成功", Toast.LENGTH_SHORT).show()
                    finish()
                } else {
                    Toast.makeText(this@IntelligentGateWayDetailActivity, dto.msg, Toast.LENGTH_SHORT).show()
                }


            }

            override fun onFailure(t: Throwable, errorNo: Int, strMsg: String) {

                super.onFailure(t, errorNo, strMsg)
                Log.e("yyyy-f---",strMsg.toString())
                dissMissLoadingDialog()


            }
        })
    }
    /**
     * Called after a successful serial scan. On code 100 it writes the returned LOC_MAC into
     * et_ble_mac, which the commit check needs; other codes show the server message.
     */
    private fun getMacBySn(sn:String){
        val finalHttp = FinalHttp()
        val params = AjaxParams()
        var jsonObj = JSONObject()
        jsonObj.put("DEV_SN", sn)
        jsonObj.put("TOKEN", SharedPreferencesUtils.getString(SharedPreferencesUtils.getString("USER_NAME")))
        params.put("param", jsonObj.toString())
        Log.e("yyyy-json---",sn)
        finalHttp.post("$SERVER/smart/device/getDevLocMac.do?", params, object : AjaxCallBack<Any>() {
            override fun onSuccess(t: Any?) {
                super.onSuccess(t)
                Log.e("yyyy-s---",t.toString())
                dissMissLoadingDialog()
                val lockMacDto = Gson().fromJson(t.toString(), LockMacDto::class.java)
                if (lockMacDto.code == 100) {
                    et_ble_mac.text = lockMacDto.data.LOC_MAC
                } else {
                    Toast.makeText(this@IntelligentGateWayDetailActivity, lockMacDto.msg, Toast.LENGTH_SHORT).show()
                }


            }

            override fun onFailure(t: Throwable, errorNo: Int, strMsg: String) {

                super.onFailure(t, errorNo, strMsg)
                Log.e("yyyy-f---",strMsg.toString())
                dissMissLoadingDialog()


            }
        })
    }

    /**
     * Shows a bottom sheet listing the given labels; a tap closes it and writes the chosen label
     * into tvContent. In area mode the position is mapped onto rooms; in upload mode the time rows
     * are rebuilt.
     */
    private fun showSheetDialog(isAreaChose:Boolean,list: List<String>,tvContent:TextView) {
        val dialog = BottomDialog(this, 0, true)
        val content: View = LayoutInflater.from(this).inflate(R.layout.bottom_layout, null, false)
        dialog.setContentView(content)
        content.findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
            dialog.cancel()
        }
        val lvContent = content.findViewById<ListView>(R.id.lv_bottom)
        lvContent.adapter = CommonAdapter(this@IntelligentGateWayDetailActivity, list)
        lvContent.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                dialog.cancel()
                tvContent.text = list[position]
                if(isAreaChose){
                    // areas starts with the public entry, which has no room; the rooms follow it
                    if (position > 0) {
                        roomId = rooms[position - 1].id
                        houseId = rooms[position - 1].HOUSE_ID
                    } else {
                        roomId = -1
                    }

                }else{
                    netUploadNum = position

                    // For example, picking position 2 (twice daily) hides v_max and v_min, empties
                    // the container and mStack, adds two rows, and hides the divider of the second
                    // row because it is last.
                    if (position != 0) {

                        findViewById<View>(R.id.v_max).visibility = View.GONE
                        findViewById<View>(R.id.v_min).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.ll_add_intelligent_lock_view).visibility = View.VISIBLE
                        // Clearing the container and mStack together before adding keeps mStack's
                        // last index pointing at the last visible row.
                        findViewById<LinearLayout>(R.id.ll_add_intelligent_lock_view).removeAllViews()
                        mStack.clear()
                        repeat(position){
                            addView()
                        }
                        mStack[mStack.size-1].findViewById<View>(R.id.view_line).visibility = View.GONE
                    } else {

                        // Immediate upload needs no times, so the container is hidden and emptied
                        // and v_max is shown in its place.
                        findViewById<View>(R.id.v_max).visibility = View.VISIBLE
                        findViewById<View>(R.id.v_min).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.ll_add_intelligent_lock_view).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.ll_add_intelligent_lock_view).removeAllViews()
                        mStack.clear()

                    }
                }

            }
        }


        dialog.show()//显示对话框
    }
    /**
     * Wires every clickable view to onClick, sets up the checkbox listeners, and then fills the
     * form from the device passed in. The caller must put a DeviceDataDto.DeviceData under
     * "device_obj", because the cast below fails on anything else.
     */
    private fun initView() {
        tv_add_intelligent_lock_commit.setOnClickListener(this)
        iv_add_intelligent_lock_back.setOnClickListener(this)
        net_config.setOnClickListener(this)
        rl_lock_lwpz.setOnClickListener(this)
        tv_lock_lwpz.setOnClickListener(this)
        iv_lock_lwpz.setOnClickListener(this)
        rl_lock_area.setOnClickListener(this)
        tv_lock_area.setOnClickListener(this)
        iv_lock_area.setOnClickListener(this)

        iv_qrcode_scan.setOnClickListener(this)
        iv_mac_scan.setOnClickListener(this)
        tv_add_intelligent_lock_commit.setOnClickListener(this)
        initCheckBox()

         deviceData = intent.getSerializableExtra("device_obj") as DeviceDataDto.DeviceData
        locMac = deviceData.LOC_MAC
        devSn = deviceData.DEV_SN
        et_lock_qrcode.text = deviceData.DEV_SN
        et_ble_mac.text = deviceData.LOC_MAC
        et_lock_name.setText(deviceData.DEV_NAME)
        tv_lock_area.text = deviceData.AREA_NAME

    }

    /**
     * cb_fxqd swaps the v_fsqd_max and v_fsqd_min spacers and shows rl_lock_mac only while it is
     * checked; each listener also mirrors its box into lockOutage or isPush.
     */
    private fun initCheckBox(){

        cb_fxqd.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked){
                v_fsqd_max.visibility = View.GONE
                v_fsqd_min.visibility = View.VISIBLE
                rl_lock_mac.visibility = View.VISIBLE
                lockOutage =1

            }else{
                v_fsqd_max.visibility = View.VISIBLE
                v_fsqd_min.visibility = View.GONE
                rl_lock_mac.visibility = View.GONE
                lockOutage =0

            }
        }
        cb_record_push.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked){
                isPush =1

            }else{
                isPush =0

            }
        }
    }

    /**
     * Opens a picker that shows only hours and minutes, and writes the result as a zero-padded
     * HH:mm into the row's text view.
     */
    private fun showTimeSelector(tvTimeShow:TextView){
        val pvTime = TimePickerBuilder(this,object :OnTimeSelectListener{
            override fun onTimeSelect(date: Date?, v: View?) {
                val c = Calendar.getInstance()
                c.time = date

                val timeStr = TimeUtil.getFormatDate(c)
                if(timeStr.length >= 5){
                    // Takes the last five characters of the formatted date and splits them on ':'
                    // into two integers, so the format must end like "14:30". For example, "08:05"
                    // parses to 8 and 5, both under 10, and shows as "08:05"; "14:30" shows
                    // unchanged.
                    val split= timeStr.substring(timeStr.length - 5, timeStr.length ).split(":")
                    val hour = split[0].toInt()
                    val minute = split[1].toInt()
                    if (hour < 10){
                        if (minute < 10){
                            tvTimeShow.text="0$hour:0$minute"
                        }else{
                            tvTimeShow.text="0$hour:${minute}"
                        }

                    }else{
                        if (minute < 10){
                            tvTimeShow.text="$hour:0$minute"
                        }else{
                            tvTimeShow.text="$hour:${minute}"
                        }
                    }

                }

            }
        })
                .setTitleText("")
                .setTitleBgColor(ContextCompat.getColor(this, R.color.color_f7))
                .setTitleColor(ContextCompat.getColor(this, R.color.color_f))
                .setSubmitColor(ContextCompat.getColor(this, R.color.color_12b3f1))
                .setCancelColor(ContextCompat.getColor(this, R.color.color_12b3f1))
                .setType(booleanArrayOf(false, false, false, true, true, false)).build()
        // The picker starts at the current time.
        pvTime.setDate(Calendar.getInstance())
        pvTime.show()

    }
    /**
     * Runs after the user grants the camera prompt and opens the scanner that scanType recorded,
     * because both prompts share request code 1.
     */
    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        val intent = Intent(this, CaptureActivity::class.java)
        if (scanType == 0){
            startActivityForResult(intent, BARCODE_REQUEST_CODE_LOCK)
        }else{
            startActivityForResult(intent, BARCODE_REQUEST_CODE_MAC)

        }

    }

    /**
     * A denial does nothing more; no scan starts.
     */
    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
    }

    /**
     * Forwards the result to EasyPermissions, which then calls onPermissionsGranted or
     * onPermissionsDenied.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    /**
     * Missing data, missing extras, a scan that did not succeed, or an empty string are all
     * ignored. A serial result fills the serial field and fetches the matching MAC; a MAC result
     * fills et_lock_mac and moves the cursor to its end.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            BARCODE_REQUEST_CODE_LOCK -> {
                if (data == null) return
                val extras = data.extras ?: return
                if (extras.getInt(CodeUtils.RESULT_TYPE) == CodeUtils.RESULT_SUCCESS) {
                    val result = extras.getString(CodeUtils.RESULT_STRING)
                    if (result != null&& result.length>0) {
                        et_lock_qrcode.text = result
                        getMacBySn(result)
                    }

                }
            }
            BARCODE_REQUEST_CODE_MAC -> {
                if (data == null) return
                val extras = data.extras
                if (extras != null) {
                    if (extras.getInt(CodeUtils.RESULT_TYPE) == CodeUtils.RESULT_SUCCESS) {
                        val result = extras.getString(CodeUtils.RESULT_STRING)
                        if (result != null&& result.length>0) {
                            et_lock_mac.setText(result)
                            et_lock_mac.setSelection(et_lock_mac.text.length)
                        }

                    }

                }

            }
            else -> {
            }
        }
    }

    /**
     * An empty list leaves everything as it is. Otherwise room names are appended after what areas
     * already holds, the area label shows areas[0], and roomId takes the first room's id.
     */
    override fun getRoomListByHouseIdSuccess(rooms: List<RoomListDto.Room>) {
        if (rooms.size > 0){
            this.rooms = rooms
            rooms.forEach{
                areas.add(it.room_name)
            }
            tv_lock_area.text = areas[0]
            roomId = rooms[0].id
        }
    }

    /**
     * Closes the loading dialog and shows the presenter's error message; the screen stays open.
     */
    override fun onFailMsg(errorMsg: String) {
       dissMissLoadingDialog()
        Toast.makeText(this,errorMsg,Toast.LENGTH_SHORT).show()
    }

    /**
     * Closes the loading dialog, shows the presenter's message and closes the screen.
     */
    override fun onSuccess(successMsg: String) {
        dissMissLoadingDialog()
        Toast.makeText(this,successMsg,Toast.LENGTH_SHORT).show()
        finish()
    }


}
