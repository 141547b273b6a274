/*
 * Lets the user edit one stored password entry for a device (its name, its text and an
 * enabled/disabled state), then sends the change through the presenter. The entry arrives as a
 * serialized extra in the launching intent. initView reads it once, fills the fields and seeds
 * passwordState. Tapping the status row, its label or its icon opens a bottom sheet, and the
 * choice rewrites both the label and passwordState. Commit checks the two text fields, shows a
 * loading dialog and calls updateDevicePassWord. The outcome comes back through the view
 * callbacks: onSuccess closes the screen, while onFailMsg and expiredToken only dismiss the dialog
 * and show a toast.
 */
package com.zaldara.smart.mvp.device.activity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import com.zaldara.smart.R
import com.zaldara.smart.adapter.CommonAdapter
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
import com.zaldara.smart.view.BottomDialog
import kotlinx.android.synthetic.main.activity_edit_user_password_layout.*

class EditUserPasswordActivity : BaseActivity(), View.OnClickListener, DeviceContract.IView {
    // The presenter is built with this activity as its view, so its results arrive in the
    // DeviceContract.IView overrides below.
    private val presenter = DevicePresenter(this)

    // Order matters here, because showSheetDialog maps position 0 of this list to state 1 and
    // position 1 to state 0.
    private val psdStatus = listOf("正常", "禁用")

    // Assigned in initView during onCreate, so it is set before any click handler can read it.
    private lateinit var password: PasswordDto.Password

    // 1 = enabled, 0 = disabled
    private var passwordState = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_user_password_layout)
        initView()
    }

    private fun initView() {
        iv_edit_user_password_back.setOnClickListener(this)
        tv_edit_user_password_commit.setOnClickListener(this)

        rl_edit_user_psd_status.setOnClickListener(this)
        tv_edit_user_psd_status.setOnClickListener(this)
        iv_edit_user_psd_status.setOnClickListener(this)

        // The launching intent must carry a PasswordDto.Password under psd_obj; if the extra is
        // absent, the cast to a non-null type throws and the screen fails to open.
        password = this.intent.getSerializableExtra("psd_obj") as PasswordDto.Password
        et_edit_user_mc.setText(password.name)
        et_edit_user_password.setText(password.passwordStr)
        // Only state 0 shows the second label and any other value shows the first, while
        // passwordState copies the raw value. For example, a state of 2 shows the first label but
        // is sent back as 2 unless the user picks from the sheet.
        tv_edit_user_psd_status.text = if (password.state == 0) "禁用" else "正常"
        passwordState = password.state
    }

    override fun onClick(v: View) {
        if(v == iv_edit_user_password_back) {
            this.finish()
        } else if(v == tv_edit_user_password_commit) {
            // isEmpty checks length only, so a name made of spaces passes and is sent as typed.
            if(et_edit_user_mc.text.isEmpty()) {
                Toast.makeText(this, "请输入用户名称", Toast.LENGTH_SHORT).show()
                return
            }
            if(et_edit_user_password.text.isEmpty()) {
                Toast.makeText(this, "请输入用户密码", Toast.LENGTH_SHORT).show()
                return
            }
            // The dialog stays up until onSuccess, onFailMsg or expiredToken dismisses it.
            this.showLoadingDialog()
            val devSn = password.devSn
            val name = et_edit_user_mc.text.toString()
            val psd = et_edit_user_password.text.toString()
            val startTime = ""
            val endTime = ""
            val pwdId = password.id
            // This is whatever the sheet last chose, or the loaded value if the sheet was never
            // opened.
            val state = passwordState
            this.presenter.updateDevicePassWord(devSn, name, psd, startTime, endTime, pwdId, state)
        } else if(v == rl_edit_user_psd_status || v == tv_edit_user_psd_status || v == iv_edit_user_psd_status) {
            this.showSheetDialog(psdStatus, tv_edit_user_psd_status)
        }
    }

    private fun showSheetDialog(list: List<String>, tvContent: TextView) {
        val mBottomDialog = BottomDialog(this, 0, true)
        val view = LayoutInflater.from(this)
            .inflate(R.layout.bottom_layout, null, false)
        mBottomDialog.setContentView(view)
        val tvCancel = view.findViewById<TextView>(R.id.tv_cancel)
        tvCancel.setOnClickListener {
            mBottomDialog.cancel()
        }
        val lv = view.findViewById<ListView>(R.id.lv_bottom)
        lv.adapter = CommonAdapter(this, list)
        lv.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                mBottomDialog.cancel()
                tvContent.text = list[position]
                // The list passed in is psdStatus, so only these two positions occur, and they
                // invert into the 1 = enabled, 0 = disabled encoding.
                when (position) {
                    0 -> {
                        passwordState = 1
                    }
                    1 -> {
                        passwordState = 0
                    }
                }
            }
        }
        mBottomDialog.show()
    }

    override fun getDeviceListSuccess(deviceData: List<DeviceDataDto.DeviceData>) {

    }

    override fun getHouseListSuccess(houses: List<HouseDto.House>) {

    }

    override fun findHouseByIdSuccess(room: List<RoomDto.Data.Room>) {

    }

    override fun getRoomListByHouseIdSuccess(rooms: List<RoomListDto.Room>) {

    }

    override fun getPasswordSuccess(passwords: List<PasswordDto.Password>) {

    }

    override fun getFingerSuccess(fingers: List<FingerDto.Finger>) {

    }

    override fun getCardSuccess(cards: List<CardDto.Card>) {

    }

    override fun onFailMsg(errorMsg: String) {
        this.dissMissLoadingDialog()
        Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show()
    }

    override fun addRoomSuccess(room: RoomAddDto.Room) {
    }

    override fun delRoomSuccess() {
    }

    // Success is the only path that closes the screen; on failure the edited values stay in place
    // for another commit.
    override fun onSuccess(successMsg: String) {
        this.dissMissLoadingDialog()
        Toast.makeText(this, successMsg, Toast.LENGTH_SHORT).show()
        this.finish()
    }

    override fun expiredToken(msg: String) {
        this.dissMissLoadingDialog()
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    override fun getDeviceInfoByDevSuccess(deviceData: DeviceSnDataDto.DeviceData) {

    }
}
