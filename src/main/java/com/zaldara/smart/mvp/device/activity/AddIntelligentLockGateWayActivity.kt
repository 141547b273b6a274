/*
 * Registers a lock gateway device. It loads the user's houses to fill the area field, turns a
 * device serial number into a Bluetooth MAC through a server lookup, and on commit posts the
 * serial, MAC, name, area and house id to the server. The serial comes from saved preferences or a
 * scanned QR code. After a successful add it checks BLE support, the adapter state and, on API 23
 * and above, GPS, then starts NetConfigActivity with ble_mac and dev_sn and finishes. The fields
 * houseId and rooms are shared by the house-list callback, the bottom-sheet pickers and the add
 * request, so the area picker only has entries once getRoomList has returned.
 */
package com.zaldara.smart.mvp.device.activity

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.net.Uri
import android.os.Build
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
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import com.clj.fastble.BleManager
import com.google.gson.Gson
import com.uuzuche.lib_zxing.activity.CaptureActivity
import com.uuzuche.lib_zxing.activity.CodeUtils
import com.zaldara.smart.R
import com.zaldara.smart.adapter.CommonAdapter
import com.zaldara.smart.adapter.AreaAdapter
import com.zaldara.smart.constant.BARCODE_REQUEST_CODE_LOCK
import com.zaldara.smart.constant.BARCODE_REQUEST_CODE_MAC
import com.zaldara.smart.constant.CommonResultDo
import com.zaldara.smart.constant.SERVER
import com.zaldara.smart.mvp.device.contract.DeviceContract
import com.zaldara.smart.mvp.device.model.dto.LockMacDto
import com.zaldara.smart.mvp.device.model.dto.RoomListDto
import com.zaldara.smart.mvp.device.presenter.DevicePresenter
import com.zaldara.smart.ui.BaseActivity
import com.zaldara.smart.utils.SharedPreferencesUtils
import com.zaldara.smart.utils.Sharedpreference
import com.zaldara.smart.utils.TimeUtil
import com.zaldara.smart.view.BottomDialog

import java.util.Calendar

import net.tsz.afinal.FinalHttp
import net.tsz.afinal.http.AjaxCallBack
import net.tsz.afinal.http.AjaxParams

import org.json.JSONObject

import pub.devrel.easypermissions.EasyPermissions

/**
 * The activity is its own click listener, EasyPermissions callback target and DeviceContract view;
 * the contract's onSuccess and onFailMsg both dismiss the loading dialog before showing a toast.
 */
class AddIntelligentLockGateWayActivity : BaseActivity(),View.OnClickListener, EasyPermissions.PermissionCallbacks, DeviceContract.IView  {
    /**
     * Houses from the last successful list request; the area picker's positions index straight
     * into this list to choose HOUSE_ID.
     */
    private var rooms: MutableList<RoomListDto.Room> = ArrayList()
    /**
     * Set to 1 when cb_fxqd is checked and 0 when unchecked.
     */
    private var lockOutage=0
    private var netUploadTime=StringBuilder()
    /**
     * Mirrors cb_record_push as 1 for checked, 0 for unchecked.
     */
    private var isPush=0
    /**
     * Index chosen in the upload-mode picker, which is also the number of time rows built; for
     * example index 3 gives three rows.
     */
    private var netUploadNum=0
    /**
     * 0 means the serial QR scan and 1 the MAC scan; onPermissionsGranted reads it to launch the
     * scan that asked for the camera.
     */
    private var scanType=0
    private val presenter:DevicePresenter= DevicePresenter(this)
    /**
     * Time-row views currently inside ll_add_intelligent_lock_view, in the order they were added;
     * the last one has its divider hidden.
     */
    private var mStack = ArrayList<View>()
    /**
     * Index 0 is the immediate-upload mode with no time rows; indices 1 to 3 each produce that
     * many time rows in the pickers.
     */
    private val netUploadModes= listOf<String>("即时上传","每日1次","每日2次","每日3次")
    /**
     * Starts as "-1"; onCreate then replaces it with the intent extra, and the house-list callback
     * may replace it with a saved id or the first room.
     */
    private  var houseId="-1"
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_host_layout)
        // Listeners must be wired before any saved data is pushed into the views below.
        initView()
        houseId=intent.getStringExtra("house_id")
        getRoomList()
        // The serial is prefilled and the MAC looked up only when both saved values are non-empty;
        // devmac itself is never shown, because the MAC field is filled from the server reply.
        val devmac= Sharedpreference.getInstance(this).getstring("devmac")
        val devsn= Sharedpreference.getInstance(this).getstring("devsn")
        if (devmac.isNotEmpty() && devsn.isNotEmpty()){
            findViewById<TextView>(R.id.et_lock_qrcode).text=devsn
            getMacBySn(devsn)
        }
    }

    /**
     * Posts USER_ID, INDEX "0" and a token to the house-list endpoint; the callback runs on
     * success or failure and may change rooms, houseId and the area label.
     */
    private fun getRoomList() {
        val fh = FinalHttp()
        val params = AjaxParams()
        val jsonObject = JSONObject()
        jsonObject.put("USER_ID", SharedPreferencesUtils.getString("USER_ID"))
        jsonObject.put("INDEX", "0")
        // Two-level preference lookup: the value stored under USER_NAME is used as the key under
        // which the token is read.
        jsonObject.put("TOKEN", SharedPreferencesUtils.getString(SharedPreferencesUtils.getString("USER_NAME")))
        params.put("param", jsonObject.toString())
        fh.post("$SERVER/gYXSTON_SMART/house/houseList.do?", params, object : AjaxCallBack<Any?>() {


            override fun onSuccess(o: Any?) {
                super.onSuccess(o)
                Log.e("yyyy-houseList---", o.toString())
                dissMissLoadingDialog()
                val roomDto:RoomListDto= Gson().fromJson(o.toString(),RoomListDto::class.java)
                // Code 100 is treated as success; any other code shows the server's msg and leaves
                // rooms unchanged.
                if (roomDto.code==100){
                    val rooms=roomDto.data.toMutableList()
                    // An empty data list leaves both rooms and houseId as they were.
                    if (rooms.size>0){
                        this@AddIntelligentLockGateWayActivity.rooms = rooms
                        // A saved house_id overrides the id from the intent; the area label gets
                        // the AREA_NAME of every room with that id, so with duplicates the last
                        // match wins.
                        val savedHouseId=Sharedpreference.getInstance(this@AddIntelligentLockGateWayActivity).getstring("house_id")
                        if (savedHouseId.isNotEmpty()){
                            houseId=savedHouseId
                            for (room in rooms){
                                if (room.HOUSE_ID.equals(houseId)){
                                    findViewById<TextView>(R.id.tv_lock_area).text=room.AREA_NAME

                                }
                            }
                        }
                        // The first room is the fallback only when houseId is the empty string.
                        if (houseId.isEmpty()){
                            houseId=rooms[0].HOUSE_ID
                        }
                    }
                }else{
                    Toast.makeText(this@AddIntelligentLockGateWayActivity,roomDto.msg,Toast.LENGTH_SHORT).show()
                }
            }

            // Failure only logs and dismisses the dialog, so rooms keeps its previous contents and
            // the area picker can be empty.
            override fun onFailure(t: Throwable, errorNo: Int, strMsg: String) {
                super.onFailure(t, errorNo, strMsg)
                Log.e("yyyy-f---", strMsg.toString())
                dissMissLoadingDialog()
            }

        })
    }
    /**
     * Inflates one time row whose label and arrow both open the time picker writing back into that
     * same label, then appends it to the container and to mStack so both stay in the same order.
     */
    private fun addView() {
        val layout:View= layoutInflater.inflate(R.layout.add_lwpz_view_layout,null)
        val time_show=layout.findViewById<TextView>(R.id.tv_lwpz_time)
        val next=layout.findViewById<ImageView>(R.id.iv_lwpz_next)

        time_show.setOnClickListener {
            showTimeSelector(time_show)
        }
        next.setOnClickListener {
            showTimeSelector(time_show)
        }
        findViewById<LinearLayout>(R.id.ll_add_intelligent_lock_view).addView(layout)
        mStack.add(layout)
    }
    /**
     * Removes the view from the container and from mStack together; when mStack is empty nothing
     * happens.
     */
    private fun removeView(view:View){
        if (mStack.size>0){
            findViewById<LinearLayout>(R.id.ll_add_intelligent_lock_view).removeView(view)
            mStack.remove(view)
        }
    }

    /**
     * Each branch compares the clicked view with a freshly looked-up view, so one branch runs per
     * click.
     */
    override fun onClick(v: View) {
        if (v==findViewById<ImageView>(R.id.iv_add_intelligent_lock_back)){
            finish()
        }else if (v==findViewById<TextView>(R.id.tv_add_intelligent_lock_commit)){
            // Checks run in order serial, name, MAC, then serial prefix; the first failing check
            // shows a toast and returns before the loading dialog appears.
            if (findViewById<TextView>(R.id.et_lock_qrcode).text.toString().isEmpty()){
                Toast.makeText(this,"设备序列号必填",Toast.LENGTH_SHORT).show()
                return
            }
            if (findViewById<EditText>(R.id.et_lock_name).text.toString().isEmpty()){
                Toast.makeText(this,"设备名称必填",Toast.LENGTH_SHORT).show()
                return
            }
            // et_ble_mac is filled only by a successful getMacBySn, so an empty value means no
            // lookup has succeeded yet.
            if (findViewById<TextView>(R.id.et_ble_mac).text.toString().isEmpty()){
                Toast.makeText(this,"请重新添加设备序列号",Toast.LENGTH_SHORT).show()
                return
            }
            // A serial such as "1A2B" is rejected here even though it is non-empty.
            if (findViewById<TextView>(R.id.et_lock_qrcode).text.toString().startsWith("1")){
                Toast.makeText(this,"设备序列号不正确",Toast.LENGTH_SHORT).show()
                return
            }

            // This dialog is dismissed by either callback of addBleLock.
            showLoadingDialog()
            // The area is sent as its visible label text, while houseId is sent separately from
            // the field.
            addBleLock(findViewById<TextView>(R.id.et_ble_mac).text.toString(),findViewById<TextView>(R.id.et_lock_qrcode).text.toString(),
                findViewById<EditText>(R.id.et_lock_name).text.toString(),findViewById<TextView>(R.id.tv_lock_area).text.toString())
        }else if (v==findViewById<RelativeLayout>(R.id.rl_lock_lwpz)||v==findViewById<TextView>(R.id.tv_lock_lwpz)
            ||v==findViewById<ImageView>(R.id.iv_lock_lwpz)){
            showSheetDialogs(false,netUploadModes,findViewById<TextView>(R.id.tv_lock_lwpz))
        }else if (v==findViewById<RelativeLayout>(R.id.rl_lock_area)||v==findViewById<TextView>(R.id.tv_lock_area)
            ||v==findViewById<ImageView>(R.id.iv_lock_area)){
            // Uses rooms directly, so the list is empty until getRoomList has succeeded.
            showSheetDialog(true,rooms,findViewById<TextView>(R.id.tv_lock_area))
        }else if (v==findViewById<ImageView>(R.id.iv_qrcode_scan)){
            // scanType is set before the permission check so the launch after a later grant uses
            // the right request code.
            scanType=0
            if (EasyPermissions.hasPermissions(this, Manifest.permission.CAMERA)) {
                val intent=Intent(application,CaptureActivity::class.java)
                startActivityForResult(intent,BARCODE_REQUEST_CODE_LOCK)
            } else {
                EasyPermissions.requestPermissions(
                    this,
                    "扫描需要访问相机权限", 1, Manifest.permission.CAMERA
                )
            }
        }else if (v==findViewById<ImageView>(R.id.iv_mac_scan)){
            scanType=1
            if (EasyPermissions.hasPermissions(this, Manifest.permission.CAMERA)) {
                val intent=Intent(application, CaptureActivity::class.java)
                startActivityForResult(intent, BARCODE_REQUEST_CODE_MAC)
            } else {
                EasyPermissions.requestPermissions(
                    this,
                    "扫描需要访问相机权限", 1, Manifest.permission.CAMERA
                )
            }
        }
    }

    /**
     * Posts serial, MAC, name, area label, houseId and token; on code 100 it walks through BLE
     * support, adapter enabled and GPS checks, and any failing check shows a toast and stops
     * before NetConfigActivity starts.
     */
    private fun addBleLock(ble_mac:String,sn_lock:String,name:String,area:String){
        val fh = FinalHttp()
        val params = AjaxParams()
        val jsonObject = JSONObject()
        jsonObject.put("DEV_SN", sn_lock)
        jsonObject.put("LOC_MAC", ble_mac)
        jsonObject.put("DEV_NAME", name)
        jsonObject.put("AREA_NAME", area)
        jsonObject.put("HOUSE_ID", houseId)
        jsonObject.put("TOKEN", SharedPreferencesUtils.getString(SharedPreferencesUtils.getString("USER_NAME")))
        params.put("param", jsonObject.toString())
        fh.post("$SERVER/gYXSTON_SMART/blehost/blehostAdd.do?", params, object : AjaxCallBack<Any?>() {


            override fun onSuccess(o: Any?) {
                super.onSuccess(o)
                Log.e("yyyy-s---", o.toString())
                dissMissLoadingDialog()
                val crd:CommonResultDo=Gson().fromJson(o.toString(),CommonResultDo::class.java)
                if (crd.code==100){
                    if (ble_mac.isNotEmpty()){
                        val bleManager = BleManager.getInstance()
                        if (bleManager.isSupportBle) {
                            if (BluetoothAdapter.getDefaultAdapter() != null && BluetoothAdapter.getDefaultAdapter().isEnabled) {
                                // GPS is required only on API 23 and above; returning here leaves
                                // this activity open instead of moving on.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !checkGPSIsOpen()) {
                                    Toast.makeText(this@AddIntelligentLockGateWayActivity,"使用蓝牙需要开启GPS定位功能", Toast.LENGTH_SHORT).show()
                                    return
                                }
                                // NetConfigActivity receives the MAC and serial as ble_mac and
                                // dev_sn.
                                val intent= Intent(this@AddIntelligentLockGateWayActivity, NetConfigActivity::class.java)
                                intent.flags=Intent.FLAG_ACTIVITY_NEW_TASK
                                intent.putExtra("ble_mac",ble_mac)
                                intent.putExtra("dev_sn",sn_lock)
                                startActivity(intent)
                                // Finishing means Back from the next screen does not come back to
                                // this form.
                                finish()
                            } else {
                                Toast.makeText(this@AddIntelligentLockGateWayActivity,"请打开蓝牙后再试", Toast.LENGTH_SHORT).show()
                            }
                        } else {
                            Toast.makeText(this@AddIntelligentLockGateWayActivity,"设备不支持BLE蓝牙功能", Toast.LENGTH_SHORT).show()
                        }
                    }else{
                        Toast.makeText(this@AddIntelligentLockGateWayActivity,"设备蓝牙信息有误", Toast.LENGTH_SHORT).show()
                    }
                }else{
                    Toast.makeText(this@AddIntelligentLockGateWayActivity,crd.msg,Toast.LENGTH_SHORT).show()
                }
            }

            override fun onFailure(t: Throwable, errorNo: Int, strMsg: String) {
                super.onFailure(t, errorNo, strMsg)
                Log.e("yyyy-f---", strMsg.toString())
                dissMissLoadingDialog()
            }

        })

    }

    //检查GPS是否打开
    private fun checkGPSIsOpen(): Boolean {
        // Only the GPS provider is checked; other location providers being on does not count.
        val locationManager: LocationManager =
            this@AddIntelligentLockGateWayActivity.getSystemService(
                Context.LOCATION_SERVICE
            ) as LocationManager
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }
    /**
     * Posts DEV_SN and the token; on code 100 the returned LOC_MAC is written into et_ble_mac. Any
     * other code shows the incorrect-serial toast and leaves et_ble_mac unchanged.
     */
    private fun getMacBySn(sn_lock:String){
        val fh = FinalHttp()
        val params = AjaxParams()
        val jsonObject = JSONObject()
        jsonObject.put("DEV_SN", sn_lock)
        jsonObject.put("TOKEN", SharedPreferencesUtils.getString(SharedPreferencesUtils.getString("USER_NAME")))
        params.put("param", jsonObject.toString())
        Log.e("yyyy-json---", jsonObject.toString())
        fh.post("$SERVER/gYXSTON_SMART/device/getDevLocMac.do?", params, object : AjaxCallBack<Any?>() {


            override fun onSuccess(o: Any?) {
                super.onSuccess(o)
                Log.e("yyyy-s---", o.toString())
                dissMissLoadingDialog()
                val dto:LockMacDto=Gson().fromJson(o.toString(),LockMacDto::class.java)
                if (dto.code==100){
                    findViewById<TextView>(R.id.et_ble_mac).text=dto.data.LOC_MAC
                }else{
                    Toast.makeText(this@AddIntelligentLockGateWayActivity,"设备序列号不正确",Toast.LENGTH_SHORT).show()
                }
            }

            // A network failure changes no field and shows no toast; it only logs.
            override fun onFailure(t: Throwable, errorNo: Int, strMsg: String) {
                super.onFailure(t, errorNo, strMsg)
                Log.e("yyyy-f---", strMsg.toString())
                dissMissLoadingDialog()
            }

        })
    }
    /**
     * String-list bottom sheet. With isAreaChose false, choosing index n stores n in netUploadNum
     * and rebuilds n time rows; for example index 2 clears the container, adds two rows and hides
     * the second row's divider. Index 0 hides the container and shows v_max.
     */
    private fun showSheetDialogs(isAreaChose:Boolean,list: List<String>,tvContent:TextView){
        val dialog=BottomDialog(this,0,true)

        val content=LayoutInflater.from(this).inflate(R.layout.bottom_layout,null,false)
        dialog.setContentView(content)
        val tvCancel=content.findViewById<TextView>(R.id.tv_cancel)
        tvCancel.setOnClickListener {
            dialog.cancel()
        }
        val bottomLv=content.findViewById<ListView>(R.id.lv_bottom)
        bottomLv.adapter= CommonAdapter(this,list)
        bottomLv.setOnItemClickListener { parent, view, position, id ->
            dialog.cancel()
            tvContent.text=list[position]
            // The area branch picks from rooms by the same position, so it relies on list lining
            // up with rooms; in onClick this method is only called with false.
            if (isAreaChose){
                houseId=rooms[position].HOUSE_ID
            }else{
                netUploadNum=position
                if (position!=0){
                    findViewById<View>(R.id.v_max).visibility=View.GONE
                    findViewById<View>(R.id.v_min).visibility=View.GONE
                    findViewById<LinearLayout>(R.id.ll_add_intelligent_lock_view).visibility= View.VISIBLE
                    // Container and mStack are both cleared before rebuilding so their counts
                    // equal the chosen index.
                    findViewById<LinearLayout>(R.id.ll_add_intelligent_lock_view).removeAllViews()
                    mStack.clear()
                    for (i in 0 until position){
                        addView()
                    }
                    // position is at least 1 here, so the loop added at least one row and mStack
                    // is not empty.
                    mStack[mStack.size-1].findViewById<View>(R.id.view_line).visibility=View.GONE
                }else{
                    findViewById<View>(R.id.v_max).visibility=View.VISIBLE
                    findViewById<View>(R.id.v_min).visibility=View.GONE
                    findViewById<LinearLayout>(R.id.ll_add_intelligent_lock_view).visibility= View.GONE
                    findViewById<LinearLayout>(R.id.ll_add_intelligent_lock_view).removeAllViews()
                    mStack.clear()
                }
            }
        }
        dialog.show()
    }
    /**
     * Room bottom sheet: the chosen row sets the label to its AREA_NAME and houseId to the room at
     * the same position. onClick passes rooms as the list, so the positions match. The else branch
     * repeats the time-row rebuilding of showSheetDialogs.
     */
    private fun showSheetDialog(isAreaChose:Boolean, list: MutableList<RoomListDto.Room>, tvContent:TextView){
        val dialog=BottomDialog(this,0,true)

        val content=LayoutInflater.from(this).inflate(R.layout.bottom_layout,null,false)
        dialog.setContentView(content)
        val tvCancel=content.findViewById<TextView>(R.id.tv_cancel)
        tvCancel.setOnClickListener {
            dialog.cancel()
        }
        val bottomLv=content.findViewById<ListView>(R.id.lv_bottom)
        bottomLv.adapter= AreaAdapter(this,list)
        bottomLv.setOnItemClickListener { parent, view, position, id ->
            dialog.cancel()
            tvContent.text=list[position].AREA_NAME
            // houseId is set from the chosen position whatever isAreaChose is.
            houseId=rooms[position].HOUSE_ID
            if (isAreaChose){
                houseId=rooms[position].HOUSE_ID
            }else{
                netUploadNum=position
                if (position!=0){
                    findViewById<View>(R.id.v_max).visibility=View.GONE
                    findViewById<View>(R.id.v_min).visibility=View.GONE
                    findViewById<LinearLayout>(R.id.ll_add_intelligent_lock_view).visibility= View.VISIBLE
                    findViewById<LinearLayout>(R.id.ll_add_intelligent_lock_view).removeAllViews()
                    mStack.clear()
                    for (i in 0 until position){
                        addView()
                    }
                    mStack[mStack.size-1].findViewById<View>(R.id.view_line).visibility=View.GONE
                }else{
                    findViewById<View>(R.id.v_max).visibility=View.VISIBLE
                    findViewById<View>(R.id.v_min).visibility=View.GONE
                    findViewById<LinearLayout>(R.id.ll_add_intelligent_lock_view).visibility= View.GONE
                    findViewById<LinearLayout>(R.id.ll_add_intelligent_lock_view).removeAllViews()
                    mStack.clear()
                }
            }

        }
        dialog.show()
    }
    /**
     * Registers this activity as click listener for every clickable view that onClick compares
     * against, then sets up the checkboxes.
     */
    private fun initView(){
        findViewById<TextView>(R.id.tv_add_intelligent_lock_commit).setOnClickListener (this)
        findViewById<ImageView>(R.id.iv_add_intelligent_lock_back).setOnClickListener (this)
        findViewById<RelativeLayout>(R.id.rl_lock_lwpz).setOnClickListener (this)
        findViewById<TextView>(R.id.tv_lock_lwpz).setOnClickListener (this)
        findViewById<ImageView>(R.id.iv_lock_lwpz).setOnClickListener (this)
        findViewById<RelativeLayout>(R.id.rl_lock_area).setOnClickListener (this)
        findViewById<TextView>(R.id.tv_lock_area).setOnClickListener (this)
        findViewById<ImageView>(R.id.iv_lock_area).setOnClickListener (this)
        findViewById<ImageView>(R.id.iv_qrcode_scan).setOnClickListener (this)
        findViewById<ImageView>(R.id.iv_mac_scan).setOnClickListener (this)
        findViewById<TextView>(R.id.tv_add_intelligent_lock_commit).setOnClickListener (this)
        initCheckBox()
    }
    /**
     * cb_fxqd toggles the two fsqd markers and the rl_lock_mac row, which holds the scanned MAC
     * field, and sets lockOutage; cb_record_push only sets isPush.
     */
    private fun  initCheckBox(){
        findViewById<CheckBox>(R.id.cb_fxqd).setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked){
                findViewById<View>(R.id.v_fsqd_max).visibility=View.GONE
                findViewById<View>(R.id.v_fsqd_min).visibility=View.VISIBLE
                findViewById<RelativeLayout>(R.id.rl_lock_mac).visibility=View.VISIBLE
                lockOutage=1
            }else{
                findViewById<View>(R.id.v_fsqd_max).visibility=View.VISIBLE
                findViewById<View>(R.id.v_fsqd_min).visibility=View.GONE
                findViewById<RelativeLayout>(R.id.rl_lock_mac).visibility=View.GONE
                lockOutage=0
            }
        }
        findViewById<CheckBox>(R.id.cb_record_push).setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked){
                isPush=1
            }else{
                isPush=0
            }
        }
    }
    /**
     * Opens a picker with only the hour and minute columns enabled. It takes the last five
     * characters of TimeUtil.getFormatDate, splits them on ':' and zero-pads each part, so it
     * relies on the formatted date ending in hours:minutes.
     */
    private fun showTimeSelector(tvTimeShow:TextView){
        val timeSelectorBuilder=TimePickerBuilder(this, OnTimeSelectListener { date, v ->
            val calendar=Calendar.getInstance()
            calendar.time=date
            val time_s=TimeUtil.getFormatDate(calendar)
            // A formatted string shorter than five characters leaves the label unchanged.
            if (time_s.length>=5){
                val time=time_s.substring(time_s.length-5,time_s.length).split(":")
                val h=time[0].toInt()
                val m=time[1].toInt()
                // Example: h=7, m=5 gives "07:05"; h=14, m=30 gives "14:30".
                if (h<10){
                    if (m<10){
                        tvTimeShow.text="0"+h+":"+"0"+m
                    }else{
                        tvTimeShow.text="0"+h+":"+m
                    }
                }else{
                    if (m<10){
                        tvTimeShow.text=h.toString()+":"+"0"+m
                    }else{
                        tvTimeShow.text=h.toString()+":"+m
                    }
                }
            }
        }).setTitleText("").setTitleBgColor(ContextCompat.getColor(this, R.color.color_f7))
                .setTitleColor(ContextCompat.getColor(this, R.color.color_f))
                .setSubmitColor(ContextCompat.getColor(this, R.color.color_12b3f1))
                .setCancelColor(ContextCompat.getColor(this,R.color.color_12b3f1))
                .setType(booleanArrayOf(false, false, false,true,true,false)).build()
        // The picker opens at the current time.
        val date=Calendar.getInstance()
        timeSelectorBuilder.setDate(date)
        timeSelectorBuilder.show()
    }

    /**
     * Both scan buttons request with code 1, so scanType rather than requestCode decides which
     * scan to launch.
     */
    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        val intent=Intent(this,CaptureActivity::class.java)
        if (scanType==0) {
            startActivityForResult(intent, BARCODE_REQUEST_CODE_LOCK)
        }else{
            startActivityForResult(intent, BARCODE_REQUEST_CODE_MAC)
        }
    }

    /**
     * On denial no scan is started and nothing is shown.
     */
    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
    }

    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<String>,
            grantResults: IntArray
    ) {
        // EasyPermissions only calls onPermissionsGranted or onPermissionsDenied if the results
        // are forwarded here.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    /**
     * A serial scan sets the serial field and then runs getMacBySn; a MAC scan only fills
     * et_lock_mac. Results without extras, without a success type or with empty text are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        /**
         * 处理二维码扫描结果
         */
        if (requestCode == BARCODE_REQUEST_CODE_LOCK){
            if (data!=null){
                val bundle=data.extras
                if (bundle==null)return
                if (bundle.getInt(CodeUtils.RESULT_TYPE)==CodeUtils.RESULT_SUCCESS){
                    var scanCode=bundle.getString(CodeUtils.RESULT_STRING)
                    if (!scanCode.isNullOrEmpty()&& scanCode.length>0){
                        // The SN query parameter is taken from hierarchical URIs only. Text like
                        // "x?SN=AB12" yields "AB12"; plain "AB12" has no query and gives null, and
                        // an opaque form like "tel:123" is skipped, so nothing happens.
                        val sn=Uri.parse(scanCode).let { if (it.isOpaque) null else it.getQueryParameter("SN") }
                        if (sn!=null && sn.length>0){
                            findViewById<TextView>(R.id.et_lock_qrcode).text=sn
                            getMacBySn(sn)
                        }
                    }
                }
            }
        }else if(requestCode == BARCODE_REQUEST_CODE_MAC){
            if (data==null)return
            val bundle=data.extras
            if (bundle!=null){
                if (bundle.getInt(CodeUtils.RESULT_TYPE)== CodeUtils.RESULT_SUCCESS){
                    val macCode=bundle.getString(CodeUtils.RESULT_STRING)
                    if (macCode!=null && macCode.isNotEmpty()&& macCode.length>0){
                        // The raw scanned text is used as the MAC without further parsing.
                        findViewById<EditText>(R.id.et_lock_mac).setText(macCode)
                        // Moves the cursor to the end of the inserted MAC.
                        findViewById<EditText>(R.id.et_lock_mac).setSelection(findViewById<EditText>(R.id.et_lock_mac).text.length)
                    }
                }
            }
        }
    }
    /**
     * Empty body; the room list is filled by getRoomList instead.
     */
    override fun getRoomListByHouseIdSuccess(rooms: List<RoomListDto.Room>) {

    }

    override fun onFailMsg(errorMsg: String) {
        dissMissLoadingDialog()
        Toast.makeText(this@AddIntelligentLockGateWayActivity,errorMsg,Toast.LENGTH_SHORT).show()
    }

    /**
     * Dismisses the loading dialog, shows the message, then closes the screen.
     */
    override fun onSuccess(successMsg: String) {
        dissMissLoadingDialog()
        Toast.makeText(this@AddIntelligentLockGateWayActivity,successMsg,Toast.LENGTH_SHORT).show()
        finish()
    }




}
