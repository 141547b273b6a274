/*
 * Lets the user rename an electronic door-lock card and switch its status between the two labels
 * in cardStatus. On back, the current name and status are compared with the values the screen
 * opened with, and a confirm dialog appears if they differ. On submit with an unchanged status,
 * lockerCardsEdit posts the edit to the server at once. With a changed status, the activity first
 * connects to the lock over BLE, and bleConnectedSuccess writes a "0024" command holding the card
 * index, status and a hex time sign. Only when the lock's reply carries cmd "0024" does
 * bleSendData call lockerCardsEdit, so the server is updated after the lock.
 */
package com.zaldara.smart.mvp.device.activity

import android.annotation.SuppressLint
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import com.google.gson.Gson
import com.zaldara.smart.R
import com.zaldara.smart.adapter.CommonAdapter
import com.zaldara.smart.constant.CommonResultDo
import com.zaldara.smart.constant.SERVER
import com.zaldara.smart.hardware.BTcpEntity
import com.zaldara.smart.mvp.device.model.dto.CardDto
import com.zaldara.smart.ui.BaseActivity
import com.zaldara.smart.utils.ScreenUtils
import com.zaldara.smart.utils.SharedPreferencesUtils
import com.zaldara.smart.utils.TimeUtil
import com.zaldara.smart.utils.ToastUtils
import com.zaldara.smart.view.BottomDialog

import kotlinx.android.synthetic.main.activity_edit_card_layout.*

import net.tsz.afinal.FinalHttp
import net.tsz.afinal.http.AjaxCallBack
import net.tsz.afinal.http.AjaxParams

import org.json.JSONObject

/**
 * 电子门锁卡片编辑界面
 */
class EditCardActivity : BaseActivity(), View.OnClickListener, BaseActivity.BleBack {

    /**
     * Order matters: position 0 maps to state 0 and position 1 to state 1 in showSheetDialog, and
     * the first label is the one treated as enabled when building the BLE frame.
     */
    private val cardStatus = listOf("正常", "禁用")
    private lateinit var card: CardDto.Card
    private var cardState: Int = 1
    private var devSn: String = ""
    private var bleMac: String = ""
    /**
     * Status label as shown when the screen opened; comparing the current label with it is how
     * both back and submit detect a status change.
     */
    private var initStatus = ""
    /**
     * Once set it never resets, so merely opening the status sheet makes back ask for confirmation
     * even if the same status is picked again.
     */
    var isClick = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_card_layout)
        initView()
    }

    private fun initView() {
        iv_edit_card_back.setOnClickListener(this)
        rl_edit_card_status.setOnClickListener(this)
        tv_edit_card_status.setOnClickListener(this)
        iv_edit_card_status.setOnClickListener(this)
        subOk.setOnClickListener(this)

        // The non-null cast throws if the "card_obj" extra is absent or of another type, so
        // callers must always pass a CardDto.Card.
        card = intent.getSerializableExtra("card_obj") as CardDto.Card
        cardState = card.state
        devSn = intent.getStringExtra("devsn")
        bleMac = intent.getStringExtra("ble_mac")
        tv_edit_card.text = card.CONTENT
        et_edit_card_mc.setText(card.NAME)
        tv_edit_card_status.text = card.STATUS
        // Overrides the value just read from card.state, deriving it from the label instead: "正常"
        // gives 0, anything else 1.
        cardState=  if (card.STATUS == "正常") 0 else 1

        initStatus = card.STATUS
    }

    private fun showConfirmDialog(commonMsg: String) {
        val dialog = Dialog(this)

        @SuppressLint("InflateParams") val view = layoutInflater.inflate(R.layout.dialog_confim_layout, null)

        val tvCancel = view.findViewById<TextView>(R.id.tv_cancel)
        val tvOk = view.findViewById<TextView>(R.id.tv_ok)
        val tvDesc = view.findViewById<TextView>(R.id.tv_desc)
        tvDesc.text = commonMsg

        tvCancel.setOnClickListener { dialog.dismiss() }

        tvOk.setOnClickListener {
            // Confirming discards the edits by closing the activity; cancel only closes the dialog
            // and keeps the form.
            dialog.dismiss()
            finish()
        }

        dialog.setContentView(view)
        val window = dialog.window
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val attributes = window.attributes

        attributes.width = ScreenUtils.dp2px(this, ScreenUtils.px2dp(this, 690f).toFloat())


        window.attributes = attributes
        dialog.show()

    }

    override fun onClick(v: View) {
        //返回
        if (v == iv_edit_card_back) {
            if (initStatus != tv_edit_card_status.getText().toString()) {//状态不同  表示点击了状态
                isClick = true
            }
            if (et_edit_card_mc.text.toString() != card.NAME) { //说明名字不同
                isClick = true
            }
            if (isClick) {
                showConfirmDialog("是否放弃修改?")
            } else {
                finish()
            }


            //提交修改
        } else if (v == subOk) {

            // An empty name is rejected before the loading dialog appears, so nothing has to be
            // dismissed on this path.
            if (et_edit_card_mc.text.length == 0) {
                Toast.makeText(this, "请输入卡片名称", Toast.LENGTH_SHORT).show()
                return
            }
            showLoadingDialog()
            if (tv_edit_card_status.getText().toString() != initStatus) {  //表示 改变了状态，改变权限
                // The activity is handed to BaseActivity before connecting, and the BLE branch
                // continues in bleConnectedSuccess and bleSendData.
                setEditCardBack(this)
                if (bleMac.isNotEmpty()) {
                    this@EditCardActivity.startConnectBle(bleMac)
                } else {
                    // Without a BLE address the lock cannot be reached, so the loading dialog is
                    // closed here and no server request is made.
                    dissMissLoadingDialog()
                    Toast.makeText(this, "设备信息有误", Toast.LENGTH_SHORT).show()
                }
            } else {
                lockerCardsEdit()
            }
        } else if (v == rl_edit_card_status || v == tv_edit_card_status || v == iv_edit_card_status) {
            isClick = true
            showSheetDialog(cardStatus, tv_edit_card_status)
        }
    }

    /**
     * 修改卡片
     */
    private fun lockerCardsEdit() {
        // The server receives the displayed label text as STATUS, not the numeric cardState.
        val cardState1 = tv_edit_card_status.getText().toString()
        val cardFH = FinalHttp()
        // jsontoken作为参数添加
        val ajaxParams = AjaxParams()
        val cardJB = JSONObject();
        cardJB.put("LOCKER_INDEX", this.card.LOCKER_INDEX)
        cardJB.put("LOCKER_SN", this.devSn)
        cardJB.put("NAME", et_edit_card_mc.text.toString())
        cardJB.put("STATUS", cardState1)
        cardJB.put("STA_TIME", 0)
        cardJB.put("END_TIME", 0)
        // The stored USER_NAME value is itself used as the key for reading the token.
        cardJB.put("TOKEN", SharedPreferencesUtils.getString(SharedPreferencesUtils.getString("USER_NAME")))
        ajaxParams.put("param", cardJB.toString())
        cardFH.post("$SERVER/api/blelocker/lockerCardsEdit.do?", ajaxParams, object : AjaxCallBack<Any>() {
            override fun onSuccess(o: Any?) {
                super.onSuccess(o)
                Log.e("yyyy-s---", o.toString())
                dissMissLoadingDialog()
                val crd = Gson().fromJson(o.toString(), CommonResultDo::class.java)
                // Only code 100 counts as success and closes the screen; any other code shows the
                // server's msg and keeps the form open.
                if (crd.code == 100) {
                    Toast.makeText(this@EditCardActivity, "保存成功", Toast.LENGTH_SHORT).show()
                    finish()
                } else {
                    Toast.makeText(this@EditCardActivity, crd.msg, Toast.LENGTH_SHORT).show()
                }
            }

            override fun onFailure(t: Throwable, errorNo: Int, strMsg: String) {
                super.onFailure(t, errorNo, strMsg)
                Log.e("yyyy-f---", strMsg.toString())
                // A network failure only closes the loading dialog, leaving the form unchanged for
                // a retry.
                dissMissLoadingDialog()
            }
        })
    }

    /**
     *  显示底部dialog
     */
    private fun showSheetDialog(list: List<String>, tv_content: TextView) {
        val mBottomDialog = BottomDialog(this@EditCardActivity, 0, true)
        val view1 = LayoutInflater.from(this@EditCardActivity).inflate(R.layout.bottom_layout, null, false)
        mBottomDialog.setContentView(view1)
        view1.findViewById<TextView>(R.id.tv_cancel).setOnClickListener { mBottomDialog.cancel() }
        val lvContent = view1.findViewById<ListView>(R.id.lv_bottom)
        lvContent.adapter = CommonAdapter(this@EditCardActivity, list)
        lvContent.setOnItemClickListener { parent, view, position, id ->
            mBottomDialog.cancel()
            tv_content.text = list.get(position)
            when (position) {
                0 -> cardState = 0
                1 -> cardState = 1
                else -> {
                }
            }
        }

        mBottomDialog.show()
    }


    override fun bleConnectedSuccess() {

        // Two hex digits for the lock: "00" when the label is "正常", otherwise "01".
        val cardStatus =  if (tv_edit_card_status.text.toString() ==  "正常" ) "00" else  "01"

        // Hex index padded to two digits, e.g. 10 gives "a" then "0a"; indexes above 255 produce
        // three or more digits and are not trimmed.
        val cardIndex = card.LOCKER_INDEX.toString(16)
        var card_index_str = cardIndex;
        if (cardIndex.length == 1) {
            card_index_str = "0$cardIndex"
        }
        var dataStr: String = card_index_str + cardStatus // 卡片索引 + 卡片状态
        // Sixteen zero characters follow, e.g. index 3 disabled gives "0301" plus
        // "0000000000000000".
        dataStr += "0000000000000000"
        val entity = BTcpEntity()
        entity.cmd = "0024"
        entity.mod = "0001"
        entity.sn = devSn

        // 时间戳转为十六进制
        val timeSign = TimeUtil.getTimeSign();
        // Not padded, so its length depends on the value, e.g. 1000000 becomes "f4240".
        var timeSignStr = timeSign.toString(16)
        entity.data = dataStr + timeSignStr

        // The string form of the entity is what gets written to the lock.
        val subStr: String = entity.toString()
        writeDataToBleDevice(subStr)
        Log.e("yyy", "蓝牙连接成功，开始删除卡片 : " + entity)

    }

    override fun bleStartConnect() {
    }

    override fun bleConnectFail() {
        dissMissLoadingDialog()
        Log.e("yyy", "连接蓝牙失败，开始重新连接...")
        ToastUtils.show(this  , "门锁连接失败,请稍后再试", Toast.LENGTH_LONG )
    }

    override fun bleWriteSuccess() {
    }

    override fun bleWriteFail() {
    }

    override fun bleSendData(sendData: String) {
        // The reply's command sits at characters 26 to 29 of the trimmed string; a reply shorter
        // than 30 characters makes substring throw.
        val cmd = sendData.trim().substring(26, 30)
        Log.e("yyy", "---收到数据cmd ： $sendData")
        Log.e("yyy", "---收到数据cmd ： $cmd")
        when (cmd) {
            "0024" -> lockerCardsEdit()  //修改卡片
            else -> {
            }
        }
    }

    override fun phoneToBle() {
    }

    override fun bleToPhone() {
    }

    override fun bleDisConnected() {
    }

    override fun bleSendDataFail() {
    }

    override fun phoneToTcp() {
    }

    override fun tcpToPhone() {
    }

}
