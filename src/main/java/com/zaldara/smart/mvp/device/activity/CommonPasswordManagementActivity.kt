/*
 * Shows a door lock's shared password list and lets the user add, edit or delete entries. The list
 * comes from the server through lockerLocPwdsList, is cached in preferences per device serial, and
 * is drawn from the cache in onResume before a fresh request is made. A delete runs in a fixed
 * order: the confirm dialog stores tempPosition, a BLE connection is opened, bleConnectedSuccess
 * writes a frame to the lock, and when bleSendData sees the reply's command code the server record
 * is deleted and the list is reloaded. The passwords list is updated in place throughout so the
 * wrapped adapter can simply be notified.
 */
package com.zaldara.smart.mvp.device.activity

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.gson.Gson
import com.zaldara.smart.R
import com.zaldara.smart.adapter.CommonPasswordAdapter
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
import com.zaldara.smart.utils.Sharedpreference
import com.zaldara.smart.utils.TimeUtil
import com.zaldara.smart.utils.ToastUtils
import com.zaldara.smart.view.recyclerview.MyRecyclerViewDividerItemDecoration
import com.zaldara.smart.view.recyclerview.SideSlipAdapter

import kotlinx.android.synthetic.main.activity_common_password_mangement_layout.*

import net.tsz.afinal.FinalHttp
import net.tsz.afinal.http.AjaxCallBack
import net.tsz.afinal.http.AjaxParams

import org.json.JSONObject

class CommonPasswordManagementActivity : BaseActivity(), View.OnClickListener,
        CommonPasswordAdapter.OnItemClickListener, DeviceContract.IView, BaseActivity.BleBack {

    /**
     * Receives the DeviceContract.IView callbacks below, such as getPasswordSuccess and onSuccess,
     * which refresh the same passwords list as the direct HTTP calls.
     */
    private val presenter = DevicePresenter(this)
    private lateinit var deviceData: DeviceDataDto.DeviceData
    private lateinit var passwordAdapter: CommonPasswordAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_common_password_mangement_layout)
        initView()

        // Pull-to-refresh bypasses the cache and always asks the server; lockerLocPwdsList turns
        // the spinner off when its response arrives.
        swipeRefresh_password_manager.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light)
        swipeRefresh_password_manager.setOnRefreshListener {
            swipeRefresh_password_manager.isRefreshing = true
            lockerLocPwdsList()
        }

        // A grid with one span lays the rows out as a single vertical column.
        val gridLayoutManager = GridLayoutManager(this, 1)
        rv_password_manager.addItemDecoration(MyRecyclerViewDividerItemDecoration(this, LinearLayoutManager.VERTICAL, 1, R.color.color_e))
        gridLayoutManager.isAutoMeasureEnabled = true
        rv_password_manager.layoutManager = gridLayoutManager
        // passwords is already initialised here because property initialisers run when the
        // activity is constructed, before onCreate.
        passwordAdapter = CommonPasswordAdapter(this, passwords)
        passwordAdapter.setOnItemClickListener(this)

        // Wraps the password adapter with a swipe-to-reveal row; only delete does anything, since
        // onActionEdit is empty, and editing happens by tapping a row (onItemClick).
        val sideSlipAdapter = SideSlipAdapter.Builder()
                .setAdapter(passwordAdapter)
                .setISlipClickAction(object : SideSlipAdapter.ISlipClickAction {
                    override fun onActionDel(position: Int) {
                        showConfirmDialog("确定要删除当前密码?", position)
                    }

                    override fun onActionEdit(position: Int) {}
                })
                .setMode(0)
                .setSlipViewId(R.layout.item_adapter_remove_no_edit_layout)
        rv_password_manager.adapter = sideSlipAdapter.build()
        // Clears any value stored under this key each time the screen is created.
        SharedPreferencesUtils.putString("pwdObj", "")
    }


    /**
     * Filled with clear followed by addAll rather than being reassigned, so the list handed to the
     * adapter in onCreate stays the one that is modified.
     */
    private var passwords = arrayListOf<PasswordDto.Password>()
    private var devSn = ""
    private var bleMac = ""
    /**
     * Row index of the password being deleted; -1 means no delete is pending. It links the dialog,
     * the BLE callbacks and onSuccess.
     */
    private var tempPosition = -1
    /**
     * Depends on deviceData, so it must not run before initView has read the intent extra.
     */
    private fun lockerLocPwdsList() {
        val fh = FinalHttp()
        val ajaxParams = AjaxParams()
        val jsonObject = JSONObject()
        jsonObject.put("LOCKER_SN", deviceData.DEV_SN)
        // The token is found in two steps: first the stored user name is read, then that name is
        // used as the key for the token.
        jsonObject.put("TOKEN", SharedPreferencesUtils.getString(SharedPreferencesUtils.getString("USER_NAME")))
        ajaxParams.put("param", jsonObject.toString())
        fh.post("$SERVER/gYXSTON_SMART/blelocker/lockerLocPwdsList.do?", ajaxParams, object : AjaxCallBack<Any>() {
            override fun onSuccess(t: Any?) {
                super.onSuccess(t)
                dissMissLoadingDialog()
                val commonPasswordList = Gson().fromJson(t.toString(), PasswordDto::class.java)
                swipeRefresh_password_manager.isRefreshing = false
                // A code of 100 means success. Only a successful response is cached, keyed by
                // device serial, so onResume can show it before the next request completes.
                if (commonPasswordList.code == 100) {
                    Sharedpreference.getInstance(this@CommonPasswordManagementActivity).setstring("common_pwd_list_obj" + devSn, t.toString())
                    passwords.clear()
                    passwords.addAll(commonPasswordList.data)

                    // An empty result hides the list and shows the empty-state view; a non-empty
                    // one does the reverse.
                    if (passwords.size > 0) {
                        rl_password_manager_empty.visibility = View.GONE
                        swipeRefresh_password_manager.visibility = View.VISIBLE
                        if (rv_password_manager.adapter != null) {
                            rv_password_manager.adapter!!.notifyDataSetChanged()
                        }
                    } else {
                        rl_password_manager_empty.visibility = View.VISIBLE
                        swipeRefresh_password_manager.visibility = View.INVISIBLE
                    }
                } else {
                    Toast.makeText(this@CommonPasswordManagementActivity, commonPasswordList.msg, Toast.LENGTH_SHORT).show()
                }
            }

            // A failed request only closes the loading dialog, so the cached or previous list
            // stays on screen.
            override fun onFailure(t: Throwable, errorNo: Int, strMsg: String) {
                super.onFailure(t, errorNo, strMsg)
                dissMissLoadingDialog()
            }
        })
    }

    private fun initView() {
        iv_password_manager_add.setOnClickListener(this)
        iv_password_manager_back.setOnClickListener(this)
        // Throws if the starter did not put a DeviceDataDto.DeviceData under "device_obj"; devSn
        // and bleMac are copied from it for the cache key and the BLE connection.
        deviceData = intent.getSerializableExtra("device_obj") as DeviceDataDto.DeviceData
        devSn = deviceData.DEV_SN
        bleMac = deviceData.LOC_MAC
    }


    override fun onResume() {
        super.onResume()
        // The serial is part of the key, so each lock keeps its own cached list. When nothing is
        // cached for this lock, the screen waits for the network call below.
        val cachedList = Sharedpreference.getInstance(this).getstring("common_pwd_list_obj" + devSn)
        if (cachedList.isNotEmpty()) {
            val commonPasswordList = Gson().fromJson(cachedList, PasswordDto::class.java)
            passwords.clear()
            passwords.addAll(commonPasswordList.data)

            if (passwords.size > 0) {
                rl_password_manager_empty.visibility = View.GONE
                swipeRefresh_password_manager.visibility = View.VISIBLE
                if (rv_password_manager.adapter != null) {
                    rv_password_manager.adapter!!.notifyDataSetChanged()
                }
            } else {
                rl_password_manager_empty.visibility = View.VISIBLE
                swipeRefresh_password_manager.visibility = View.INVISIBLE
            }
        }
        lockerLocPwdsList()
    }

    override fun onClick(v: View) {
        when (v) {
            iv_password_manager_add -> {
                val intent = Intent(this, AddCommonManagerPasswordActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                intent.putExtra("device_obj", deviceData)
                startActivity(intent)
            }
            iv_password_manager_back -> {
                finish()
            }
        }
    }

    /**
     * The tapped password and the device are handed to the edit screen; when the user comes back,
     * onResume reloads the list.
     */
    override fun onItemClick(view: View, position: Int, password: PasswordDto.Password) {
        val intent = Intent(this, EditCommonManagerPasswordActivity::class.java)
        intent.putExtra("psd_obj", password)
        intent.putExtra("device_obj", deviceData)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    private fun showConfirmDialog(commonMsg: String, position: Int) {
        val confirmDialog = Dialog(this)
        val inflate = layoutInflater.inflate(R.layout.dialog_confim_layout, null)
        val tvCancel = inflate.findViewById<TextView>(R.id.tv_cancel)
        val tvOk = inflate.findViewById<TextView>(R.id.tv_ok)
        val tvDesc = inflate.findViewById<TextView>(R.id.tv_desc)
        tvDesc.text = commonMsg
        tvCancel.setOnClickListener { confirmDialog.dismiss() }
        // The order matters: tempPosition must be set and this activity registered as the BLE
        // callback before connecting, because bleConnectedSuccess reads both. With an empty MAC no
        // connection is made, so the loading dialog stays open.
        tvOk.setOnClickListener {
            confirmDialog.dismiss()
            tempPosition = position
            showLoadingDialog()
            setDelCommonPwdBack(this)
            if (bleMac.isNotEmpty()) {
                startConnectBle(bleMac)
            }
        }
        confirmDialog.setContentView(inflate)
        val window = confirmDialog.window
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val layoutParams = window.attributes
        // The 690 is turned from px to dp and back to px before being used as the dialog width.
        layoutParams.width = ScreenUtils.dp2px(this, ScreenUtils.px2dp(this, 690f).toFloat())
        window.attributes = layoutParams
        confirmDialog.show()
    }

    override fun getPasswordSuccess(passwords: List<PasswordDto.Password>) {
        swipeRefresh_password_manager.isRefreshing = false
        dissMissLoadingDialog()
        this.passwords.clear()
        this.passwords.addAll(passwords)

        if (this.passwords.size > 0) {
            rl_password_manager_empty.visibility = View.GONE
            swipeRefresh_password_manager.visibility = View.VISIBLE
            if (rv_password_manager.adapter != null) {
                rv_password_manager.adapter!!.notifyDataSetChanged()
            }
        } else {
            rl_password_manager_empty.visibility = View.VISIBLE
            swipeRefresh_password_manager.visibility = View.INVISIBLE
        }
    }

    override fun getCardSuccess(cards: List<CardDto.Card>) {

    }

    override fun getFingerSuccess(fingers: List<FingerDto.Finger>) {

    }

    override fun onFailMsg(errorMsg: String) {
        dissMissLoadingDialog()
        Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show()
        rl_password_manager_empty.visibility = View.VISIBLE
        swipeRefresh_password_manager.visibility = View.INVISIBLE
    }

    override fun onSuccess(successMsg: String) {
        dissMissLoadingDialog()
        swipeRefresh_password_manager.isRefreshing = false
        Toast.makeText(this, successMsg, Toast.LENGTH_SHORT).show()
        // When a delete is pending, its row is removed and the rows after it are told their
        // positions moved; the full notifyDataSetChanged below then redraws everything again.
        if (tempPosition != -1) {
            passwords.removeAt(tempPosition)
            rv_password_manager.adapter!!.notifyItemRemoved(tempPosition)
            rv_password_manager.adapter!!.notifyItemRangeChanged(tempPosition, passwords.size - tempPosition)
        }
        if (passwords.size > 0) {
            rl_password_manager_empty.visibility = View.GONE
            swipeRefresh_password_manager.visibility = View.VISIBLE
            if (rv_password_manager.adapter != null) {
                rv_password_manager.adapter!!.notifyDataSetChanged()
            }
        } else {
            rl_password_manager_empty.visibility = View.VISIBLE
            swipeRefresh_password_manager.visibility = View.INVISIBLE
        }
    }

    override fun expiredToken(msg: String) {
        dissMissLoadingDialog()
        swipeRefresh_password_manager.isRefreshing = false
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    override fun getHouseListSuccess(houses: List<HouseDto.House>) {

    }

    override fun getDeviceListSuccess(deviceData: List<DeviceDataDto.DeviceData>) {

    }

    override fun addRoomSuccess(room: RoomAddDto.Room) {

    }

    override fun delRoomSuccess() {

    }

    override fun findHouseByIdSuccess(room: List<RoomDto.Data.Room>) {

    }

    override fun getRoomListByHouseIdSuccess(rooms: List<RoomListDto.Room>) {

    }

    override fun getDeviceInfoByDevSuccess(deviceData: DeviceSnDataDto.DeviceData) {

    }

    override fun phoneToBle() {

    }

    override fun bleStartConnect() {

    }

    override fun bleConnectedSuccess() {
        // Builds the payload as index byte, length byte, then content, all in hex. Example:
        // LOCKER_INDEX 10 gives "a", padded to "0a"; CONTENT "123456" has length 6, half is 3,
        // giving "03"; the result is "0a03123456". Only one-digit hex values get padded.
        val index = passwords[tempPosition].LOCKER_INDEX.toString(16)
        val pwdIndex = if (index.length == 1) {
            "0$index"
        } else {
            index
        }
        // The length field is half the character count, which treats CONTENT as a hex string of
        // two characters per byte.
        val hex = (passwords[tempPosition].CONTENT.length / 2).toString(16)
        val hexLength = if (hex.length == 1) {
            "0$hex"
        } else {
            hex
        }
        val pwdHex = pwdIndex + hexLength + passwords[tempPosition].CONTENT

        // The current value of TimeUtil.getTimeSign, written in hex, is appended after the
        // password bytes. The frame's string form is what gets written to the lock.
        val bTcpEntity = BTcpEntity().apply {
            cmd = "0033"
            mod = "0001"
            sn = devSn
            data = pwdHex + TimeUtil.getTimeSign().toString(16)
        }
        writeDataToBleDevice(bTcpEntity.toString())
        Log.e("yyy", "蓝牙连接成功，开始删除卡片")
    }

    override fun bleDisConnected() {

    }

    /**
     * Ends the pending delete attempt from the user's side by closing the loading dialog;
     * tempPosition keeps its value.
     */
    override fun bleConnectFail() {
        dissMissLoadingDialog()
        Log.e("yyy", "连接蓝牙失败，开始重新连接...")
        ToastUtils.show(this, "门锁连接失败,请稍后再试", Toast.LENGTH_LONG)
    }

    override fun bleToPhone() {

    }

    override fun bleSendData(sendData: String) {
        // Takes characters 26 to 29 of the trimmed reply as the command code. A reply shorter than
        // 30 characters makes substring throw.
        val cmdHex = sendData.trim().substring(26, 30)
        Log.e("yyy", "---收到数据cmd ： $sendData")
        Log.e("yyy", "---收到数据cmd ： $cmdHex")
        when (cmdHex) {
            "0033" -> {
                dissMissLoadingDialog()
                lockerLocPwdsDelete(passwords[tempPosition].LOCKER_INDEX)
            }
        }
    }

    /**
     * Sends the lock-side index, not the list position, together with the serial and token. On
     * code 100 the whole list is fetched again rather than the row being removed locally.
     */
    private fun lockerLocPwdsDelete(index: Int) {
        val fh = FinalHttp()
        val ajaxParams = AjaxParams()
        val jsonObject = JSONObject()
        jsonObject.put("LOCKER_INDEX", index)
        jsonObject.put("LOCKER_SN", devSn)
        jsonObject.put("TOKEN", SharedPreferencesUtils.getString(SharedPreferencesUtils.getString("USER_NAME")))
        ajaxParams.put("param", jsonObject.toString())
        fh.post("$SERVER/gYXSTON_SMART/blelocker/lockerLocPwdsDelete.do?", ajaxParams, object : AjaxCallBack<Any>() {
            override fun onSuccess(t: Any?) {
                super.onSuccess(t)
                Log.e("yyyy-s---", t.toString())
                dissMissLoadingDialog()
                val crd = Gson().fromJson(t.toString(), CommonResultDo::class.java)
                if (crd.code == 100) {
                    Toast.makeText(this@CommonPasswordManagementActivity, "删除成功", Toast.LENGTH_SHORT).show()
                    lockerLocPwdsList()
                } else {
                    Toast.makeText(this@CommonPasswordManagementActivity, crd.msg, Toast.LENGTH_SHORT).show()
                }
            }

            // On failure only the dialog is closed and the failure is logged; the row stays in the
            // list until the next refresh.
            override fun onFailure(t: Throwable, errorNo: Int, strMsg: String) {
                super.onFailure(t, errorNo, strMsg)
                Log.e("yyyy-f---", strMsg)
                dissMissLoadingDialog()
            }
        })
    }

    override fun bleWriteSuccess() {
    }

    override fun bleWriteFail() {

    }

    override fun bleSendDataFail() {

    }

    override fun phoneToTcp() {

    }

    override fun tcpToPhone() {

    }
}
