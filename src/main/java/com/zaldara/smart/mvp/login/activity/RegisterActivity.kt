/*
 * Collects a phone number, verification code, password and password confirmation for registration.
 * It checks these values on the device, then posts them to the server under SERVER as a JSON
 * string in one form field named param. Every click goes through onClick, which finds the clicked
 * control by comparing it with views looked up by id. A 60-second CountDownTimer built in initView
 * relabels the code button every second and enables it again at the end. A loading dialog is shown
 * before each request and dismissed in every callback; a successful registration saves the phone
 * under USER_NAME and closes the screen.
 */
package com.zaldara.smart.mvp.login.activity

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.InputType
import android.text.Selection
import android.text.Spannable
import android.util.Log
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.google.gson.Gson
import com.zaldara.smart.R
import com.zaldara.smart.constant.CommonResultDo
import com.zaldara.smart.constant.SERVER
import com.zaldara.smart.mvp.device.activity.FuwuActivity
import com.zaldara.smart.mvp.device.activity.WebActivity
import com.zaldara.smart.mvp.login.contract.LoginContract
import com.zaldara.smart.mvp.login.model.dto.LoginDto
import com.zaldara.smart.mvp.login.presenter.LoginPresenter
import com.zaldara.smart.ui.BaseActivity2
import com.zaldara.smart.utils.SharedPreferencesUtils

import net.tsz.afinal.FinalHttp
import net.tsz.afinal.http.AjaxCallBack
import net.tsz.afinal.http.AjaxParams

import org.json.JSONObject

class RegisterActivity : BaseActivity2(), View.OnClickListener, LoginContract.IView {

    /**
     * These flags are true while the matching password field shows plain text, and each press of
     * its eye icon flips them.
     */
    private var isEye1 = false
    private var isEye2 = false
    private val presenter = LoginPresenter(this)

    /**
     * Assigned in initView during onCreate, so onClick and onDestroy depend on onCreate having run
     * first.
     */
    private lateinit var countDownTimer: CountDownTimer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register_layout)
        // Must follow setContentView, because initView finds every control by id in that layout.
        initView()
    }

    private fun initView() {
        findViewById<TextView>(R.id.tv_register_next).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_get_yzm).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener(this)
        findViewById<ImageView>(R.id.eye1).setOnClickListener(this)
        findViewById<ImageView>(R.id.eye2).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_xy).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_ys).setOnClickListener(this)
        // Runs 60000 ms with a 1000 ms interval. For example, with 59400 ms left, 59400 / 1000
        // gives 59, which becomes the label with the suffix appended.
        countDownTimer = object : CountDownTimer(60000, 1000) {

            override fun onTick(millisUntilFinished: Long) {
                run {
                    findViewById<TextView>(R.id.tv_get_yzm).setText(
                        (millisUntilFinished / 1000).toInt().toString() + "秒"
                    )
                }
            }

            // Gives the code button back its enabled state and original label once the countdown
            // has run out.
            override fun onFinish() {
                findViewById<TextView>(R.id.tv_get_yzm).setEnabled(true)
                findViewById<TextView>(R.id.tv_get_yzm).setText("获取验证码")
            }
        }
    }

    /**
     * A null v, or a view that matches none of the ids, falls through every branch and does
     * nothing.
     */
    override fun onClick(v: View?) {
        if (v == findViewById<ImageView>(R.id.eye1)) {
            // While plain text is showing, switches back to a masked text password and the display
            // icon. Otherwise switches to the visible-password variation and the show icon.
            if (isEye1) {
                findViewById<EditText>(R.id.et_register_mm)
                    .setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
                findViewById<ImageView>(R.id.eye1).setBackgroundResource(R.mipmap.passw_display)
                isEye1 = false
            } else {
                findViewById<EditText>(R.id.et_register_mm)
                    .setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
                findViewById<ImageView>(R.id.eye1).setBackgroundResource(R.mipmap.passw_show)
                isEye1 = true
            }
            // Moves the caret after the last character, so typing continues at the end after the
            // input type changes.
            val charSequence = findViewById<EditText>(R.id.et_register_mm).getText()
            if (charSequence is Spannable) {
                Selection.setSelection(charSequence, charSequence.length)
            }
        } else if (v == findViewById<ImageView>(R.id.eye2)) {
            if (isEye2) {
                findViewById<EditText>(R.id.et_register_confirm_mm)
                    .setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
                findViewById<ImageView>(R.id.eye2).setBackgroundResource(R.mipmap.passw_display)
                isEye2 = false
            } else {
                findViewById<EditText>(R.id.et_register_confirm_mm)
                    .setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
                findViewById<ImageView>(R.id.eye2).setBackgroundResource(R.mipmap.passw_show)
                isEye2 = true
            }
            val charSequence = findViewById<EditText>(R.id.et_register_confirm_mm).getText()
            if (charSequence is Spannable) {
                Selection.setSelection(charSequence, charSequence.length)
            }
        } else if (v == findViewById<ImageView>(R.id.iv_back)) {
            finish()
        } else if (v == findViewById<TextView>(R.id.tv_get_yzm)) {
            // Checks only the length, so any 11 characters pass once surrounding spaces are
            // trimmed. The empty test is covered by the length test as well.
            if (findViewById<EditText>(R.id.et_register_phone).getText().toString().length == 0
                || findViewById<EditText>(R.id.et_register_phone).getText().toString().trim().length != 11
            ) {
                Toast.makeText(this, "请输入正确手机号", Toast.LENGTH_SHORT).show()
                return
            }
            // The button is disabled and the timer starts without waiting for the reply. Even a
            // failed request therefore keeps the button locked for the full 60 seconds.
            showLoadingDialog()
            getCode(findViewById<EditText>(R.id.et_register_phone).getText().toString().trim(), "1")
            findViewById<TextView>(R.id.tv_get_yzm).setEnabled(false)
            countDownTimer.start()
        } else if (v == findViewById<TextView>(R.id.tv_register_next)) {
            // The checks run in a fixed order: agreement, password present, phone, code, passwords
            // match, password length. The first failure shows its toast and returns, so only one
            // message appears per press.
            if (!findViewById<CheckBox>(R.id.argeexy).isChecked()) {
                Toast.makeText(this, "未同意服务协议和隐私政策", Toast.LENGTH_SHORT).show()
                return
            }
            if (findViewById<EditText>(R.id.et_register_mm).getText().toString().length == 0) {
                Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show()
                return
            }
            if (findViewById<EditText>(R.id.et_register_phone).getText().toString().length == 0
                || findViewById<EditText>(R.id.et_register_phone).getText().toString().trim().length != 11
            ) {
                Toast.makeText(this, "请输入正确手机号", Toast.LENGTH_SHORT).show()
                return
            }


            if (findViewById<EditText>(R.id.et_register_yzm).getText().toString().length == 0
            ) {
                Toast.makeText(this, "验证码必填", Toast.LENGTH_SHORT).show()
                return
            }

            // Comparison and the later length check use trimmed text, but register is given the
            // raw field text.
            if (findViewById<EditText>(R.id.et_register_mm).getText().toString().trim() != findViewById<EditText>(
                    R.id.et_register_confirm_mm
                ).getText().toString().trim()) {
                Toast.makeText(this, "两次密码输入不一致", Toast.LENGTH_SHORT).show()
                return
            }

            // The trimmed length must be between 6 and 10. For example, 5 characters fail, 10 pass
            // and 11 fail.
            if (findViewById<EditText>(R.id.et_register_mm).getText().toString().trim().length < 6
                || findViewById<EditText>(R.id.et_register_mm).getText().toString().trim().length > 10
            ) {
                Toast.makeText(this, "密码长度为6-10位", Toast.LENGTH_SHORT).show()
                return
            }

            if (findViewById<EditText>(R.id.et_register_mm).getText().toString().trim().length == 0
                || findViewById<EditText>(R.id.et_register_confirm_mm).getText().toString().trim().length == 0
            ) {
                Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show()
                return
            }

            // Both register callbacks dismiss this dialog.
            showLoadingDialog()
            register(
                findViewById<EditText>(R.id.et_register_phone).getText().toString(),findViewById<EditText>(R.id.et_register_mm).getText().toString(),findViewById<EditText>(R.id.et_register_yzm).getText().toString()
            )
        }else if(v == findViewById<TextView>(R.id.tv_xy)){
            // Both agreement links start their screen with FLAG_ACTIVITY_NEW_TASK and leave this
            // form open behind it.
            val i = Intent(this, FuwuActivity::class.java)
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(i)
        }else if(v == findViewById<TextView>(R.id.tv_ys)){
            val i = Intent(this, WebActivity::class.java)
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(i)
        }
    }

    /**
     * Sends only the phone as USER_NAME inside the JSON, wrapped in the param form field and
     * posted to GetVeriCode.do.
     */
    private fun getCode(phone: String, type: String) {
        val finalHttp = FinalHttp()
        val params: AjaxParams = AjaxParams()

        val json = JSONObject()
        json.put("USER_NAME", phone)

        params.put("param", json.toString())

        finalHttp.post(
            "$SERVER/gYXSTON_SMART/appuser/GetVeriCode.do?",
            params,
            object : AjaxCallBack<Any>() {
                // Gson parses the response text into CommonResultDo. Code 100 shows the sent
                // toast, and any other code shows the server's msg.
                override fun onSuccess(t: Any?) {
                    super.onSuccess(t)
                    Log.e(
                        "yyyy-s---"
                        ,  t.toString())
                    dissMissLoadingDialog()
                    var common = Gson().fromJson<CommonResultDo>(t.toString(), CommonResultDo::class.java)
                    if (common.code == 100) {
                        Toast.makeText(this@RegisterActivity, "验证码发送成功", Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(this@RegisterActivity, common.msg, Toast.LENGTH_SHORT).show()
                    }
                }

                // A transport failure dismisses the dialog and shows a fixed retry toast; the
                // timer keeps running.
                override fun onFailure(t: Throwable, errorNo: Int, strMsg: String) {
                    super.onFailure(t, errorNo, strMsg)
                    Log.e(
                        "yyyy-f---"
                        ,  strMsg.toString())
                    dissMissLoadingDialog()
                    Toast.makeText(this@RegisterActivity, "验证码发送失败,请稍候再试!", Toast.LENGTH_SHORT).show()
                }
            })
    }
    /**
     * Builds the same param wrapper as getCode, carrying USER_NAME, USER_PWD and VERI_CODE.
     */
    private fun register(phone: String, password: String,code:String) {
        val finalHttp = FinalHttp()
        val params: AjaxParams = AjaxParams()

        val json = JSONObject()
        json.put("USER_NAME", phone)
        json.put("USER_PWD", password)
        json.put("VERI_CODE", code)

        params.put("param", json.toString())

        finalHttp.post(
            "$SERVER/gYXSTON_SMART/appuser/Register.do?",
            params,
            object : AjaxCallBack<Any>() {
                override fun onSuccess(t: Any?) {
                    super.onSuccess(t)
                    Log.e(
                        "yyyy-s---"
                        ,  t.toString())
                    dissMissLoadingDialog()
                    var common = Gson().fromJson<CommonResultDo>(t.toString(), CommonResultDo::class.java)
                    // The phone is read again from the field when the reply arrives, not taken
                    // from the value sent. It is then saved under USER_NAME, and the screen
                    // finishes.
                    if (common.code == 100) {
                        Toast.makeText(this@RegisterActivity, "账号注册成功", Toast.LENGTH_SHORT).show()
                        SharedPreferencesUtils.putString("USER_NAME",findViewById<EditText>(R.id.et_register_phone).getText().toString())
                        finish()
                    } else {
                        Toast.makeText(this@RegisterActivity, common.msg, Toast.LENGTH_SHORT).show()
                    }

                }

                // Dismisses the dialog so the form can be used again; the error text goes only to
                // the log.
                override fun onFailure(t: Throwable, errorNo: Int, strMsg: String) {
                    super.onFailure(t, errorNo, strMsg)
                    Log.e(
                        "yyyy-f---"
                        ,  strMsg.toString())
                    dissMissLoadingDialog()
                }
            })

    }

    /**
     * These LoginContract.IView callbacks dismiss the loading dialog before showing their toast,
     * matching the direct HTTP callbacks.
     */
    override fun getVerCodeSuccess() {
        dissMissLoadingDialog()
        Toast.makeText(this, "验证码发送成功", Toast.LENGTH_SHORT).show()
    }

    override fun updatePasswordSuccess() {

    }

    override fun onFailMsg(errorMsg: String) {
        dissMissLoadingDialog()
        Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Does the same as the code-100 branch in register: toast, save the phone under USER_NAME,
     * then finish.
     */
    override fun registerSuccess() {
        dissMissLoadingDialog()
        Toast.makeText(this, "账号注册成功", Toast.LENGTH_SHORT).show()
        SharedPreferencesUtils.putString("USER_NAME",findViewById<EditText>(R.id.et_register_phone).getText().toString())
        finish()
    }

    override fun onSuccess(successMsg: String) {

    }

    /**
     * Calling onFinish directly resets the button label and enabled state. cancel then stops any
     * ticks still pending.
     */
    override fun onDestroy() {
        super.onDestroy()
        countDownTimer.onFinish()
        countDownTimer.cancel()
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP removes the activities above an existing LoginActivity in the task
     * before showing it. This screen then finishes itself.
     */
    override fun expiredToken(errorMsg: String) {
        dissMissLoadingDialog()
        Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show()

        val i = Intent(this, LoginActivity::class.java)
        i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(i)
        finish()
    }

    override fun loginSuccess(login: LoginDto.Login) {

    }
}
