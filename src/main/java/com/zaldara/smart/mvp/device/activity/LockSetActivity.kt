/*
 * Edits a smart lock's settings by writing them to the lock over Bluetooth first and then saving
 * them on the server. The settings are speaker volume, low-battery alarm threshold, tamper alarm,
 * remote and temporary password switches, and a bound Bluetooth gateway. onCreate fills the
 * gateway list from the cached host list, shows the last cached settings, then asks the server for
 * current ones, which overwrite both the screen and the cache. Pressing submit connects to the
 * lock's MAC, and bleConnectedSuccess packs the checkbox, seek bar and picker values into a hex
 * frame with command 0012. Only when the lock answers with that same command does blelockerSet
 * post the same values to the server and close the screen.
 */
package com.zaldara.smart.mvp.device.activity

import android.app.Dialog
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.clj.fastble.BleManager
import com.google.gson.Gson
import com.uuzuche.lib_zxing.activity.CaptureActivity
import com.zaldara.smart.R
import com.zaldara.smart.adapter.BleGateAdapter
import com.zaldara.smart.adapter.CommonAdapter
import com.zaldara.smart.adapter.HouseAdapter
import com.zaldara.smart.constant.CommonResultDo
import com.zaldara.smart.constant.LockDto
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
import com.zaldara.smart.utils.Sharedpreference
import com.zaldara.smart.utils.TimeUtil
import com.zaldara.smart.utils.ToastUtils
import com.zaldara.smart.view.BottomDialog
import com.zaldara.smart.view.recyclerview.MyRecyclerViewDividerItemDecoration

import java.util.ArrayList

import net.tsz.afinal.FinalHttp
import net.tsz.afinal.http.AjaxCallBack
import net.tsz.afinal.http.AjaxParams

import org.json.JSONObject

import pub.devrel.easypermissions.EasyPermissions

/**
 * Hosts the settings screen and receives the BleBack callbacks that drive the Bluetooth write;
 * several DeviceContract.IView and BleBack callbacks have empty bodies here.
 */
class LockSetActivity : BaseActivity(), View.OnClickListener, EasyPermissions.PermissionCallbacks, DeviceContract.IView, HouseAdapter.OnItemClickListener, BaseActivity.BleBack {


    /**
     * Holds the MAC of the gateway the user picked, which both the Bluetooth frame and the server
     * request read. It is built in initView, so it must exist before any setCheckedMac call.
     */
    private lateinit var gatewayAdapter: BleGateAdapter //蓝牙网关
    /**
     * Set whenever the user changes a setting; while true, the back button asks for confirmation
     * instead of closing.
     */
    var isClick: Boolean = false

    /**
     * Mirrors cb_record_blegate: 1 while a gateway is bound, 0 otherwise.
     */
    private var isBleGate = 0
    private var isPush = 0
    /**
     * Mirrors the tamper alarm checkbox cb_fxqd: 1 when checked, 0 otherwise.
     */
    private var lockOutage = 0
    /**
     * Lock being edited, read from the "device_obj" intent extra in initView; its DEV_SN keys both
     * server requests.
     */
    private lateinit var deviceData: DeviceDataDto.DeviceData

    private var scanType = 0 //0:scan lock QR code 1:scan lock MAC
    private var netUploadTime = StringBuilder()
    private var netUploadNum = 0
    private var mStack: ArrayList<View> = arrayListOf()
    private val lwpzs = arrayListOf("即时上传", "每日1次", "每日2次", "每日3次")
    /**
     * Filled by getRoomListByHouseIdSuccess together with areas, which holds the room names.
     */
    private var rooms = ArrayList<RoomListDto.Room>()
    private val areas = ArrayList<String>()
    private var upTimes = ArrayList<String>()
    private var roomId = -1
    private var areaName = ""
    /**
     * Devices parsed from the cached "host_list". The blehost ones become gateway choices, and
     * blelockerSet searches them to map the picked MAC to a gateway serial.
     */
    private  var devices: ArrayList<DeviceDataDto.DeviceData> = ArrayList<DeviceDataDto.DeviceData>()
    /**
     * Choices for the alarm picker. The number before % is sent to the lock as a two-digit hex
     * byte, so "30%" becomes "1e".
     */
    private var alarmLevels : List<String> = listOf<String>("10%","15%","20%","25%","30%")

    /**
     * Rows shown in rv_house, one for each blehost device in devices.
     */
    private val gateways= ArrayList<HouseDto.House>()
    /**
     * MAC of the lock itself; submit starts a connection only when this is nonempty.
     */
    private var bleMac = ""
    private var devSn = ""

    /**
     * Order matters here. devices must be loaded before initView builds gateways, and initView
     * must run before the cached settings are applied, because that step uses gatewayAdapter and
     * blelockerGetSetInfo reads deviceData.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lock_set_layout)
        val str = Sharedpreference.getInstance(this).getstring("host_list")
        // An empty string means nothing is cached, and the gateway list then stays empty.
        if (str.length > 0) {
            val host = Gson().fromJson<DeviceDataDto>(str, DeviceDataDto::class.java)
                devices = host.data as ArrayList<DeviceDataDto.DeviceData>
            }
        initView()

        val seek = findViewById<SeekBar>(R.id.seekbar_def)
        // The range 0..15 matches the "/15" label and keeps the volume within one hex byte ("0f")
        // in the Bluetooth frame.
        seek.max = 15
        val ss = Sharedpreference.getInstance(this).getstring("locksetinfo")
        // A cached reply from an earlier blelockerGetSetInfo is shown at once, so the screen is
        // filled before the network call returns. Only a cached reply with code 100 is applied.
        if (ss.length > 0) {

            val lockDto = Gson().fromJson<LockDto>(ss, LockDto::class.java)
            if (lockDto.code == 100) {
                findViewById<SeekBar>(R.id.seekbar_def).progress = lockDto.data.SOUND
                // ELECTRICITY is shown with a trailing "%", the form that bleConnectedSuccess and
                // blelockerSet later strip off.
                findViewById<TextView>(R.id.tv_house_type)
                    .setText(lockDto.data.ELECTRICITY.toString() + "%")
                if (lockDto.data.REC_EN == true) {
                    findViewById<CheckBox>(R.id.cb_fxqd).isChecked = true
                    lockOutage = 1
                } else {
                    findViewById<CheckBox>(R.id.cb_fxqd).isChecked = false
                    lockOutage =0
                }

                Log.e("yyyy-s---", "REC_EN:" + lockDto.data.REC_EN)
                Log.e("yyyy-s---", "RMT_SN:" + lockDto.data.RMT_SN)
                // RMTPWD_EN and TEMPWD_EN are compared as the text "1", while REC_EN is read as a
                // boolean.
                if ("1".equals(lockDto.data.RMTPWD_EN)) {
                    findViewById<CheckBox>(R.id.cb_yc).isChecked = true
                } else {
                    findViewById<CheckBox>(R.id.cb_yc).isChecked = false
                }
                if ("1".equals(lockDto.data.TEMPWD_EN)) {
                    findViewById<CheckBox>(R.id.ch_ls).isChecked = true
                } else {
                    findViewById<CheckBox>(R.id.ch_ls).isChecked = false
                }
                // A nonempty RMT_MAC means the lock is bound to a gateway, so the box is ticked,
                // the list is shown and that gateway is marked as selected.
                if (lockDto.data.RMT_MAC.length > 0) {
                    isBleGate = 1
                    findViewById<CheckBox>(R.id.cb_record_blegate).isChecked = true
                    findViewById<RecyclerView>(R.id.rv_house).setVisibility(View.VISIBLE)

                    gatewayAdapter.setCheckedMac(lockDto.data.RMT_MAC)
                    // initView has already attached the adapter, so this branch only redraws the
                    // new selection.
                    if (findViewById<RecyclerView>(R.id.rv_house).getAdapter() != null) {
                        findViewById<RecyclerView>(R.id.rv_house).getAdapter()!!.notifyDataSetChanged()
                    } else {
                        findViewById<RecyclerView>(R.id.rv_house).adapter = gatewayAdapter
                    }

                } else {
                    isBleGate = 0
                    findViewById<CheckBox>(R.id.cb_record_blegate).isChecked = false
                    findViewById<RecyclerView>(R.id.rv_house).setVisibility(View.GONE)
                }

                // Remote password and tamper alarm depend on a bound gateway, so they are shown
                // off whenever the gateway box is unchecked, whatever the cached values say.
                if (!findViewById<CheckBox>(R.id.cb_record_blegate).isChecked) {
                    findViewById<CheckBox>(R.id.cb_yc).isChecked = false
                    findViewById<CheckBox>(R.id.cb_fxqd).isChecked = false
                }
            }
        }

        // Server values replace the cached ones once they arrive; initCheckBox then wires the
        // user-facing rules.
        blelockerGetSetInfo()
        initCheckBox()
        findViewById<TextView>(R.id.subOk).setOnClickListener(this)
    }

    /**
     * Saves the settings to the server. Its only caller is bleSendData, after the lock replies to
     * the Bluetooth write, and it closes the screen on success.
     */
    private fun blelockerSet() {

        if (findViewById<TextView>(R.id.tv_house_type).text.toString().length > 0) {
            if (findViewById<TextView>(R.id.tv_house_type).text.toString().contains("%")) {
                var input = findViewById<TextView>(R.id.tv_house_type).text.toString()
                input = input.replace("%", "")
                input.trim()
            }
        }

        Log.e("yyy---", gatewayAdapter.getCheckedMac())
        var rmtsn = ""
        var rmtmac = ""
        // Finds the gateway serial by matching the picked MAC against LOC_MAC among blehost
        // devices. If several devices match, the last one wins; with no match, both RMT_SN and
        // RMT_MAC stay empty.
        if (gatewayAdapter.getCheckedMac().length > 0) {
            for (device in devices) {
                Log.e("yyy---", device.DEV_TYPE + "---" + device.DEV_SN.toString())
                if ("blehost".equals(device.DEV_TYPE)) {
                    if (gatewayAdapter.getCheckedMac().equals(device.LOC_MAC)) {
                        rmtsn = device.DEV_SN
                        rmtmac = device.LOC_MAC
                    }
                }
            }
        }

        var sound = "8"
        if (findViewById<SeekBar>(R.id.seekbar_def).progress.toString().length > 0) {
            sound = findViewById<SeekBar>(R.id.seekbar_def).progress.toString()
        }

        var recEn = findViewById<CheckBox>(R.id.cb_fxqd).isChecked//防拆报警
        var isBleGat = findViewById<CheckBox>(R.id.cb_record_blegate).isChecked//是否绑定蓝牙网关
        var rmtpwd_en = (if (findViewById<CheckBox>(R.id.cb_yc).isChecked) {
            "1"
        } else {
            "0"
        })//远程密码使能：0-禁用；1-启用
        var tempwd_en = (if (findViewById<CheckBox>(R.id.ch_ls).isChecked) {
            "1"
        } else {
            "0"
        })//临时密码使能：0-禁用；1-启用

        // Without a bound gateway the server gets an empty RMT_MAC, remote password off and tamper
        // alarm off, the same overrides bleConnectedSuccess applies to the lock.
        if (!findViewById<CheckBox>(R.id.cb_record_blegate).isChecked) {
            rmtmac = ""
            rmtpwd_en = "0"
            recEn = false
        }
        val finalHttp = FinalHttp()
        val ajaxParams = AjaxParams()
        var jsonObject = JSONObject()
        jsonObject.put("LOCKER_SN", deviceData.DEV_SN)
        jsonObject.put("RMT_SN", rmtsn)
        jsonObject.put("RMT_MAC", rmtmac.trim())
        jsonObject.put("REC_EN", recEn)
        jsonObject.put("SOUND", sound)
        // The threshold is sent as plain decimal text, so "20%" becomes "20", unlike the hex byte
        // sent to the lock.
        jsonObject.put("ELECTRICITY", findViewById<TextView>(R.id.tv_house_type).text.toString().replace("%", "").trim())
        jsonObject.put("RMTPWD_EN", rmtpwd_en)
        jsonObject.put("TEMPWD_EN", tempwd_en)
        // The token is read from preferences under the key equal to the saved USER_NAME value.
        jsonObject.put(
            "TOKEN",
            SharedPreferencesUtils.getString(SharedPreferencesUtils.getString("USER_NAME"))
        )
        ajaxParams.put("param", jsonObject.toString())
        // The logged copy of the request has TOKEN removed; the posted one keeps it.
        Log.e("yyyy-s---", JSONObject(jsonObject.toString()).apply { remove("TOKEN") }.toString())
        finalHttp.post("$SERVER/app/blelocker/blelockerSet.do?", ajaxParams, object : AjaxCallBack<Any>() {
            override fun onSuccess(o: Any?) {
                super.onSuccess(o)
                Log.e("yyyy-s---", o.toString())
                dissMissLoadingDialog()
                val commonResultDo = Gson().fromJson<CommonResultDo>(o.toString(), CommonResultDo::class.java)
                // Code 100 means success. Any other code shows the server's msg and keeps the
                // screen open so the user can submit again.
                if (commonResultDo.code == 100) {
                    Toast.makeText(this@LockSetActivity, "设置成功", Toast.LENGTH_SHORT).show()
                    finish()
                } else {
                    Toast.makeText(this@LockSetActivity, commonResultDo.msg, Toast.LENGTH_SHORT).show()
                }
            }
            // On a network failure only the loading dialog closes, and the screen stays open; by
            // this point the lock itself has already replied to the Bluetooth write.
            override fun onFailure(t: Throwable, errorNo: Int, strMsg: String) {
                super.onFailure(t, errorNo, strMsg)
                dissMissLoadingDialog()
            }
        })
    }

    override fun onClick(v: View) {
        when {
            // The back arrow discards changes silently unless isClick records an edit.
            v == findViewById<ImageView>(R.id.iv_add_intelligent_lock_back) -> {
                if (isClick) {
                    showConfirmDialog("是否放弃修改?")
                } else {
                    finish()
                }
            }
            // Submit does not post to the server directly. It shows the loading dialog, calls
            // setLockSetBack(this) and connects to the lock, and the rest continues in
            // bleConnectedSuccess and bleSendData.
            v == findViewById<TextView>(R.id.subOk) -> {
                val cb_yc = findViewById<CheckBox>(R.id.cb_yc).isChecked.toString()
                val cb_record_blegate = findViewById<CheckBox>(R.id.cb_record_blegate).isChecked.toString()
                val cb_fxqd = findViewById<CheckBox>(R.id.cb_fxqd).isChecked.toString()
                Log.e("yy", "cb_yc:" + cb_yc + "----" + "cb_record_blegate:" + cb_record_blegate + "--" + "cb_fxqd:" + cb_fxqd)

                showLoadingDialog()
                setLockSetBack(this)

                if (bleMac.length>0) {
                    startConnectBle(bleMac)
                }
            }
            // Opening the picker counts as an edit even if the user cancels it.
            v == findViewById<RelativeLayout>(R.id.rl_alarm) -> {
                isClick = true
                showSheetDialog(alarmLevels, findViewById<TextView>(R.id.tv_house_type))
            }
        }
    }
    /**
     * Shows a bottom sheet listing list. Tapping a row closes the sheet and writes the row text
     * into tv_content, which is how tv_house_type receives values like "25%".
     */
    private fun showSheetDialog(list: List<String>, tv_content: TextView) {
        val dialog = BottomDialog(this, 0, true)
        val contentView = LayoutInflater.from(this).inflate(R.layout.bottom_layout, null, false)
        dialog.setContentView(contentView)
        contentView.findViewById<TextView>(R.id.tv_cancel)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    dialog.cancel()
                }
            })
        val lv = contentView.findViewById<ListView>(R.id.lv_bottom)
        lv.adapter = CommonAdapter(this, list)
        lv.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                dialog.cancel()
                tv_content.text = list[position]
            }
        }
        dialog.show()
    }
    private fun initView() {

        // Each blehost device becomes a HouseDto.House row carrying its id, serial, MAC, name and
        // type; the other constructor arguments are fixed values.
        for (device in devices) {
            if ("blehost".equals(device.DEV_TYPE)) {
                var gateway = HouseDto.House("", "", 1, "", 1, "", 1, 1, device.DEVICE_ID, device.DEV_SN,
                    device.LOC_MAC, device.DEV_NAME, device.DEV_TYPE, null)
                gateways.add(gateway)
            }
        }
        var layoutManager = GridLayoutManager(this, 1)
        val divider = MyRecyclerViewDividerItemDecoration(this, 1, 1, R.color.color_e)
        findViewById<RecyclerView>(R.id.rv_house).addItemDecoration(divider)
        layoutManager.isAutoMeasureEnabled = true
        findViewById<RecyclerView>(R.id.rv_house).layoutManager = layoutManager
        gatewayAdapter = BleGateAdapter(this, gateways)
        // On the first call no adapter is attached yet, so gatewayAdapter is set on the
        // RecyclerView.
        if (findViewById<RecyclerView>(R.id.rv_house).adapter != null) {
            findViewById<RecyclerView>(R.id.rv_house).adapter!!.notifyDataSetChanged()
        } else {
            findViewById<RecyclerView>(R.id.rv_house).adapter = gatewayAdapter
        }

        findViewById<TextView>(R.id.tv_add_intelligent_lock_commit).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_add_intelligent_lock_back).setOnClickListener(this)
        // The cast fails if the extra is missing or of another type, and the activity cannot
        // continue without it.
        deviceData = intent.getSerializableExtra("device_obj") as DeviceDataDto.DeviceData
        bleMac = deviceData.LOC_MAC
        devSn = deviceData.DEV_SN
        findViewById<RelativeLayout>(R.id.rl_alarm).setOnClickListener(this)



        // Updates the "n/15" label on every progress change, including changes made in code from
        // cached or server settings.
        findViewById<SeekBar>(R.id.seekbar_def)
            .setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    findViewById<SeekBar>(R.id.seekbar_def).progress=progress
                    findViewById<TextView>(R.id.seekpercent)
                        .setText(progress.toString() + "/" +"15")
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {

                }

                override fun onStopTrackingTouch(seekBar: SeekBar?) {

                }

            })
    }

    private fun initCheckBox() {

        // Ticking the gateway box shows the gateway list and turns on tamper alarm and remote
        // password. Unticking it hides the list and turns both off. Either way the change counts
        // as an edit.
        findViewById<CheckBox>(R.id.cb_record_blegate).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (findViewById<CheckBox>(R.id.cb_record_blegate).isChecked) {
                    findViewById<CheckBox>(R.id.cb_record_blegate).isChecked = true
                    findViewById<RecyclerView>(R.id.rv_house).visibility = View.VISIBLE

                    isBleGate = 1
                    findViewById<CheckBox>(R.id.cb_fxqd).isChecked = true
                    findViewById<CheckBox>(R.id.cb_yc).isChecked = true


                } else {
                    findViewById<CheckBox>(R.id.cb_record_blegate).isChecked = false
                    findViewById<RecyclerView>(R.id.rv_house).visibility = View.GONE

                    isBleGate = 0
                    findViewById<CheckBox>(R.id.cb_fxqd).isChecked = false
                    findViewById<CheckBox>(R.id.cb_yc).isChecked = false
                }
                isClick = true
            }
        })

        // Remote password cannot be enabled without a gateway: the tick is undone and a toast asks
        // the user to bind one first.
        findViewById<CheckBox>(R.id.cb_yc).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (!findViewById<CheckBox>(R.id.cb_record_blegate).isChecked) {
                    Toast.makeText(this@LockSetActivity, "请先绑定网关", Toast.LENGTH_LONG).show()
                    findViewById<CheckBox>(R.id.cb_yc).isChecked = false
                } else {
                    if (findViewById<CheckBox>(R.id.cb_yc).isChecked) {
                        findViewById<CheckBox>(R.id.cb_yc).isChecked = true
                    } else {
                        findViewById<CheckBox>(R.id.cb_yc).isChecked = false
                    }
                    isClick = true
                }

            }
        })


        // Follows the same gateway rule as cb_yc and also keeps lockOutage in step with the box.
        findViewById<CheckBox>(R.id.cb_fxqd).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (!findViewById<CheckBox>(R.id.cb_record_blegate).isChecked) {
                    Toast.makeText(this@LockSetActivity, "请先绑定网关", Toast.LENGTH_LONG).show()
                    findViewById<CheckBox>(R.id.cb_fxqd).isChecked = false
                } else {
                    if (findViewById<CheckBox>(R.id.cb_fxqd).isChecked) {
                        findViewById<CheckBox>(R.id.cb_fxqd).isChecked = true
                    } else {
                        findViewById<CheckBox>(R.id.cb_fxqd).isChecked = false
                    }
                    lockOutage =(if (findViewById<CheckBox>(R.id.cb_fxqd).isChecked) {
                        1
                    } else {
                        0
                    })
                    isClick = true
                }

            }
        })
    }


    /**
     * Opens the QR scanner. scanType picks the request code, 10000 for the lock QR code and 10001
     * for the MAC, and onActivityResult uses that code to choose the target field.
     */
    override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
        val intent = Intent(this, CaptureActivity::class.java)
        if (scanType == 0) {
            startActivityForResult(intent, 10000)
        } else {
            startActivityForResult(intent, 10001)
        }
    }

    override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {

    }

    /**
     * Forwards the result to EasyPermissions so it can call onPermissionsGranted or
     * onPermissionsDenied.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    /**
     * A scan result is used only when result_type is 1 and result_string is nonempty; the text
     * goes into the field and the cursor moves to its end.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 10000) {
            if (data != null) {
                // A result without extras is ignored.
                val bundle = data.extras ?: return
                if (bundle.getInt("result_type") == 1) {
                    val result = bundle.getString("result_string")
                    if (result != null && result.isNotEmpty()) {
                        findViewById<EditText>(R.id.et_lock_qrcode).setText(result)
                        findViewById<EditText>(R.id.et_lock_qrcode).setSelection(findViewById<EditText>(R.id.et_lock_qrcode).text.length)
                    }
                }
            }
        } else if (requestCode == 10001) {
            if (data != null) {
                val bundle = data.extras
                if (bundle != null) {
                    if (bundle.getInt("result_type") == 1) {
                        val result = bundle.getString("result_string")
                        if (result != null && result.isNotEmpty()) {
                            findViewById<EditText>(R.id.et_lock_mac).setText(result)
                            findViewById<EditText>(R.id.et_lock_mac).setSelection(findViewById<EditText>(R.id.et_lock_mac).text.length)
                        }
                    }
                } else {
                    return
                }
            }
        }
    }

    override fun addRoomSuccess(room: RoomAddDto.Room) {

    }

    override fun delRoomSuccess() {

    }

    /**
     * rooms keeps appending across calls, while areas is cleared and rebuilt from only the latest
     * list.
     */
    override fun getRoomListByHouseIdSuccess(rooms: List<RoomListDto.Room>) {
        dissMissLoadingDialog()
        areas.clear()
        if (rooms.isNotEmpty()) {
            this.rooms.addAll(rooms)
            for (i in rooms.indices) {
                areas.add(rooms[i].room_name)

            }
        }
    }

    override fun findHouseByIdSuccess(room: List<RoomDto.Data.Room>) {

    }

    override fun getHouseListSuccess(houses: List<HouseDto.House>) {

    }

    override fun getPasswordSuccess(passwords: List<PasswordDto.Password>) {

    }

    override fun getCardSuccess(cards: List<CardDto.Card>) {

    }

    override fun getFingerSuccess(fingers: List<FingerDto.Finger>) {

    }

    override fun getDeviceInfoByDevSuccess(deviceData: DeviceSnDataDto.DeviceData) {

    }

    override fun getDeviceListSuccess(deviceData: List<DeviceDataDto.DeviceData>) {
    }

    /**
     * On failure, closes the loading dialog and shows the message; the screen stays open.
     */
    override fun onFailMsg(errorMsg: String) {
        dissMissLoadingDialog()
        Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show()
    }

    override fun expiredToken(msg: String) {

    }

    /**
     * On success, shows the message and closes the screen.
     */
    override fun onSuccess(successMsg: String) {
        dissMissLoadingDialog()
        Toast.makeText(this, successMsg, Toast.LENGTH_SHORT).show()
        finish()
    }

    override fun onItemClick(view: View, position: Int, data: HouseDto.House) {

    }
    /**
     * Runs once the lock is connected and builds the settings frame. DATA holds these hex fields
     * in order: tamper flag (2 chars), gateway MAC without colons (12), volume (2), alarm
     * threshold (2), remote password flag (2), temporary password flag (2), then the time sign.
     * Example: tamper on, gateway AA:BB:CC:DD:EE:FF, volume 8, alarm "20%", remote on, temporary
     * off gives "01AABBCCDDEEFF" + "08" + "14" + "01" + "00" before the sign.
     */
    override fun bleConnectedSuccess() {

          var alarmLevel = findViewById<TextView>(R.id.tv_house_type).text.toString()
        // Only text containing "%" is converted, e.g. "15%" → "15" → 15 → "0f"; any other text
        // goes into the frame unchanged.
        if (alarmLevel.contains("%")) {
            val input = alarmLevel.replace("%", "")
            val result = input.trim().toInt().toString()
            alarmLevel = String.format("%02x", result.toInt())}


        // A progress value of 0..15 formats to "00".."0f".
        var soundLevel = findViewById<SeekBar>(R.id.seekbar_def).progress.toString().trim().toInt()
        val voice = String.format("%02x", soundLevel)
        Log.e("yyy", "蓝牙连接成功，alarm : " + alarmLevel)
        Log.e("yyy", "蓝牙连接成功，voice : " + voice)
        // Colons are removed so a picked MAC fills exactly the 12-character field.
        var rmtmac = gatewayAdapter.getCheckedMac().replace(":", "")
        rmtmac = rmtmac.trim()
        var recEn = if (findViewById<CheckBox>(R.id.cb_fxqd).isChecked) {
            "01"
        }else{"00"}
        // With no gateway picked, the MAC field is filled with twelve f characters.
        if (rmtmac.length==0) {
            rmtmac="ffffffffffff"
        }

        var rmtpwd_en = (if (findViewById<CheckBox>(R.id.cb_yc).isChecked) {
            "01"
        } else {
            "00"
        })//远程密码使能：0-禁用；1-启用
        var tempwd_en = (if (findViewById<CheckBox>(R.id.ch_ls).isChecked) {
            "01"
        } else {
            "00"
        })//临时密码使能：0-禁用；1-启用
        // Without a gateway, the same overrides as in blelockerSet apply to remote password,
        // tamper alarm and MAC.
        if (!findViewById<CheckBox>(R.id.cb_record_blegate).isChecked) {
            rmtpwd_en = "00"
            recEn = "00"
            rmtmac = "ffffffffffff"
        }

        val data = recEn + rmtmac + voice + alarmLevel + rmtpwd_en + tempwd_en
        val entity = BTcpEntity()
        // bleSendData waits for command 0012 in the lock's reply before saving to the server.
        entity.setCMD("0012")
        entity.setMOD("0001")
        entity.setSN("000000000000")
        val timeSign = TimeUtil.getTimeSign()
        // The time sign is appended after the settings as lowercase hex of TimeUtil.getTimeSign(),
        // with no padding to a fixed width.
        val sign = timeSign.toString(16) //以十六进制格式显示
        entity.setDATA(data + sign)
        // Short pause on the callback thread before the write that follows the connect.
        Thread.sleep(100)
        writeDataToBleDevice(entity.toString())
        Log.e("yyy", "蓝牙连接成功，开始设置 : " + entity)

    }

    /**
     * On a connection failure the loading dialog closes and a toast shows; nothing is saved to the
     * server.
     */
    override fun bleConnectFail() {
        dissMissLoadingDialog()
        Log.e("yyy", "连接蓝牙失败，开始重新连接...")
        ToastUtils.show(this, "门锁连接失败,请稍后再试", 1)


    }

    override fun bleSendDataFail() {

    }

    override fun bleDisConnected() {


    }

    /**
     * Handles data received from the lock. Characters 26 to 29 of the trimmed text hold the
     * command, so a string shorter than 30 characters throws here.
     */
    override fun bleSendData(sendData: String) {
        val recdata = sendData.trim()
        var cmd = recdata.substring(26, 30)
        Log.e("yyy", "---收到数据cmd ： " + sendData)
        Log.e("yyy", "---收到数据cmd ： " + cmd)
        when (cmd) {
            "0012"->{
                BleManager.getInstance().disconnectAllDevice()
                blelockerSet()
            }

        }
    }

    override fun bleWriteSuccess() {

    }

    override fun bleWriteFail() {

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
    /**
     * Fetches the current settings for deviceData.DEV_SN. On code 100 it stores the raw reply as
     * "locksetinfo" for the next onCreate and applies it with the same rules as the cached path.
     */
    private fun blelockerGetSetInfo() {
        val finalHttp = FinalHttp()
        val ajaxParams = AjaxParams()
        var jsonObject = JSONObject()
        jsonObject.put("LOCKER_SN", deviceData.DEV_SN)
        jsonObject.put("TOKEN", SharedPreferencesUtils.getString(SharedPreferencesUtils.getString("USER_NAME")))
        ajaxParams.put("param", jsonObject.toString())
        Log.e("yyyy-s---", JSONObject(jsonObject.toString()).apply { remove("TOKEN") }.toString())
        finalHttp.post("$SERVER/app/blelocker/blelockerGetSetInfo.do?", ajaxParams, object : AjaxCallBack<Any>() {

            override fun onSuccess(o: Any?) {
                super.onSuccess(o)
                Log.e("yyyy-s---", o.toString())
                dissMissLoadingDialog()
                val lockDto = Gson().fromJson<LockDto>(o.toString(), LockDto::class.java)
                if (lockDto.code == 100) {
                    // Caching comes before applying, so a later visit shows these values before
                    // its own request returns.
                    Sharedpreference.getInstance(this@LockSetActivity).setstring("locksetinfo", o.toString())
                    findViewById<SeekBar>(R.id.seekbar_def).progress = lockDto.data.SOUND
                    findViewById<TextView>(R.id.tv_house_type).setText(lockDto.data.ELECTRICITY.toString() + "%")

                    if (lockDto.data.REC_EN == true) {
                        findViewById<CheckBox>(R.id.cb_fxqd).isChecked = true
                        lockOutage = 1
                    } else {
                        findViewById<CheckBox>(R.id.cb_fxqd).isChecked = false
                        lockOutage = 0
                    }

                    Log.e("yyyy-s---", "REC_EN:" + lockDto.data.REC_EN)
                    Log.e("yyyy-s---", "RMT_SN:" + lockDto.data.RMT_SN)
                    if ("1".equals(lockDto.data.RMTPWD_EN)) {
                        findViewById<CheckBox>(R.id.cb_yc).isChecked = true
                    } else {
                        findViewById<CheckBox>(R.id.cb_yc).isChecked = false
                    }
                    if ("1".equals(lockDto.data.TEMPWD_EN)) {
                        findViewById<CheckBox>(R.id.ch_ls).isChecked = true
                    } else {
                        findViewById<CheckBox>(R.id.ch_ls).isChecked = false
                    }
                    if (lockDto.data.RMT_MAC.length > 0) {
                        isBleGate = 1
                        findViewById<CheckBox>(R.id.cb_record_blegate).isChecked = true
                        findViewById<RecyclerView>(R.id.rv_house).setVisibility(View.VISIBLE)

                        // The MAC is trimmed before selection here, while the cached path passes
                        // it as received.
                        gatewayAdapter.setCheckedMac(lockDto.data.RMT_MAC.trim())
                        if (findViewById<RecyclerView>(R.id.rv_house).getAdapter() != null) {
                            findViewById<RecyclerView>(R.id.rv_house).getAdapter()!!.notifyDataSetChanged()
                        } else {
                            findViewById<RecyclerView>(R.id.rv_house).adapter = gatewayAdapter
                        }
                    } else {
                        isBleGate = 0
                        findViewById<CheckBox>(R.id.cb_record_blegate).isChecked = false
                        findViewById<RecyclerView>(R.id.rv_house).setVisibility(View.GONE)
                    }


                    // Remote password and tamper alarm are forced off when no gateway is bound, as
                    // in onCreate.
                    if (!findViewById<CheckBox>(R.id.cb_record_blegate).isChecked) {
                        findViewById<CheckBox>(R.id.cb_yc).isChecked = false
                        findViewById<CheckBox>(R.id.cb_fxqd).isChecked = false
                    }

                } else {
                    // A code other than 100 shows msg and leaves the cached values on screen.
                    Toast.makeText(this@LockSetActivity, lockDto.msg, Toast.LENGTH_SHORT).show()


                }
            }

            // On a network failure only the loading dialog closes, and the cached values stay
            // visible.
            override fun onFailure(t: Throwable, errorNo: Int, strMsg: String) {
                super.onFailure(t, errorNo, strMsg)
                dissMissLoadingDialog()
            }
        })

    }

    /**
     * Asks whether to discard changes. OK closes the activity without saving, and Cancel only
     * closes the dialog.
     */
    private fun showConfirmDialog(commonMsg: String) {
        val dialog = Dialog(this)
        val layoutView = layoutInflater.inflate(R.layout.dialog_confim_layout, null)
        val tv_cancel = layoutView.findViewById<TextView>(R.id.tv_cancel)
        val tv_ok = layoutView.findViewById<TextView>(R.id.tv_ok)
        val tv_desc = layoutView.findViewById<TextView>(R.id.tv_desc)
        tv_desc.text = commonMsg
        tv_cancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                dialog.dismiss()
            }
        })
        tv_ok.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                dialog.dismiss()
                finish()

            }
        })

        dialog.setContentView(layoutView)
        val window = dialog.window
        // Color 0 is fully transparent, so only the inflated layout's own background shows.
        window!!.setBackgroundDrawable(ColorDrawable(0))
        val lp = window.attributes
        // The width is passed through px2dp and back through dp2px before being set on the window.
        lp.width = ScreenUtils.dp2px(this, ScreenUtils.px2dp(this, 690F).toFloat())
        window.attributes = lp
        dialog.show()
    }
}
