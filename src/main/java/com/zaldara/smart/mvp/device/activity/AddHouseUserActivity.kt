/*
 * Adds a named user to a house. The screen gets the house from its launch Intent and checks that a
 * name was typed. It then posts HOUSE_ID, USER_NAME, OWN_ID and TOKEN as one JSON string in the
 * "param" form field. A loading dialog stays up for the whole request and is dismissed in both
 * callbacks. A result code of 100 closes the screen, and any other code shows the server's
 * message.
 */
package com.zaldara.smart.mvp.device.activity

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast

import com.google.gson.Gson
import com.zaldara.smart.R
import com.zaldara.smart.constant.CommonResultDo
import com.zaldara.smart.constant.SERVER
import com.zaldara.smart.mvp.device.contract.DeviceContract
import com.zaldara.smart.mvp.device.model.dto.HouseDto
import com.zaldara.smart.ui.BaseActivity
import com.zaldara.smart.utils.SharedPreferencesUtils

import kotlinx.android.synthetic.main.activity_add_house_user_layout.*

import net.tsz.afinal.FinalHttp
import net.tsz.afinal.http.AjaxCallBack
import net.tsz.afinal.http.AjaxParams

import org.json.JSONObject

class AddHouseUserActivity : BaseActivity(), View.OnClickListener, DeviceContract.IView {

    /**
     * Set in onCreate from the "house_obj" extra; only its HOUSE_ID is read when saving.
     */
    private lateinit var house : HouseDto.House
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_house_user_layout)
        this.iv_edit_house_back.setOnClickListener(this)
        this.save_house_user.setOnClickListener(this)
        // The launching Intent must carry this extra; the cast throws if it is missing or of
        // another type.
        house = intent.getSerializableExtra("house_obj") as HouseDto.House
    }

    override fun onClick(v: View) {
        if(v == iv_edit_house_back){
            finish()
        }else if(v == save_house_user){
            // The emptiness check runs on the raw text, while houseAddUser sends the name trimmed.
            if(et_edit_house_name.text.toString().isEmpty()){
                Toast.makeText(this,"请输入房屋用户名称",Toast.LENGTH_LONG).show()
                return
            }
            showLoadingDialog()
            houseAddUser()
        }
    }

    private fun houseAddUser(){
        var finalHttp = FinalHttp()
        var params = AjaxParams()
        var jsonStr = JSONObject()
        jsonStr.put("HOUSE_ID", house.HOUSE_ID)
        jsonStr.put("USER_NAME", et_edit_house_name.text.toString().trim())
        jsonStr.put("OWN_ID", SharedPreferencesUtils.getString("USER_ID"))
        jsonStr.put("TOKEN", SharedPreferencesUtils.getString(SharedPreferencesUtils.getString("USER_NAME")))
        params.put("param",jsonStr.toString())
        // Logs a copy of the request body with the TOKEN entry removed.
        Log.e("yyyy-houseAddUser---", JSONObject(jsonStr.toString()).apply { remove("TOKEN") }.toString())
        finalHttp.post("$SERVER/app/house/houseAddUser.do?", params, object : AjaxCallBack<Any>() {
            override fun onSuccess(s: Any?) {
                super.onSuccess(s)
                Log.e("yyyy-s---", s.toString())
                // Dismissed before parsing, so the dialog also closes when the body is empty,
                // which then returns without any message.
                dissMissLoadingDialog()
                if (s.toString().isEmpty()) {
                    return
                }
                var crd = Gson().fromJson(s.toString(), CommonResultDo::class.java)
                // Code 100 is the only value treated as success; any other code keeps the screen
                // open.
                if (crd.code == 100) {
                    Toast.makeText(this@AddHouseUserActivity, "添加成功", Toast.LENGTH_SHORT).show()
                    this@AddHouseUserActivity.finish()
                } else {
                    Toast.makeText(this@AddHouseUserActivity, crd.msg, Toast.LENGTH_SHORT).show()
                }
            }

            override fun onFailure(t: Throwable, errorNo: Int, strMsg: String) {
                super.onFailure(t, errorNo, strMsg)
                Log.e("yyyy-f---", strMsg.toString())
                // A failure only logs and closes the dialog; the screen stays open so the user can
                // try again.
                dissMissLoadingDialog()
            }

        })
    }
}
