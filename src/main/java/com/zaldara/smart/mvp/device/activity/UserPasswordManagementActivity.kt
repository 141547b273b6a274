/*
 * Shows the passwords of one device as a pull-to-refresh list, with an add button, tap-to-edit and
 * a swipe-to-delete action. The activity reads "psd_id" and "dev_sn" from its intent, asks
 * DevicePresenter for the password list on every resume and on each pull, and the presenter
 * answers through the DeviceContract.IView callbacks. getPasswordSuccess refills the shared
 * passwords list that PasswordAdapter renders. A confirmed swipe delete records its row in
 * tempPosition, and onSuccess removes that row and switches between the list and the empty view.
 */
package com.zaldara.smart.mvp.device.activity

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager

import com.zaldara.smart.R
import com.zaldara.smart.adapter.PasswordAdapter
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
import com.zaldara.smart.view.recyclerview.MyRecyclerViewDividerItemDecoration
import com.zaldara.smart.view.recyclerview.SideSlipAdapter

import kotlinx.android.synthetic.main.activity_user_password_mangement_layout.*

class UserPasswordManagementActivity : BaseActivity(), View.OnClickListener, PasswordAdapter.OnItemClickListener, DeviceContract.IView {

    /**
     * The presenter reports back through the DeviceContract.IView callbacks this activity
     * implements; getPasswordSuccess and onSuccess act on the result, and onFailMsg and
     * expiredToken close the loading dialog with their message.
     */
    private val presenter = DevicePresenter(this)

    // Id read from the "psd_id" extra, or -1 when absent; it drives every password fetch and is
    // forwarded to AddUserPasswordActivity.
    private var psdId = -1

    // Serial from the "dev_sn" extra, only forwarded to AddUserPasswordActivity.
    private var devSn = ""

    // Position of the password confirmed for deletion, -1 when none
    private var tempPosition = -1

    // Backing list handed to PasswordAdapter by reference, so it is always changed in place and
    // never reassigned; otherwise the adapter would keep rendering a stale list.
    private val passwords = ArrayList<PasswordDto.Password>()

    // Assigned in onCreate before anything reads it.
    private lateinit var passwordAdapter: PasswordAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_password_mangement_layout)
        initView()
        swipeRefresh_password_user.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light)
        // The pull reloads the list, and the success callbacks clear the spinner.
        swipeRefresh_password_user.setOnRefreshListener { presenter.getDevicePassWordsByPid(psdId) }
        // A grid with one span lays rows out as a single-column list.
        val layoutManager = GridLayoutManager(this, 1)
        rv_password_user.addItemDecoration(MyRecyclerViewDividerItemDecoration(this, LinearLayoutManager.VERTICAL, 1, R.color.color_e))
        layoutManager.isAutoMeasureEnabled = true
        rv_password_user.layoutManager = layoutManager
        passwordAdapter = PasswordAdapter(this, passwords)
        passwordAdapter.setOnItemClickListener(this)
        // SideSlipAdapter wraps passwordAdapter, so rv_password_user.adapter is the wrapper; the
        // notify calls elsewhere go through it and not through passwordAdapter directly.
        val adapter = SideSlipAdapter.Builder().setAdapter(passwordAdapter).setISlipClickAction(object : SideSlipAdapter.ISlipClickAction {
            override fun onActionDel(position: Int) {
                showConfirmDialog("确定要删除当前密码?", position)
            }

            // Editing is reached by tapping a row (onItemClick), not through the slip menu.
            override fun onActionEdit(position: Int) {
            }

        }).setMode(0).setSlipViewId(R.layout.item_adapter_remove_no_edit_layout).build()
        rv_password_user.adapter = adapter
    }

    // Reloading on every resume also refreshes the list after returning from the add or edit
    // screens.
    override fun onResume() {
        super.onResume()
        showLoadingDialog()
        presenter.getDevicePassWordsByPid(psdId)
    }

    private fun initView() {
        iv_password_user_add.setOnClickListener(this)
        iv_password_user_back.setOnClickListener(this)
        psdId = intent.getIntExtra("psd_id", -1)
        devSn = intent.getStringExtra("dev_sn")
    }

    override fun onClick(v: View) {
        if (v == iv_password_user_add) {
            val intent = Intent(this, AddUserPasswordActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.putExtra("psd_id", psdId)
            intent.putExtra("dev_sn", devSn)
            startActivity(intent)
        } else if (v == iv_password_user_back) {
            finish()
        }
    }

    // Clears both the loading dialog and the refresh spinner, since either one may have started
    // the request.
    override fun onSuccess(successMsg: String) {
        dissMissLoadingDialog()
        swipeRefresh_password_user.isRefreshing = false
        Toast.makeText(this, successMsg, Toast.LENGTH_SHORT).show()
        // When a row was confirmed for deletion, it is dropped locally instead of refetching the
        // list.
        if (tempPosition != -1) {
            passwords.removeAt(tempPosition)
            rv_password_user.adapter!!.notifyItemRemoved(tempPosition)
            // Rebinds the rows after the removed one so that their positions stay right. Example:
            // with 5 items and tempPosition 1, the list shrinks to 4, and rows 1 to 3 are rebound
            // (count 4 - 1 = 3).
            rv_password_user.adapter!!.notifyItemRangeChanged(tempPosition, passwords.size - tempPosition)
        }
        if (passwords.size > 0) {
            rl_password_user_empty.visibility = View.GONE
            swipeRefresh_password_user.visibility = View.VISIBLE
            if (rv_password_user.adapter != null) {
                rv_password_user.adapter!!.notifyDataSetChanged()
            }
        } else {
            // INVISIBLE hides the list but keeps its space in the layout, while the empty view
            // takes its place.
            rl_password_user_empty.visibility = View.VISIBLE
            swipeRefresh_password_user.visibility = View.INVISIBLE
        }
    }

    override fun onItemClick(view: View, position: Int, data: PasswordDto.Password) {
        val intent = Intent(this, EditUserPasswordActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        // putExtra only accepts this object because Password is Serializable or Parcelable.
        intent.putExtra("psd_obj", data)
        startActivity(intent)
    }


    // Failures leave the list as it is; the user only sees the message.
    override fun onFailMsg(errorMsg: String) {
        dissMissLoadingDialog()
        swipeRefresh_password_user.isRefreshing = false
        Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show()
    }

    override fun expiredToken(msg: String) {
        dissMissLoadingDialog()
        swipeRefresh_password_user.isRefreshing = false
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    // These callbacks are required by DeviceContract.IView, but this screen has no use for their
    // data.
    override fun getDeviceListSuccess(deviceData: List<DeviceDataDto.DeviceData>) {
    }

    override fun getCardSuccess(cards: List<CardDto.Card>) {
    }

    override fun getFingerSuccess(fingers: List<FingerDto.Finger>) {
    }

    override fun getDeviceInfoByDevSuccess(deviceData: DeviceSnDataDto.DeviceData) {
    }

    override fun getHouseListSuccess(houses: List<HouseDto.House>) {
    }

    override fun getRoomListByHouseIdSuccess(rooms: List<RoomListDto.Room>) {
    }

    override fun addRoomSuccess(room: RoomAddDto.Room) {
    }

    override fun delRoomSuccess() {
    }

    override fun findHouseByIdSuccess(room: List<RoomDto.Data.Room>) {
    }

    private fun showConfirmDialog(commonMsg: String, position: Int) {
        val dialog = Dialog(this)
        val view = layoutInflater.inflate(R.layout.dialog_confim_layout, null)
        val tv_cancel = view.findViewById<TextView>(R.id.tv_cancel)
        val tv_ok = view.findViewById<TextView>(R.id.tv_ok)
        val tv_desc = view.findViewById<TextView>(R.id.tv_desc)
        tv_desc.text = commonMsg
        tv_cancel.setOnClickListener { dialog.dismiss() }
        // Confirming stores the swiped row in tempPosition and shows the loading dialog; onSuccess
        // later reads tempPosition to remove that row.
        tv_ok.setOnClickListener {
            tempPosition = position
            dialog.dismiss()
            showLoadingDialog()
        }
        dialog.setContentView(view)
        val dialogWindow = dialog.window
        dialogWindow!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val lp = dialogWindow.attributes
        // Passes 690 through px2dp and back through dp2px, so the dialog width comes out in
        // pixels.
        lp.width = ScreenUtils.dp2px(this, ScreenUtils.px2dp(this, 690f).toFloat())
        dialogWindow.attributes = lp
        dialog.show()
    }

    // The parameter shadows the field, so `this.` picks the adapter's list, which is cleared and
    // refilled instead of replaced.
    override fun getPasswordSuccess(passwords: List<PasswordDto.Password>) {
        swipeRefresh_password_user.isRefreshing = false
        dissMissLoadingDialog()
        this.passwords.clear()
        this.passwords.addAll(passwords)
        // Applies the same visibility switch as onSuccess, so an empty result shows the empty view
        // instead of a blank list.
        if (this.passwords.size > 0) {
            rl_password_user_empty.visibility = View.GONE
            swipeRefresh_password_user.visibility = View.VISIBLE
            if (rv_password_user.adapter != null) {
                rv_password_user.adapter!!.notifyDataSetChanged()
            }
        } else {
            rl_password_user_empty.visibility = View.VISIBLE
            swipeRefresh_password_user.visibility = View.INVISIBLE
        }
    }
}
