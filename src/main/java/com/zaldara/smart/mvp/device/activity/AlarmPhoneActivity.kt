/*
 * Edits a house's alarm numbers as a column of editable rows and saves them to the server. The
 * rows list mirrors the views in ll_alarm_phone_view, and its size drives the limits on adding and
 * removing. On save, the non-empty numbers are posted with the house's other fields. Only a reply
 * with code 100 closes the page, returning the updated house.
 */
package com.zaldara.smart.mvp.device.activity

import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.google.gson.Gson
import com.zaldara.smart.R
import com.zaldara.smart.constant.CommonResultDo
import com.zaldara.smart.constant.SERVER
import com.zaldara.smart.mvp.device.model.dto.HouseDto
import com.zaldara.smart.ui.BaseActivity
import com.zaldara.smart.utils.SharedPreferencesUtils

import net.tsz.afinal.FinalHttp
import net.tsz.afinal.http.AjaxCallBack
import net.tsz.afinal.http.AjaxParams

import org.json.JSONArray
import org.json.JSONObject

/**
 * The alarm phones of a house (at most 3), opened from EditHouseActivity with house_obj and the
 * name and address typed there (HOUSE_NAME, HOUSE_ADDR). One row per number: "+" adds a row,
 * "-" removes one (the last row is only emptied). Saving sends the house edit request with the
 * non-empty numbers as ALARM_TEL, and hands the house back with them as the result.
 */
class AlarmPhoneActivity : BaseActivity(), View.OnClickListener {

    private lateinit var house: HouseDto.House
    private var houseName = ""
    private var houseAddr = ""
    /**
     * Holds the rows in the order shown. Each add or delete changes both this list and the layout,
     * so their sizes stay equal.
     */
    private val rows = ArrayList<View>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_alarm_phone_layout)
        findViewById<ImageView>(R.id.iv_alarm_phone_back).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_alarm_phone_commit).setOnClickListener(this)

        // house_obj must be present. Its type, area and id are what the save request sends back
        // unchanged.
        house = intent.getSerializableExtra("house_obj") as HouseDto.House
        houseName = intent.getStringExtra("HOUSE_NAME") ?: house.HOUSE_NAME
        houseAddr = intent.getStringExtra("HOUSE_ADDR") ?: house.HOUSE_ADDR

        // At most MAX_PHONES saved numbers get rows, and a null ALARM_TEL gives none. With none,
        // one empty row is shown so there is always a field to type in.
        house.ALARM_TEL.orEmpty().take(MAX_PHONES).forEach { addRow(it.TEL) }
        if (rows.isEmpty()) {
            addRow("")
        }
    }

    private fun addRow(tel: String) {
        val row = layoutInflater.inflate(R.layout.add_door_no_view_layout, null)
        row.findViewById<TextView>(R.id.tv_house_no).text = "报警电话"
        val etPhone = row.findViewById<EditText>(R.id.et_house_no)
        etPhone.hint = "请输入报警电话"
        etPhone.inputType = InputType.TYPE_CLASS_PHONE
        // Typed numbers are capped at 11 characters.
        etPhone.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(11))
        etPhone.setText(tel)
        row.findViewById<ImageView>(R.id.iv_house_no_add).setOnClickListener {
            // Counts rows, not filled numbers: with 3 rows, even empty ones, + only shows the
            // toast.
            if (rows.size >= MAX_PHONES) {
                Toast.makeText(this, "最多只能添加3个报警电话", Toast.LENGTH_LONG).show()
            } else {
                addRow("")
            }
        }
        row.findViewById<ImageView>(R.id.iv_house_no_del).setOnClickListener {
            // Always keeps at least one row: with two rows the tapped one is removed, with one it
            // is only cleared.
            if (rows.size > 1) {
                findViewById<LinearLayout>(R.id.ll_alarm_phone_view).removeView(row)
                rows.remove(row)
            } else {
                etPhone.setText("")
            }
        }
        findViewById<LinearLayout>(R.id.ll_alarm_phone_view).addView(row)
        rows.add(row)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.iv_alarm_phone_back -> finish()
            R.id.tv_alarm_phone_commit -> {
                // Trims each field and drops blanks, so rows "123", " " and "456" save two
                // numbers.
                val phones = rows.map { it.findViewById<EditText>(R.id.et_house_no).text.toString().trim() }
                    .filter { it.isNotEmpty() }
                if (phones.isEmpty()) {
                    Toast.makeText(this, "请输入报警电话", Toast.LENGTH_SHORT).show()
                } else {
                    showLoadingDialog()
                    houseEdit(phones.map { HouseDto.Alarm(it) })
                }
            }
        }
    }

    /** The same request as EditHouseActivity's save, with the new ALARM_TEL. */
    private fun houseEdit(alarms: List<HouseDto.Alarm>) {
        val obj = JSONObject()
        obj.put("HOUSE_NAME", houseName)
        obj.put("HOUSE_ADDR", houseAddr)
        obj.put("USE_TYPE", house.USE_TYPE)
        obj.put("AREA_NAME", house.AREA_NAME)
        obj.put("HOUSE_ID", house.HOUSE_ID)
        obj.put("USER_ID", SharedPreferencesUtils.getString("USER_ID"))
        obj.put("ALARM_TEL", JSONArray(alarms.map { JSONObject().put("TEL", it.TEL) }))
        // 日志中不输出 TOKEN
        Log.e("yyyy-s---", obj.toString())
        // The token is the preference stored under the key equal to the saved USER_NAME value.
        obj.put("TOKEN", SharedPreferencesUtils.getString(SharedPreferencesUtils.getString("USER_NAME")))
        val param = AjaxParams()
        // The whole JSON object goes as one form field named param.
        param.put("param", obj.toString())
        FinalHttp().post("$SERVER/gYXSTON_SMART/house/houseEdit.do?", param, object : AjaxCallBack<Any>() {
            override fun onSuccess(t: Any?) {
                super.onSuccess(t)
                Log.e("yyyy-s---", t.toString())
                // The loading dialog closes before the reply is parsed, on this path and on
                // failure alike.
                dissMissLoadingDialog()
                val crd = Gson().fromJson(t.toString(), CommonResultDo::class.java)
                // Only code 100 counts as saved. Any other code shows the server's msg and keeps
                // the page open for another try.
                if (crd.code == 100) {
                    Toast.makeText(this@AlarmPhoneActivity, "保存成功", Toast.LENGTH_SHORT).show()
                    // The caller gets a copy of the incoming house in which only ALARM_TEL is
                    // replaced by the saved numbers.
                    setResult(RESULT_OK, Intent().putExtra("house_obj", house.copy(ALARM_TEL = alarms)))
                    finish()
                } else {
                    Toast.makeText(this@AlarmPhoneActivity, crd.msg, Toast.LENGTH_SHORT).show()
                }
            }

            override fun onFailure(t: Throwable, errorNo: Int, strMsg: String) {
                super.onFailure(t, errorNo, strMsg)
                Log.e("yyyy-f---", strMsg)
                dissMissLoadingDialog()
                // A transport failure leaves the rows as typed, so saving can be tried again.
                Toast.makeText(this@AlarmPhoneActivity, "保存失败,请稍候再试!", Toast.LENGTH_SHORT).show()
            }
        })
    }

    companion object {
        private const val MAX_PHONES = 3
    }
}
