/*
 * Shows the fingerprints stored for one lock, loaded over HTTP by the lock's serial number, and
 * lets the user open add and edit screens or delete an entry by swiping its row. Deleting runs in
 * stages. The confirm dialog stores the row in tempPosition and starts a Bluetooth connection to
 * the lock's MAC. bleConnectedSuccess then writes a delete frame. When a reply frame carrying the
 * same command code arrives in bleSendData, lockerFingersDelete removes the record on the server
 * and reloads the list. The fingers list backs the adapter, and every step reads it through
 * tempPosition, so the entry at that index must stay in place until the reply arrives.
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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.gson.Gson
import com.zaldara.smart.R
import com.zaldara.smart.adapter.FingerAdapter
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
import com.zaldara.smart.view.recyclerview.MyRecyclerViewDividerItemDecoration
import com.zaldara.smart.view.recyclerview.SideSlipAdapter

import java.io.Serializable

import kotlinx.android.synthetic.main.activity_finger_manger_layout.*

import net.tsz.afinal.FinalHttp
import net.tsz.afinal.http.AjaxCallBack
import net.tsz.afinal.http.AjaxParams

import org.json.JSONObject

/**
 * Acts as the click listener, the row-click listener, the presenter's view and the Bluetooth
 * callback target, so results from each source come back as overrides on this one class.
 */
class FingerManagerActivity : BaseActivity(), View.OnClickListener, FingerAdapter.OnItemClickListener,
    DeviceContract.IView, BaseActivity.BleBack {

    /**
     * The presenter gets this activity as its view, so its results arrive through the
     * DeviceContract.IView overrides below rather than as return values.
     */
    private val presenter: DevicePresenter = DevicePresenter(this)
    private lateinit var fingerAdapter: FingerAdapter
    private var devSn = ""
    /**
     * -1 means no row has been picked for deletion. The confirm dialog sets it, and
     * bleConnectedSuccess, bleSendData and onSuccess read it.
     */
    private var tempPosition = -1
    /**
     * This same list instance is handed to FingerAdapter, so updates clear and refill it in place
     * and then notify the adapter. Assigning a new list would leave the adapter showing the old
     * one.
     */
    private var fingers = ArrayList<FingerDto.Finger>()
    /**
     * An empty value stops a delete before any connection is tried.
     */
    private var bleMac = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_finger_manger_layout)
        initView()
        swipeRefresh_finger.setColorSchemeResources(
            android.R.color.holo_blue_bright, android.R.color.holo_green_light,
            android.R.color.holo_orange_light
        )
        // Pull-to-refresh reuses the same HTTP load as onResume. The response handler also clears
        // the spinner when it arrives.
        swipeRefresh_finger.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                swipeRefresh_finger.setRefreshing(true);
                lockerFingersList()
                swipeRefresh_finger.setRefreshing(false);
            }

        })
        // A span count of 1 makes the grid behave as a single-column list.
        val gridLayoutManager = GridLayoutManager(this, 1)
        rv_finger.addItemDecoration(
            MyRecyclerViewDividerItemDecoration(
                this,
                LinearLayoutManager.VERTICAL,
                1,
                R.color.color_e
            )
        )
        gridLayoutManager.isAutoMeasureEnabled = true
        rv_finger.layoutManager = gridLayoutManager
        fingerAdapter = FingerAdapter(this, fingers)
        fingerAdapter.setOnItemClickListener(this)
        // The fingerprint adapter is wrapped in a swipe-to-reveal adapter. Only the delete action
        // does anything; editing is reached by tapping the row instead.
        rv_finger.adapter =
            SideSlipAdapter.Builder().setAdapter(fingerAdapter).setISlipClickAction(object :
                SideSlipAdapter.ISlipClickAction {
                override fun onActionDel(position: Int) {
                    showConfirmDialog("确定要删除当前指纹?", position)
                }

                override fun onActionEdit(position: Int) {

                }
            }).setMode(0)
                .setSlipViewId(R.layout.item_adapter_remove_no_edit_layout)
                .build()
    }

    private fun initView() {
        iv_finger_back.setOnClickListener(this)
        iv_finger_add.setOnClickListener(this)
        // Both extras are forced non-null, so any caller must pass dev_sn and ble_mac or the
        // activity throws during onCreate.
        devSn = intent.getStringExtra("dev_sn")!!
        bleMac = intent.getStringExtra("ble_mac")!!
        // The empty view stays up until the first load reports at least one fingerprint.
        rl_finger_empty.visibility = View.VISIBLE
    }

    /**
     * Reloading here means a fingerprint added or edited in the screens this activity launches
     * appears on return.
     */
    override fun onResume() {
        super.onResume()
        showLoadingDialog()
        lockerFingersList()
    }


    /**
     * Posts a JSON object as the single form field "param" and, on response code 100, replaces the
     * list contents and swaps between the list and the empty view.
     */
    private fun lockerFingersList() {

        val finalHttp = FinalHttp()
        val params = AjaxParams()
        var jsonObject = JSONObject()
        jsonObject.put("LOCKER_SN", devSn)
        // The token is read from preferences under a key that is itself the stored USER_NAME
        // value, so each user name keys its own token.
        jsonObject.put("TOKEN", SharedPreferencesUtils.getString(SharedPreferencesUtils.getString("USER_NAME")))
        params.put("param", jsonObject.toString())
        finalHttp.post("$SERVER/gYXSTON_SMART/blelocker/lockerFingersList.do?",
            params, object : AjaxCallBack<Any>() {
                override fun onSuccess(o: Any?) {
                    super.onSuccess(o)
                    Log.e("yyyy-s---", o.toString())
                    dissMissLoadingDialog()
                    val fingerDto = Gson().fromJson(o.toString(), FingerDto::class.java)
                    swipeRefresh_finger.setRefreshing(false)
                    // Any other code leaves the current list untouched and shows only the server
                    // message.
                    if (fingerDto.code == 100) {
                        fingers.clear()
                        fingers.addAll(fingerDto.data)
                        if (fingers.size > 0) {
                            rl_finger_empty.visibility = View.GONE
                            swipeRefresh_finger.visibility = View.VISIBLE
                            if (rv_finger.adapter != null)
                                rv_finger.adapter!!.notifyDataSetChanged()
                        } else {
                            rl_finger_empty.visibility = View.VISIBLE
                            swipeRefresh_finger.visibility = View.INVISIBLE
                        }
                    } else {
                        Toast.makeText(this@FingerManagerActivity, fingerDto.msg, Toast.LENGTH_SHORT).show()
                    }
                }

                // A network failure only hides the loading dialog; the old list and views remain
                // as they were.
                override fun onFailure(t: Throwable, errorNo: Int, strMsg: String) {
                    super.onFailure(t, errorNo, strMsg)
                    dissMissLoadingDialog()

                }

            })

    }

    /**
     * Both the add screen and the edit screen receive dev_sn and ble_mac, because each one reads
     * those extras the same way initView does here.
     */
    override fun onClick(v: View) {
        if (v == iv_finger_back) {
            finish()
        } else if (v == iv_finger_add) {
            val intent = Intent(this, AddFingerActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.putExtra("dev_sn", devSn)
            intent.putExtra("ble_mac", bleMac)
            startActivity(intent)
        }
    }

    override fun onItemClick(view: View, position: Int, data: FingerDto.Finger) {
        val intent = Intent(this, EditFingerActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        // The cast requires FingerDto.Finger to be Serializable so that the whole object can
        // travel as an Intent extra.
        intent.putExtra("finger_obj", data as Serializable)
        intent.putExtra("dev_sn", devSn)
        intent.putExtra("ble_mac", bleMac)
        startActivity(intent)
    }

    /**
     * Builds a custom confirm dialog. The OK button starts the Bluetooth half of the delete
     * instead of calling the server directly.
     */
    private fun showConfirmDialog(commonMsg: String, position: Int) {
        val dialog = Dialog(this)
        val view = layoutInflater.inflate(R.layout.dialog_confim_layout, null)
        val tvCancel = view.findViewById<View>(R.id.tv_cancel) as TextView
        val tvOk = view.findViewById<View>(R.id.tv_ok) as TextView
        val tvDesc = view.findViewById<TextView>(R.id.tv_desc)
        tvDesc.text = commonMsg
        tvCancel.setOnClickListener {
            dialog.dismiss()
        }
        tvOk.setOnClickListener {
            // The Bluetooth callbacks receive no position, so the chosen row must be stored here
            // before the connection starts.
            tempPosition = position
            dialog.dismiss()
            showLoadingDialog()
            // Passes this activity, which implements BaseActivity.BleBack, before startConnectBle
            // so that it is set when connection results come back.
            setDelFingerBack(this)
            if (bleMac.isNotEmpty()) {
                startConnectBle(bleMac)
            } else {
                dissMissLoadingDialog()
                Toast.makeText(this, "设备信息有误", Toast.LENGTH_SHORT).show()
            }

        }

        dialog.setContentView(view)
        val window = dialog.window
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val attributes = window.attributes
        attributes.width = ScreenUtils.dp2px(this, ScreenUtils.px2dp(this, 690f).toFloat());
        window.attributes = attributes
        dialog.show()
    }

    /**
     * Repeats the list-update logic of the HTTP path for results delivered by the presenter.
     */
    override fun getFingerSuccess(fingers: List<FingerDto.Finger>) {
        dissMissLoadingDialog()
        swipeRefresh_finger.setRefreshing(false);
        this.fingers.clear()
        this.fingers.addAll(fingers)
        if (this.fingers.size > 0) {
            rl_finger_empty.visibility = View.GONE
            swipeRefresh_finger.visibility = View.VISIBLE
            if (rv_finger.adapter != null)
                rv_finger.adapter!!.notifyDataSetChanged()
        } else {
            rl_finger_empty.visibility = View.VISIBLE
            swipeRefresh_finger.visibility = View.INVISIBLE
        }
    }

    override fun onFailMsg(errorMsg: String) {
        swipeRefresh_finger.setRefreshing(false);
        dissMissLoadingDialog()
        Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show()
    }

    override fun phoneToBle() {

    }

    override fun bleToPhone() {
    }

    override fun bleSendDataFail() {

    }

    override fun bleWriteSuccess() {
    }

    override fun bleWriteFail() {

    }

    override fun tcpToPhone() {
    }

    override fun phoneToTcp() {
    }

    override fun getDeviceInfoByDevSuccess(deviceData: DeviceSnDataDto.DeviceData) {
    }

    override fun getDeviceListSuccess(deviceData: List<DeviceDataDto.DeviceData>) {
    }

    override fun getCardSuccess(cards: List<CardDto.Card>) {
    }

    /**
     * If a row is pending deletion, it is removed locally first. The visibility check afterwards
     * decides between the list and the empty view based on the shortened list.
     */
    override fun onSuccess(successMsg: String) {
        swipeRefresh_finger.setRefreshing(false);
        dissMissLoadingDialog()
        Toast.makeText(this, successMsg, Toast.LENGTH_SHORT).show()
        if (tempPosition != -1) {
            fingers.removeAt(tempPosition)
            rv_finger.adapter!!.notifyItemRemoved(tempPosition)
            rv_finger.adapter!!.notifyItemChanged(tempPosition, fingers.size - tempPosition)
        }
        if (fingers.size > 0) {
            rl_finger_empty.visibility = View.GONE
            swipeRefresh_finger.visibility = View.VISIBLE
            if (rv_finger.adapter != null)
                rv_finger.adapter!!.notifyDataSetChanged()
        } else {
            rl_finger_empty.visibility = View.VISIBLE
            swipeRefresh_finger.visibility = View.INVISIBLE
        }
    }

    override fun expiredToken(msg: String) {
        swipeRefresh_finger.setRefreshing(false);
        dissMissLoadingDialog()
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Example: LOCKER_INDEX 26 gives "1a", and a CONTENT of 8 hex characters gives length 4,
     * padded to "04". The data becomes "1a04" followed by the content, then the time sign in hex.
     * Indices below 16 and lengths below 16 gain a leading zero so that each field is two
     * characters.
     */
    override fun bleConnectedSuccess() {
        var index: String
        var contentLength: String
        // payload: two-digit index, content length in bytes (hex), content
        index = fingers[tempPosition].LOCKER_INDEX.toString(16)
        if (index.length == 1)
            index = "0" + index
        // CONTENT holds two hex characters per byte, so halving its length gives the byte count.
        contentLength = (fingers[tempPosition].CONTENT.length / 2).toString(16)
        if (contentLength.length == 1)
            contentLength = "0" + contentLength
        val contentData = index + contentLength + fingers[tempPosition].CONTENT
        Log.e("yyy", "data>>>>>>:" + index)
        Log.e("yyy", "data>>>>>>:" + contentLength)
        Log.e("yyy", "data>>>>>>:" + contentData)
        val bTcpEntity = BTcpEntity()
        bTcpEntity.cmd = "0043"
        bTcpEntity.mod = "0001"
        bTcpEntity.sn = devSn
        // The time sign is appended in hex with no padding, so its width depends on its value.
        bTcpEntity.data = contentData + TimeUtil.getTimeSign().toString(16)
        // The entity's string form is the text actually written to the lock.
        val message = bTcpEntity.toString()
        writeDataToBleDevice(message)
        Log.e("yyy", "蓝牙连接成功，开始删除指纹 : " + bTcpEntity)
    }

    override fun addRoomSuccess(room: RoomAddDto.Room) {
    }

    /**
     * The pending position is kept, so a later attempt from the dialog overwrites it anyway.
     */
    override fun bleConnectFail() {
        dissMissLoadingDialog()
        Log.e("yyy", "连接蓝牙失败，开始重新连接...")
        ToastUtils.show(this, "门锁连接失败,请稍后再试", Toast.LENGTH_LONG)
    }

    override fun bleStartConnect() {
    }

    override fun getHouseListSuccess(houses: List<HouseDto.House>) {
    }

    override fun getRoomListByHouseIdSuccess(rooms: List<RoomListDto.Room>) {
    }

    override fun findHouseByIdSuccess(room: List<RoomDto.Data.Room>) {
    }

    override fun delRoomSuccess() {
    }

    override fun getPasswordSuccess(passwords: List<PasswordDto.Password>) {
    }

    override fun bleDisConnected() {
        dissMissLoadingDialog()
    }

    /**
     * Receives frames from the lock. Frames shorter than 30 characters after trimming make the
     * substring call throw.
     */
    override fun bleSendData(sendData: String) {
        val frame = sendData.trim()
        // the command code sits at characters 26..30 of the received frame
        val cmd = frame.substring(26, 30)
        Log.e("yyy", "---收到数据cmd ： " + sendData)
        Log.e("yyy", "---收到数据cmd ： " + cmd)
        // Only the delete reply is acted on. Any other command code is logged and ignored.
        when (cmd) {
            "0043" -> {
                // The server delete uses the lock index of the same entry that was written to the
                // lock, so the list must not have been reloaded in between.
                lockerFingersDelete(fingers[tempPosition].LOCKER_INDEX)
            }
        }
    }


    /**
     * Posts LOCKER_INDEX, LOCKER_SN and TOKEN in the same "param" format as the list request.
     */
    private fun lockerFingersDelete(index: Int) {

        val finalHttp = FinalHttp()
        val params = AjaxParams()
        var jsonObject = JSONObject()
        jsonObject.put("LOCKER_INDEX", index)
        jsonObject.put("LOCKER_SN", devSn)
        jsonObject.put("TOKEN", SharedPreferencesUtils.getString(SharedPreferencesUtils.getString("USER_NAME")))
        params.put("param", jsonObject.toString())
        finalHttp.post("$SERVER/gYXSTON_SMART/blelocker/lockerFingersDelete.do?",
            params, object : AjaxCallBack<Any>() {
                override fun onSuccess(o: Any?) {
                    super.onSuccess(o)
                    Log.e("yyyy-s---", o.toString())
                    dissMissLoadingDialog()
                    val commonResultDo = Gson().fromJson(o.toString(), CommonResultDo::class.java)
                    // On success the whole list is fetched again from the server rather than the
                    // row being removed locally.
                    if (commonResultDo.code == 100) {
                        Toast.makeText(this@FingerManagerActivity, "删除成功", Toast.LENGTH_SHORT).show()
                        lockerFingersList()
                    } else {
                        Toast.makeText(this@FingerManagerActivity, commonResultDo.msg, Toast.LENGTH_SHORT).show()
                    }
                }

                // A failure here leaves the fingerprint deleted on the lock but still listed on
                // the server, and nothing is retried.
                override fun onFailure(t: Throwable, errorNo: Int, strMsg: String) {
                    super.onFailure(t, errorNo, strMsg)
                    Log.e("yyyy-f---", strMsg.toString())
                    dissMissLoadingDialog()
                }

            })


    }
}
