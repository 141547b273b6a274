/*
 * Lets the user edit a house's name and address, starting from the HouseDto.House passed in the
 * "house_obj" extra, and saves the changes to the server. Alarm phones are edited in
 * AlarmPhoneActivity: its RESULT_OK reply replaces `house`, and the commit button sends
 * `house.ALARM_TEL` as it stands at that moment. The commit posts one JSON "param" field through
 * FinalHttp, parses the reply as CommonResultDo, and closes the screen when the code is 100. The
 * two addView overloads build a stack of alarm-phone input rows, capped through mStack. Most
 * DeviceContract.IView callbacks are empty here.
 */
package com.zaldara.smart.mvp.device.activity

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.google.gson.Gson
import com.zaldara.smart.R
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
import com.zaldara.smart.ui.BaseActivity
import com.zaldara.smart.utils.ScreenUtils
import com.zaldara.smart.utils.SharedPreferencesUtils

import net.tsz.afinal.FinalHttp
import net.tsz.afinal.http.AjaxCallBack
import net.tsz.afinal.http.AjaxParams

import org.json.JSONArray
import org.json.JSONObject

class EditHouseActivity : BaseActivity(), View.OnClickListener, DeviceContract.IView {

    /**
     * Set in onCreate and replaced in onActivityResult; commit and houseEdit read the phones, use
     * type, area and id from whichever instance is current.
     */
    private lateinit var house: HouseDto.House

    /**
     * Counts rows inflated by either addView overload; it is incremented before each row is built,
     * so it doubles as the 1-based number of that row.
     */
    private var index = 0

    /**
     * Set, together with tempPosition, only when the user presses OK in showConfirmDialog.
     */
    private var tempView: View? = null

    /**
     * Rows added by the addView overloads and not yet removed; its size is what the three-row
     * limit checks.
     */
    private var mStack = ArrayList<View>()

    private val rentalTypes = listOf<String>("整租", "合租", "民宿/网约", "自住")

    private var tempPosition = -1

    private val rooms = ArrayList<RoomDto.Data.Room>()

    private var houseNo: StringBuilder = StringBuilder()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_house_layout)
        this.findViewById<ImageView>(R.id.iv_edit_house_back).setOnClickListener(this)
        this.findViewById<TextView>(R.id.tv_edit_house_commit).setOnClickListener(this)
        this.findViewById<RelativeLayout>(R.id.rl_house_manage).setOnClickListener(this)
        this.findViewById<RelativeLayout>(R.id.rl_alarm_manage).setOnClickListener(this)

        // The cast throws if the extra is missing or holds another type, so this screen must be
        // started with a house.
        house = intent.getSerializableExtra("house_obj") as HouseDto.House

        // `house` has a non-null type, so this block always runs once the cast above succeeds.
        house?.let {
            val houseName = this.findViewById<EditText>(R.id.et_edit_house_name)
            houseName.setText(it.HOUSE_NAME)
            val houseAddress = this.findViewById<EditText>(R.id.et_edit_house_address)
            houseAddress.setText(it.HOUSE_ADDR)
        }

    }

    /**
     * 动态增加布局
     * @param view：前面的view布局
     */
    private fun addView(view: View) {
        // Incremented before prefilling, so the second row sees index 2 and the third sees index
        // 3.
        index++
        @SuppressLint("InflateParams") val row = this.layoutInflater.inflate(R.layout.add_door_no_view_layout, null)
        val tvHouseNo = row.findViewById<TextView>(R.id.tv_house_no)
        val ivAddHouseNo: ImageView = row.findViewById(R.id.iv_house_no_add)
        val ivDelHouseNo = row.findViewById<ImageView>(R.id.iv_house_no_del)
        val etHouseNo = row.findViewById<EditText>(R.id.et_house_no)
        tvHouseNo.text = "报警电话"
        etHouseNo.hint = "请输入报警电话"

        // Caps each phone field at 11 characters.
        etHouseNo.filters = arrayOf<InputFilter>(object : InputFilter.LengthFilter(11) {})
        ivAddHouseNo.setOnClickListener {
            Log.e("yyy", ">>>>" + mStack.size)
            // The add icon on any row checks the shared stack, so with three rows present it only
            // shows the toast.
            if (mStack.size >= 3) {
                Toast.makeText(this, "最多只能添加3个报警电话",
                        Toast.LENGTH_LONG).show()
            } else {
                addView(row)
            }
        }
        // 默认显示已有的报警电话
        house?.let {
            it.ALARM_TEL?.let {t->
                if (t.size > 1 && index == 2) {
                    etHouseNo.setText(t[1].TEL)
                }
                if (t.size > 2 && index == 3) {
                    etHouseNo.setText(t[2].TEL)

                }
            }
        }
        ivDelHouseNo.setOnClickListener {
            removeView(row)
        }
        this.findViewById<LinearLayout>(R.id.ll_add_house_view).addView(row)
        mStack.add(row)
        // Recurses while more stored phones than rows exist. With 3 phones and index 1, rows 2 and
        // 3 are added and recursion stops at index 3. The `!!` throws if ALARM_TEL is null.
        house?.let {
            if (it.ALARM_TEL!!.size > index) {
                addView(row)
            }
        }
    }

    /**
     * 最前面的布局，
     * @param position:下标
     */
    private fun addView(position: Int) {
        // Builds the first phone row in ll_edit_house_view. Any further rows for stored phones go
        // through the View overload, into ll_add_house_view.
        index++
        @SuppressLint("InflateParams") val row = this.layoutInflater.inflate(R.layout.add_door_no_view_layout, null)
        val ivAddHouseNo = row.findViewById<ImageView>(R.id.iv_house_no_add)
        val ivDelHouseNo = row.findViewById<ImageView>(R.id.iv_house_no_del)
        val tvHouseNo = row.findViewById<TextView>(R.id.tv_house_no)
        val etHouseNo = row.findViewById<EditText>(R.id.et_house_no)
        tvHouseNo.text = "报警电话"
        etHouseNo.hint = "请输入报警电话"
        etHouseNo.filters = arrayOf<InputFilter>(object : InputFilter.LengthFilter(11) {})
        // INVISIBLE keeps the icon's space in the layout, so the first row lines up with later
        // rows but cannot be deleted.
        if (position == 0) {
            ivDelHouseNo.visibility = View.INVISIBLE
        }
        // 如果携带了房屋数据，需要对部分控件默认显示
        house?.let {
            // Every row built by this overload is prefilled from the first stored phone when one
            // exists.
            val t = it.ALARM_TEL!!
            if (t.size > 0) {
                etHouseNo.setText(t[0].TEL)
            }
        }
        ivAddHouseNo.setOnClickListener {
            if (mStack.size >= 3) {
                Toast.makeText(this, "最多只能添加3个报警电话",
                        Toast.LENGTH_LONG).show()
            } else {
                addView(row)
            }
        }
        ivDelHouseNo.setOnClickListener {
            removeView(row)
        }
        // This listener replaces the one set just above, so tapping delete opens the confirmation
        // dialog instead of removing the row.
        ivDelHouseNo.setOnClickListener {
            showConfirmDialog("确认删除当前门牌号吗?", position, row)
        }
        etHouseNo.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {}
        })
        // The row goes into a different container from the rows added by the View overload.
        this.findViewById<LinearLayout>(R.id.ll_edit_house_view).addView(row)
        mStack.add(row)
        house?.let {
            // Same recursion rule as in the View overload. Passing `row` selects that overload for
            // the follow-up rows.
            if (it.ALARM_TEL!!.size > index) {
                addView(row)
            }
        }
    }

    /**
     * 移除控件方法
     * @param view
     */
    private fun removeView(view: View) {
        // The guard makes removal a no-op when no rows are tracked. Only ll_add_house_view is
        // searched for the row.
        if (mStack.size > 0) {
            this.findViewById<LinearLayout>(R.id.ll_add_house_view).removeView(view)
            mStack.remove(view)
        }
    }

    /**
     * Each branch matches the clicked view by re-finding its id, so one listener serves all four
     * controls.
     */
    override fun onClick(v: View) {
        if (v == this.findViewById<RelativeLayout>(R.id.rl_house_manage)) {
            val intent =  Intent(this, HouseUserListActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.putExtra("house_obj", house)
            startActivity(intent)
        } else if (v == this.findViewById<RelativeLayout>(R.id.rl_alarm_manage)) {
            val houseName = this.findViewById<EditText>(R.id.et_edit_house_name)
            if (houseName.text.toString().isEmpty()) {
                Toast.makeText(this, "请输入房屋名称", Toast.LENGTH_SHORT).show()
            } else {
                val houseAddress = this.findViewById<EditText>(R.id.et_edit_house_address)
                if (houseAddress.text.toString().isEmpty()) {
                    Toast.makeText(this, "请输入房屋地址", Toast.LENGTH_SHORT).show()
                } else {
                    val intent =  Intent(this, AlarmPhoneActivity::class.java)
                    intent.putExtra("house_obj", house)
                    intent.putExtra("HOUSE_NAME", houseName.text.toString())
                    intent.putExtra("HOUSE_ADDR", houseAddress.text.toString())
                    // Request code 1. onActivityResult does not check it, so any RESULT_OK reply
                    // that carries data replaces `house`.
                    startActivityForResult(intent, 1)
                }
            }

        } else if (v == this.findViewById<ImageView>(R.id.iv_edit_house_back)) {
            finish()

        } else if (v == this.findViewById<TextView>(R.id.tv_edit_house_commit)) {
            val houseName = this.findViewById<EditText>(R.id.et_edit_house_name)
            if (houseName.text.toString().isEmpty()) {
                Toast.makeText(this, "请输入房屋名称", Toast.LENGTH_SHORT).show()
            } else {
                val houseAddress = this.findViewById<EditText>(R.id.et_edit_house_address)
                if (houseAddress.text.toString().isEmpty()) {
                    Toast.makeText(this, "请输入房屋地址", Toast.LENGTH_SHORT).show()
                } else {
                    // The payload uses the phones stored in `house`, not text typed into the
                    // dynamic rows. Each entry becomes an object with a single "TEL" key.
                    val alarmNos = JSONArray()
                    for (item in house.ALARM_TEL!!) {
                        val obj = JSONObject()
                        obj.put("TEL", item.TEL)
                        alarmNos.put(obj)
                    }
                    // Both houseEdit callbacks dismiss this dialog.
                    showLoadingDialog()
                    houseEdit(houseName.text.toString(), houseAddress.text.toString(), alarmNos)
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK && data != null) {
            // The cast throws if a RESULT_OK reply lacks a "house_obj" extra.
            house = data.getSerializableExtra("house_obj") as HouseDto.House
        }
    }

    /**
     * Sends the edited fields together with the house's unchanged USE_TYPE, AREA_NAME and
     * HOUSE_ID, so the server can identify the house being edited.
     */
    private fun houseEdit(houseName: String, houseAddr: String, alarmNos: JSONArray) {
        val finalHttp = FinalHttp()
        val param = AjaxParams()
        val obj = JSONObject()
        obj.put("HOUSE_NAME", houseName)
        obj.put("HOUSE_ADDR", houseAddr)
        obj.put("USE_TYPE", house.USE_TYPE)
        obj.put("AREA_NAME", house.AREA_NAME)
        obj.put("HOUSE_ID", house.HOUSE_ID)
        obj.put("USER_ID", SharedPreferencesUtils.getString("USER_ID"))
        obj.put("ALARM_TEL", alarmNos)
        // 日志中不输出 TOKEN
        Log.e("yyyy-s---", obj.toString())

        // The token is stored under a key equal to the saved USER_NAME value, so it takes two
        // lookups.
        obj.put("TOKEN", SharedPreferencesUtils.getString(SharedPreferencesUtils.getString("USER_NAME")))
        // The server receives the whole JSON object as the string value of one form field named
        // "param".
        param.put("param", obj.toString())
        finalHttp?.post("$SERVER/gYXSTON_SMART/house/houseEdit.do?", param, object : AjaxCallBack<Any>() {
            override fun onSuccess(t: Any?) {
                super.onSuccess(t)
                Log.e("yyyy-s---", t.toString())
                dissMissLoadingDialog()
                val crd = Gson().fromJson<CommonResultDo>(t.toString(),
                        CommonResultDo::class.java)
                // Code 100 means the save succeeded and closes the screen. Any other code leaves
                // the form open and shows the server's msg.
                if (crd.code == 100) {
                    Toast.makeText(this@EditHouseActivity, "保存成功", Toast.LENGTH_SHORT).show()
                    finish()
                } else {
                    Toast.makeText(this@EditHouseActivity, crd.msg, Toast.LENGTH_SHORT).show()
                }
            }

            // Network or HTTP failures keep the form open with a generic retry message.
            override fun onFailure(t: Throwable, errorNo: Int, strMsg: String) {
                super.onFailure(t, errorNo, strMsg)
                Log.e("yyyy-f---", strMsg.toString())
                dissMissLoadingDialog()
                Toast.makeText(this@EditHouseActivity, "保存失败,请稍候再试!", Toast.LENGTH_SHORT).show()
            }
        })
    }

    override fun getHouseListSuccess(houses: List<HouseDto.House>) {}

    override fun findHouseByIdSuccess(rooms: List<RoomDto.Data.Room>) {}

    override fun getRoomListByHouseIdSuccess(rooms: List<RoomListDto.Room>) {}

    override fun getPasswordSuccess(passwords: List<PasswordDto.Password>) {
        TODO("Not yet implemented")
    }

    override fun getCardSuccess(cards: List<CardDto.Card>) {
        TODO("Not yet implemented")
    }

    override fun getFingerSuccess(fingers: List<FingerDto.Finger>) {
        TODO("Not yet implemented")
    }

    override fun getDeviceListSuccess(deviceData: List<DeviceDataDto.DeviceData>) {}

    override fun getDeviceInfoByDevSuccess(deviceData: DeviceSnDataDto.DeviceData) {}

    override fun addRoomSuccess(room: RoomAddDto.Room) {}

    override fun delRoomSuccess() {}

    /**
     * An empty message only dismisses the loading dialog. A non-empty one is shown and also
     * finishes the activity.
     */
    override fun onSuccess(successMsg: String) {
        Log.e("KKK", "onSuccess $successMsg")
        dissMissLoadingDialog()
        if (successMsg.isNotEmpty()) {
            Toast.makeText(this, successMsg, Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    override fun onFailMsg(errorMsg: String) {
    }

    /**
     * Only informs the user; the screen stays open.
     */
    override fun expiredToken(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * OK dismisses the dialog and records the position and row in tempPosition and tempView.
     * Cancel only dismisses it.
     */
    private fun showConfirmDialog(commonMsg: String, position: Int, view: View) {
        val deleteDialog = Dialog(this)
        val dialogView = this.layoutInflater.inflate(R.layout.dialog_confim_layout, null)
        val tv_cancel = dialogView.findViewById<TextView>(R.id.tv_cancel)
        val tv_ok = dialogView.findViewById<TextView>(R.id.tv_ok)
        // 提示文字
        val tv_desc = dialogView.findViewById<TextView>(R.id.tv_desc)
        tv_desc.text = commonMsg
        tv_cancel.setOnClickListener { deleteDialog.dismiss() }
        tv_ok.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                deleteDialog.dismiss()
                tempPosition = position
                tempView = view
            }

        })
        deleteDialog.setContentView(dialogView)
        // The dialog's window exists once it is constructed with an activity context, which makes
        // the `!!` hold here.
        val window = deleteDialog.window!!
            // A transparent background lets the inflated layout draw its own shape without the
            // default dialog frame.
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            val lp = window.attributes
            // The width is derived from 690 by going through ScreenUtils.px2dp and then dp2px, and
            // it is written back through window.attributes before show().
            lp.width = ScreenUtils.dp2px(this, ScreenUtils.px2dp(this,
                    (690).toFloat()).toFloat())

            window.attributes = lp

        deleteDialog.show()
    }

}
