/*
 * Registers a Bluetooth smart lock against a house: the user enters or scans a serial number, the
 * server returns the lock's MAC for it, and a commit posts serial, MAC, name, area and house id.
 * On creation the activity wires its click listeners, takes the house id from the launching intent
 * and fetches the user's house list. If a saved device MAC and serial exist, it pre-fills the
 * serial and requests the MAC at once. Bottom-sheet dialogs pick an area, which sets houseId, or
 * an upload mode, which builds that many time-picker rows tracked in mStack. Camera scans return
 * through onActivityResult, keyed by scanType and the two barcode request codes.
 */
package com.zaldara.smart.mvp.device.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnClickListener
import android.widget.AdapterView
import android.widget.CompoundButton
import android.widget.ImageView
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
import com.zaldara.smart.adapter.AreaAdapter
import com.zaldara.smart.constant.BARCODE_REQUEST_CODE_LOCK
import com.zaldara.smart.constant.BARCODE_REQUEST_CODE_MAC
import com.zaldara.smart.constant.CommonResultDo
import com.zaldara.smart.constant.SERVER
import com.zaldara.smart.mvp.device.contract.DeviceContract
import com.zaldara.smart.mvp.device.model.dto.LockMacDto
import com.zaldara.smart.mvp.device.model.dto.RoomListDto
import com.zaldara.smart.mvp.device.model.dto.RoomListDto.Room
import com.zaldara.smart.mvp.device.presenter.DevicePresenter
import com.zaldara.smart.ui.BaseActivity
import com.zaldara.smart.utils.SharedPreferencesUtils
import com.zaldara.smart.utils.Sharedpreference
import com.zaldara.smart.utils.TimeUtil
import com.zaldara.smart.view.BottomDialog

import java.util.ArrayList
import java.util.Calendar

import kotlinx.android.synthetic.main.activity_add_intelligent_lock_layout.*

import net.tsz.afinal.FinalHttp
import net.tsz.afinal.http.AjaxCallBack
import net.tsz.afinal.http.AjaxParams

import org.json.JSONObject

import pub.devrel.easypermissions.EasyPermissions

/**
 * Each server call here posts a single form field named param holding a JSON string and treats a
 * response code of 100 as success.
 */
class AddIntelligentLockActivity : BaseActivity(), OnClickListener, EasyPermissions.PermissionCallbacks, DeviceContract.IView {

    /**
     * 网络上传时间
     */
    private var netUploadTime = java.lang.StringBuilder()

    /**
     * 网络上传次数
     */
    private var netUploadNum = 0

    /**
     * Filled from the house list response in getRoomList; the area dialog shows this same list, so
     * a tapped position indexes it directly.
     */
    private var rooms: List<Room> = ArrayList()

    private val presenter: DevicePresenter = DevicePresenter(this)

    /**
     * The index chosen here becomes netUploadNum and is also the number of time rows built: entry
     * 0 builds none, entry 3 builds three.
     */
    private val netUploadModes = listOf("即时上传", "每日1次", "每日2次", "每日3次")

    /**
     * Sent as HOUSE_ID on commit; replaced by the intent extra, then by a saved house id or the
     * first listed house, then by any area the user picks.
     */
    private var houseId = "-1"

    /**
     * Mirrors the rows inside ll_add_intelligent_lock_view in insertion order, so the last entry
     * is the bottom row; it is cleared whenever the container is cleared.
     */
    private var mStack = ArrayList<View>()

    /**
     * 0 means the serial-number scan and 1 means the MAC scan; onPermissionsGranted reads it to
     * choose the request code once camera access arrives.
     */
    private var scanType = 0

    /**
     * 1 while cb_fxqd is checked and 0 otherwise, set by its listener in initCheckBox.
     */
    private var lockOutage = 0

    /**
     * 1 while cb_record_push is checked and 0 otherwise.
     */
    private var isPush = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_intelligent_lock_layout)

        // Listeners are wired before anything else touches the synthetic view properties.
        initView()

        // The intent value can be replaced later by the room-list callback or by an area choice.
        houseId = intent.getStringExtra("house_id")
        getRoomList()
        var mac = Sharedpreference.getInstance(this).getstring("devmac")
        var sn = Sharedpreference.getInstance(this).getstring("devsn")

        // Both saved values must be non-empty, yet only the serial is used; the MAC field is
        // filled from the server reply in getMacBySn.
        if (mac.length > 0) {
            if (sn.length > 0) {
                et_lock_qrcode.setText(sn)
                getMacBySn(sn)
            }
        }

    }

    /**
     * Fetches the user's houses; the TOKEN is read in two steps, first the stored USER_NAME and
     * then the value stored under that name.
     */
    private fun getRoomList() {
        var fh = FinalHttp()
        var params = AjaxParams()
        var json = JSONObject()
        json.put("USER_ID", SharedPreferencesUtils.getString("USER_ID"))
        json.put("INDEX", "0")
        json.put("TOKEN", SharedPreferencesUtils.getString(SharedPreferencesUtils.getString("USER_NAME")))
        params.put("param", json.toString())

        fh.post("$SERVER/smart_api/house/houseList.do?", params, object : AjaxCallBack<Any>() {
            override fun onSuccess(t: Any?) {
                super.onSuccess(t)
                Log.e("yyyy-s---", t.toString())
                dissMissLoadingDialog()
                var roomListDto = Gson().fromJson(t.toString(), RoomListDto::class.java)
                // On code 100 with at least one house, the list replaces rooms; any other code
                // shows the server message, and an empty list changes nothing.
                if (roomListDto.code == 100) {
                    var data = roomListDto.data

                    if (data.size > 0) {
                        rooms = data
                        var savedHouseId = Sharedpreference.getInstance(this@AddIntelligentLockActivity).getstring("house_id")
                        // A house id saved in preferences overrides the intent value, and the area
                        // label shows the matching house's AREA_NAME; with no match the label
                        // stays unchanged.
                        if (savedHouseId.length > 0) {
                            houseId = savedHouseId

                            for (room in rooms) {
                                if (room.HOUSE_ID == houseId) {
                                    tv_lock_area.setText(room.AREA_NAME)
                                }
                            }
                        }
                        // Falls back to the first house only when houseId is empty at this point,
                        // not when it still holds the default "-1".
                        if (houseId.length == 0) {
                            houseId = rooms[0].HOUSE_ID
                        }
                    }
                } else {
                    Toast.makeText(this@AddIntelligentLockActivity, roomListDto.msg, Toast.LENGTH_SHORT).show()
                }
            }

            // A failed request only logs and hides the loading dialog, so rooms stays empty and
            // the area dialog opens with no entries.
            override fun onFailure(t: Throwable, errorNo: Int, strMsg: String) {
                super.onFailure(t, errorNo, strMsg)
                Log.e("yyyy-f---", strMsg.toString())
                dissMissLoadingDialog()
            }
        })
    }


    /**
     * 动态添加ll_add_intelligent_lock_view
     */
    private fun addView() {
        // Each call inflates one row and appends it both to the container and to mStack, so the
        // two stay in step.
        val view: View =
            layoutInflater.inflate(R.layout.add_lwpz_view_layout, null)
        var tv_lwpz_time: TextView = view.findViewById(R.id.tv_lwpz_time)
        var iv_lwpz_next: ImageView = view.findViewById(R.id.iv_lwpz_next)

        // The time text and the arrow beside it both open the same picker, which writes into this
        // row's time text.
        tv_lwpz_time.setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View?) {
                    showTimeSelector(tv_lwpz_time)
                }
            }
        )


        iv_lwpz_next.setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View?) {
                    showTimeSelector(tv_lwpz_time)
                }
            }
        )

        ll_add_intelligent_lock_view.addView(view)

        mStack.add(view)
    }


    /**
     * 移除ll_add_intelligent_lock_view
     *
     * @param removeView
     */
    private fun removeView(removeView: View) {
        // Removes the given view from the container and from mStack only when mStack is non-empty.
        if (mStack.size > 0) {
            ll_add_intelligent_lock_view.removeView(removeView)
            mStack.remove(removeView)
        }
    }

    override fun onClick(v: View) {
        when (v) {
            iv_add_intelligent_lock_back -> {
                finish()
            }
            // Checks run in this order and stop at the first failure: empty serial, empty name,
            // empty MAC, then a serial starting with "0", so "0123" is rejected even when a MAC is
            // present.
            tv_add_intelligent_lock_commit -> {
                if (et_lock_qrcode.text.toString().length == 0) {
                    Toast.makeText(this, "设备序列号必填", Toast.LENGTH_SHORT).show()
                    return
                }

                if (et_lock_name.text.toString().length == 0) {
                    Toast.makeText(this, "设备名称必填", Toast.LENGTH_SHORT).show()
                    return
                }

                // et_ble_mac is filled only by getMacBySn, so an empty value means the serial has
                // not yet produced a MAC and must be entered again.
                if (et_ble_mac.text.toString().length == 0) {
                    Toast.makeText(this, "请重新添加设备序列号", Toast.LENGTH_SHORT).show()
                    return
                }

                if (et_lock_qrcode.text.toString().startsWith("0")) {
                    Toast.makeText(this, "设备序列号不正确", Toast.LENGTH_SHORT).show()
                    return
                }


                showLoadingDialog()

                // The area argument is the label text, while the house id travels separately
                // through the houseId field.
                addBleLock(et_ble_mac.text.toString(), et_lock_qrcode.text.toString(), et_lock_name.text.toString(), tv_lock_area.text.toString())

            }

            rl_lock_lwpz, tv_lock_lwpz, iv_lock_lwpz -> {
                showSheetDialogs(false, netUploadModes, tv_lock_lwpz)
            }

            rl_lock_area, tv_lock_area, iv_lock_area -> {
                showSheetDialog(true, rooms, tv_lock_area)
            }
            // scanType is set before the permission check so that, if the camera has to be
            // requested first, onPermissionsGranted still starts the serial scan.
            iv_qrcode_scan -> {
                scanType = 0
                if (EasyPermissions.hasPermissions(this, android.Manifest.permission.CAMERA)) {
                    val intent = Intent(application, CaptureActivity::class.java)
                    startActivityForResult(intent, BARCODE_REQUEST_CODE_LOCK)
                } else {
                    EasyPermissions.requestPermissions(
                        this,
                        "扫描需要访问相机权限",
                        1,
                        android.Manifest.permission.CAMERA
                    );
                }
            }

            // Same flow as the serial scan, but the result lands in et_lock_mac under
            // BARCODE_REQUEST_CODE_MAC.
            iv_mac_scan -> {
                scanType = 1
                if (EasyPermissions.hasPermissions(this, android.Manifest.permission.CAMERA)) {
                    val intent = Intent(application, CaptureActivity::class.java)
                    startActivityForResult(intent, BARCODE_REQUEST_CODE_MAC)
                } else {
                    EasyPermissions.requestPermissions(
                        this,
                        "扫描需要访问相机权限",
                        1,
                        android.Manifest.permission.CAMERA
                    );
                }
            }
        }
    }

    /**
     * Posts the new lock; on code 100 it closes DeviceTypeActivity and AddDevBySearchActivity when
     * their instances exist, then this activity, so the whole add-device flow ends together.
     */
    private fun addBleLock(mac: String, sn: String, devName: String, room: String) {
        var fh = FinalHttp()
        var params = AjaxParams()
        var json = JSONObject()
        json.put("DEV_SN", sn)
        json.put("LOC_MAC", mac)
        json.put("DEV_NAME", devName)
        json.put("AREA_NAME", room)
        json.put("HOUSE_ID", houseId)
        json.put("TOKEN", SharedPreferencesUtils.getString(SharedPreferencesUtils.getString("USER_NAME")))


        params.put("param", json.toString())
        fh.post("$SERVER/smart_api/blelocker/blelockerAdd.do?", params, object : AjaxCallBack<Any>() {
            override fun onSuccess(t: Any?) {
                super.onSuccess(t)
                Log.e("yyyy-s---", t.toString())
                dissMissLoadingDialog()
                var commonResultDo = Gson().fromJson(t.toString(), CommonResultDo::class.java)
                if (commonResultDo.code == 100) {
                    Toast.makeText(
                        this@AddIntelligentLockActivity,
                        "添加成功",
                        Toast.LENGTH_SHORT
                    ).show()
                    DeviceTypeActivity.instance?.finish()
                    AddDevBySearchActivity.instance?.finish()
                    finish()

                } else {
                    Toast.makeText(this@AddIntelligentLockActivity, commonResultDo.msg, Toast.LENGTH_SHORT)
                        .show()
                }
            }

            // Network failure only hides the loading dialog, leaving every field as entered.
            override fun onFailure(t: Throwable, errorNo: Int, strMsg: String) {
                super.onFailure(t, errorNo, strMsg)
                Log.e("yyyy-f---", strMsg.toString())
                dissMissLoadingDialog()
            }
        })
    }

    // 根据sn获取Mac
    private fun getMacBySn(sn: String) {
        var fh = FinalHttp()
        var params = AjaxParams()
        var json = JSONObject()
        json.put("DEV_SN", sn)
        json.put("TOKEN", SharedPreferencesUtils.getString(SharedPreferencesUtils.getString("USER_NAME")))

        params.put("param", json.toString())

        Log.e("yyyy-json---", sn)
        fh.post("$SERVER/smart_api/device/getDevLocMac.do?", params, object : AjaxCallBack<Any>() {
            override fun onSuccess(t: Any?) {
                super.onSuccess(t)
                Log.e("yyyy-s---", t.toString())
                dissMissLoadingDialog()
                var lockMacDto = Gson().fromJson(t.toString(), LockMacDto::class.java)
                // Any code other than 100 reports the serial as wrong and leaves the earlier MAC
                // text untouched.
                if (lockMacDto.code == 100) {
                    et_ble_mac.setText(lockMacDto.data.LOC_MAC)
                } else {
                    Toast.makeText(
                        this@AddIntelligentLockActivity,
                        "设备序列号不正确",
                        Toast.LENGTH_SHORT
                    ).show()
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
     * Bottom sheet for a plain string list; this screen calls it with isAreaChose false for the
     * upload modes, so the tapped index drives the time rows.
     */
    private fun showSheetDialogs(
        isAreaChose: Boolean,
        list: List<String>,
        tv_content: TextView
    ) {
        val dialog = BottomDialog(this, 0, true)
        //填充对话框的布局
        val inflate = LayoutInflater.from(this).inflate(R.layout.bottom_layout, null, false)
        //将布局设置给Dialog
        dialog.setContentView(inflate)
        inflate.findViewById<TextView>(R.id.tv_cancel).setOnClickListener(object : OnClickListener {
            override fun onClick(v: View) {
                dialog.cancel()
            }
        })
        val adapter = CommonAdapter(this, list)
        val lv_bottom = inflate.findViewById<ListView>(R.id.lv_bottom)
        lv_bottom.adapter = adapter
        lv_bottom.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                dialog.cancel()
                //将点击的item内容设置给TextView
                tv_content.setText(list[position])

                if (isAreaChose) {
                    // The area branch indexes rooms by the tapped position, so it relies on list
                    // and rooms having the same order.
                    houseId = rooms[position].HOUSE_ID
                } else {
                    netUploadNum = position
                    // For index 2, the container is emptied, two rows are inflated, and the last
                    // row, mStack[1], hides its divider so no line shows under the final row.
                    if (position != 0) {
                        v_max.visibility = View.GONE
                        v_min.visibility = View.GONE
                        ll_add_intelligent_lock_view.visibility = View.VISIBLE
                        // Clearing both the container and mStack before rebuilding keeps their
                        // contents matched, so choosing a mode twice never stacks up extra rows.
                        ll_add_intelligent_lock_view.removeAllViews()
                        mStack.clear()
                        for (i in 0 until position) {
                            addView()
                        }
                        mStack[mStack.size-1].findViewById<View>(R.id.view_line).visibility=View.GONE
                    } else {
                        v_max.visibility = View.VISIBLE
                        v_min.visibility = View.GONE
                        ll_add_intelligent_lock_view.visibility = View.GONE
                        ll_add_intelligent_lock_view.removeAllViews()
                        mStack.clear()
                    }

                }
            }

        })
        dialog.show() //显示对话框
    }


    /**
     * Bottom sheet for the house list; on any tap houseId comes from rooms at the same position,
     * because the list passed in is rooms itself.
     */
    private fun showSheetDialog(
        isAreaChose: Boolean,
        list: List<Room>,
        tv_content: TextView
    ) {
        val dialog = BottomDialog(this, 0, true)
        //填充对话框的布局
        val inflate = LayoutInflater.from(this).inflate(R.layout.bottom_layout, null, false)
        //将布局设置给Dialog
        dialog.setContentView(inflate)
        inflate.findViewById<TextView>(R.id.tv_cancel).setOnClickListener(object : OnClickListener {
            override fun onClick(v: View) {
                dialog.cancel()
            }
        })
        val adapter = AreaAdapter(this, list)
        val lv_bottom = inflate.findViewById<ListView>(R.id.lv_bottom)
        lv_bottom.adapter = adapter
        lv_bottom.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                dialog.cancel()
                //将点击的item内容设置给TextView
                tv_content.setText(list[position].AREA_NAME)
                houseId = rooms[position].HOUSE_ID
                // Called only with isAreaChose true from onClick, so after a tap the label and
                // houseId are the only things updated.
                if (isAreaChose) {
                } else {
                    netUploadNum = position
                    if (position != 0) {
                        v_max.visibility = View.GONE
                        v_min.visibility = View.GONE
                        ll_add_intelligent_lock_view.visibility = View.VISIBLE
                        ll_add_intelligent_lock_view.removeAllViews()
                        mStack.clear()
                        for (i in 0 until position) {
                            addView()
                        }
                        mStack[mStack.size - 1].findViewById<View>(R.id.view_line).visibility = View.GONE
                    } else {
                        v_max.visibility = View.VISIBLE
                        v_min.visibility = View.GONE
                        ll_add_intelligent_lock_view.visibility = View.GONE
                        ll_add_intelligent_lock_view.removeAllViews()
                        mStack.clear()
                    }

                }
            }

        })
        dialog.show() //显示对话框
    }


    /**
     * Every clickable control routes to onClick; each upload-mode and area row registers its
     * container, text and icon so a tap anywhere on the row opens its dialog.
     */
    private fun initView() {
        tv_add_intelligent_lock_commit.setOnClickListener(this)
        iv_add_intelligent_lock_back.setOnClickListener(this)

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
    }



    private fun initCheckBox() {
        // Checking cb_fxqd swaps the v_fsqd_max and v_fsqd_min views, shows the rl_lock_mac row
        // and sets lockOutage to 1; unchecking reverses all three.
        cb_fxqd.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                if (isChecked) {
                    findViewById<View>(R.id.v_fsqd_max).visibility = View.GONE
                    findViewById<View>(R.id.v_fsqd_min).visibility = View.VISIBLE
                    findViewById<RelativeLayout>(R.id.rl_lock_mac).visibility=View.VISIBLE
                    lockOutage=1
                } else {
                    findViewById<View>(R.id.v_fsqd_max).visibility = View.VISIBLE
                    findViewById<View>(R.id.v_fsqd_min).visibility = View.GONE
                    findViewById<RelativeLayout>(R.id.rl_lock_mac).visibility=View.GONE
                    lockOutage=0
                }
            }

        })

        // 开锁记录推送
        cb_record_push.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener{
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                if (isChecked){
                    isPush=1
                }else{
                    isPush=0
                }
            }

        })
    }

    /**
     * 时间选择器
     *
     * @param tv_time_show
     */
    private fun showTimeSelector(tv_time_show: TextView) {
        //时间选择器
        val pvTime = TimePickerBuilder(
            this
        ) { date, v -> //选中事件回调
            val calendar = Calendar.getInstance()
            // Takes the last five characters of the formatted date and splits them on the colon;
            // if they read 14:03, h is 14 and min is 3 and the text becomes 14:03.
            calendar.time = date
            val s: String = TimeUtil.getFormatDate(calendar)
            // Shorter output leaves the row's text unchanged.
            if (s.length >= 5) {
                val str = s.substring(s.length - 5, s.length)
                val split = str.split(":").toTypedArray()
                val h = split[0].toInt()
                val min = split[1].toInt()
                // Re-pads each part to two digits after the integer parse, so 9 and 5 give 09:05.
                if (h < 10) {
                    if (min < 10) {
                        tv_time_show.text = "0$h:0$min"
                    } else {
                        tv_time_show.text = "0" + h + ":" + min
                    }
                } else {
                    if (min < 10) {
                        tv_time_show.text = "$h:0$min"
                    } else {
                        tv_time_show.text = h.toString() + ":" + min
                    }
                }
            }

        }.setTitleText("")
            .setTitleBgColor(ContextCompat.getColor(this, R.color.color_f7))
            .setTitleColor(ContextCompat.getColor(this, R.color.color_f))
            .setSubmitColor(ContextCompat.getColor(this, R.color.color_12b3f1))
            .setCancelColor(ContextCompat.getColor(this, R.color.color_12b3f1))
            .setType(booleanArrayOf(false, false, false, true, true, false))
            .build()

        // The picker opens on the current time, not on the time the row already shows.
        pvTime.setDate(Calendar.getInstance())
        pvTime.show()
    }


    /**
     * Runs after the user grants the camera, repeating the launch that onClick could not do, with
     * the request code chosen by scanType.
     */
    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        val intent: Intent = Intent(this, CaptureActivity::class.java)
        if (scanType == 0) {
            startActivityForResult(intent, BARCODE_REQUEST_CODE_LOCK)
        } else {
            startActivityForResult(intent, BARCODE_REQUEST_CODE_MAC)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Hands the result to EasyPermissions, which then calls onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)

    }

    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    // Each branch returns quietly on missing data, a missing bundle, a failed scan result or an
    // empty string, so a cancelled scan leaves the fields as they were.
    if (requestCode == BARCODE_REQUEST_CODE_LOCK){
        if (data == null) return
        val bundle = data.extras ?: return
        if (bundle.getInt(CodeUtils.RESULT_TYPE) == CodeUtils.RESULT_SUCCESS) {
            val resultString = bundle.getString(CodeUtils.RESULT_STRING)
            if (resultString == null || resultString.length <= 0) return
            // The scanned text must parse as a hierarchical URI with an SN query parameter: text
            // of the form path?SN=123 gives 123, and opaque URIs are ignored.
            val uri = Uri.parse(resultString)
            if (uri.isOpaque) return
            val sn = uri.getQueryParameter("SN") ?: return
            et_lock_qrcode.setText(sn)
            // A scanned serial goes through the same MAC lookup as a serial pre-filled in
            // onCreate.
            getMacBySn(sn)
        }
    }else if (requestCode == BARCODE_REQUEST_CODE_MAC){
        if (data == null) return
        val bundle = data.extras ?: return

        if (bundle.getInt(CodeUtils.RESULT_TYPE) == CodeUtils.RESULT_SUCCESS) {
            val resultString = bundle.getString(CodeUtils.RESULT_STRING)
            if (resultString == null || resultString.length <= 0) return
            // The MAC scan uses the raw scanned string with no parsing, and the cursor is then
            // placed at its end.
            et_lock_mac.setText(resultString)

            et_lock_mac.setSelection(et_lock_mac.text.length)

        }
    }
    }

    override fun getRoomListByHouseIdSuccess(rooms: List<Room>) {

    }

    /**
     * Presenter failures hide the loading dialog and show the message while the screen stays open.
     */
    override fun onFailMsg(errorMsg: String) {
        dissMissLoadingDialog()
        Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Presenter success hides the loading dialog, shows the message and closes this screen.
     */
    override fun onSuccess(successMsg: String) {
        dissMissLoadingDialog()
        Toast.makeText(this, successMsg, Toast.LENGTH_SHORT).show()
        finish()
    }
}
