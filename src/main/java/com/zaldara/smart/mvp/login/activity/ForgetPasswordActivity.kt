/*
 * Lets the user reset a forgotten password, or change it when the caller asks for that, by
 * verifying the phone number with an SMS code. initView reads the intent extras, fills in the
 * phone field and builds a 60-second countdown that locks the code button. onClick checks the
 * inputs and then calls getCode or forgetPassword. Each of those posts a JSON string in the form
 * field "param" and reads the reply in its callback. Both the success and failure callbacks of
 * each request dismiss the loading dialog that onClick showed. The LoginContract.IView callbacks
 * handle presenter results, and some of them send the user back to LoginActivity.
 */
package com.zaldara.smart.mvp.login.activity

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.view.View
import android.widget.Toast

import com.google.gson.Gson
import com.zaldara.smart.R
import com.zaldara.smart.constant.CommonResultDo
import com.zaldara.smart.constant.SERVER
import com.zaldara.smart.mvp.login.contract.LoginContract
import com.zaldara.smart.mvp.login.model.dto.LoginDto
import com.zaldara.smart.mvp.login.presenter.LoginPresenter
import com.zaldara.smart.ui.BaseActivity2
import com.zaldara.smart.utils.SharedPreferencesUtils

import kotlinx.android.synthetic.main.activity_forget_password_layout.*

import net.tsz.afinal.FinalHttp
import net.tsz.afinal.http.AjaxCallBack
import net.tsz.afinal.http.AjaxParams

import org.json.JSONObject

/**
 * Implements View.OnClickListener so that one onClick method handles the back, get-code and submit
 * views.
 */
class ForgetPasswordActivity : BaseActivity2(),View.OnClickListener,LoginContract.IView {
    // Presenter
    private val presenter = LoginPresenter(this)
    // 是否是修改密码，true-修改密码 false-忘记密码
    private var isUpdatePassword = false
    // 手机号码
    private var phone = ""
    // 倒计时
    private lateinit var countDownTimer: CountDownTimer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forget_password_layout)
        initView()
    }

    private fun initView() {
        tv_register_next.setOnClickListener(this)

        tv_get_yzm.setOnClickListener(this)
        iv_back.setOnClickListener(this)
        // The "is_update_password" extra switches the screen to change-password mode. Without the
        // extra the screen stays in forget-password mode.
        if(intent.hasExtra("is_update_password")){
            isUpdatePassword = intent.getBooleanExtra("is_update_password",false)
        }
        if(intent.hasExtra("phone")){
            phone = intent.getStringExtra("phone")
        }
        if(isUpdatePassword){
            tv_title.text = "修改密码"
            tv_register_next.text = "修改密码"
        }
        // Placing the cursor at the end of the prefilled number lets the user edit it straight
        // away.
        et_register_phone.setText(phone)
        et_register_phone.setSelection(et_register_phone.text.length)

        // The countdown lasts 60 s with one tick each second. The code button stays disabled until
        // onFinish turns it back on.
        countDownTimer = object : CountDownTimer(60000, 1000) {
            // 每隔1s回调一次此方法
            override fun onTick(millisUntilFinished: Long) {
                // Integer division truncates, so 59500 ms left shows 59 followed by the seconds
                // suffix.
                val second = millisUntilFinished / 1000
                tv_get_yzm.text = second.toInt().toString() + "秒"
            }

            // 倒计时完成调用方法
            override fun onFinish() {
                tv_get_yzm.isEnabled = true
                tv_get_yzm.text = "获取验证码"
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Calling onFinish by hand puts the button back in its idle state, and cancel then stops
        // any ticks still pending.
        countDownTimer.onFinish()
        countDownTimer.cancel()

    }

    override fun onClick(v: View?) {
        when (v) {
            iv_back -> {
                finish()
            }
            tv_get_yzm -> {
                // The number is accepted only when its trimmed length is exactly 11. Surrounding
                // spaces are allowed, and an empty field fails the same test.
                if (et_register_phone.text.toString().length == 0 || et_register_phone.text.toString().trim().length != 11) {
                    Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show()
                    return
                }
                showLoadingDialog()

                getCode(et_register_phone.text.toString().trim(),"2")

                // The button is locked as soon as the request is sent, not when the reply arrives.
                // It unlocks only when the countdown ends, whatever the request's outcome.
                tv_get_yzm.isEnabled = false
                countDownTimer.start()
            }
            tv_register_next -> {
                if (et_register_phone.text.toString().length == 0 || et_register_phone.text.toString().trim().length != 11) {
                    Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show()
                    return
                }

                if (et_register_yzm.text.toString().length == 0) {
                    Toast.makeText(this, "验证码必填", Toast.LENGTH_SHORT).show()
                    return
                }

                if (et_register_mm.text.toString().length == 0) {
                    Toast.makeText(this, "密码必填", Toast.LENGTH_SHORT).show()
                    return
                }

                // The match check runs before the length check. Two different short entries
                // therefore report a mismatch rather than a length error.
                if(et_register_mm.text.toString().trim() != et_register_confirm_mm.text.toString().trim()){
                    Toast.makeText(this, "两次密码输入不一致", Toast.LENGTH_SHORT).show()
                    return
                }

                // The trimmed password must be 6 to 10 characters long. "12345" is rejected and
                // "1234567890" is accepted.
                if (et_register_mm.text.toString().trim().length < 6 || et_register_mm.text.toString().trim().length > 10) {
                    Toast.makeText(this, "密码长度为6-10位", Toast.LENGTH_SHORT).show()
                    return
                }

                showLoadingDialog()

                // The phone, password and code are all sent trimmed.
                forgetPassword(et_register_phone.text.toString().trim(),
                        et_register_mm.text.toString().trim(),
                        et_register_yzm.text.toString().trim())
            }
        }
    }

    // 网络请求
    private fun forgetPassword(userName:String,password:String,code:String){
        val fb = FinalHttp()
        val params = AjaxParams()
        val jb = JSONObject()
        jb.put("USER_NAME", userName)
        jb.put("USER_PWD", password)
        jb.put("VERI_CODE", code)
        params.put("param", jb.toString())
        // The server URL is built from the SERVER constant plus this path. The JSON body travels
        // as the single form field "param".
        fb.post("$SERVER/gYXSTON_SMART/appuser/ForgetPassword.do?", params, object : AjaxCallBack<Any>() {
            override fun onSuccess(t: Any?) {
                super.onSuccess(t)
                Log.e("yyyy-s---", t.toString())
                dissMissLoadingDialog()
                val common = Gson().fromJson<CommonResultDo>(t.toString(), CommonResultDo::class.java)
                // A reply code of 100 is treated as success. Any other code shows the server's msg
                // text.
                if (common.code == 100) {
                    Toast.makeText(this@ForgetPasswordActivity, "修改成功", Toast.LENGTH_SHORT).show()
                    // The untrimmed phone text is stored as the remembered user name before the
                    // screen closes.
                    SharedPreferencesUtils.putString("USER_NAME", et_register_phone.text.toString())
                    finish()
                } else {
                    Toast.makeText(this@ForgetPasswordActivity, common.msg, Toast.LENGTH_SHORT).show()
                }
            }

            // A failed request only closes the dialog and logs the message. The user sees no toast
            // here.
            override fun onFailure(t: Throwable, errorNo: Int, strMsg: String) {
                super.onFailure(t, errorNo, strMsg)
                Log.e("yyyy-f---", strMsg.toString())
                dissMissLoadingDialog()
            }

        })
    }

    // 修改密码成功
    override fun updatePasswordSuccess() {
        dissMissLoadingDialog()
        showCommonSuccessDialog("密码更新成功")
        // 账号可以是手机号码
        SharedPreferencesUtils.putString("USER_PASSWORD","")
        // The previously stored user name is used as a preference key and its value is blanked.
        // This must run before the next line overwrites USER_NAME, or the new phone number would
        // become the key.
        SharedPreferencesUtils.putString(SharedPreferencesUtils.getString("USER_NAME"), "")
        SharedPreferencesUtils.putString("USER_NAME", et_register_phone.text.toString())
        // In change-password mode the user is routed to LoginActivity with CLEAR_TOP. Otherwise
        // the activity just closes.
        if(isUpdatePassword){
            // 清空任务栈，启动登录界面
            val intent = Intent(this, LoginActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
            finish()
        }else{
            finish()
        }
    }

    // token过期
    override fun expiredToken(errorMsg: String) {
        // Shows the server's message and then returns to LoginActivity with
        // FLAG_ACTIVITY_CLEAR_TOP.
        dissMissLoadingDialog()
        Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show()
        val intent = Intent(this, LoginActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
        finish()
    }

    // 注册成功
    override fun registerSuccess() {
    }

    // 登录成功
    override fun loginSuccess(login: LoginDto.Login) {
    }

    // 获取验证码成功
    override fun getVerCodeSuccess() {
        dissMissLoadingDialog()
        Toast.makeText(this, "验证码发送成功", Toast.LENGTH_SHORT).show()
    }

    override fun onSuccess(successMsg: String) {
    }

    /**
     * Presenter errors are shown in the shared fail dialog rather than a toast.
     */
    override fun onFailMsg(errorMsg: String) {
        dissMissLoadingDialog()
        showCommonFailDialog(errorMsg)
    }

    /**
     * 获取验证码
     */
    private fun getCode(userName:String,type:String) {
        val fb = FinalHttp()
        val params = AjaxParams()
        val jb = JSONObject()
        // Only the user name is placed in the JSON body.
        jb.put("USER_NAME", userName)
        params.put("param", jb.toString())
        fb.post("$SERVER/gYXSTON_SMART/appuser/GetVeriCode.do?", params, object : AjaxCallBack<Any>() {

            override fun onSuccess(t: Any?) {
                super.onSuccess(t)
                Log.e("yyyy-s---", t.toString())
                dissMissLoadingDialog()
                // Uses the same reply handling as forgetPassword: code 100 means the code was
                // sent.
                val common = Gson().fromJson<CommonResultDo>(t.toString(), CommonResultDo::class.java)
                if (common.code == 100) {
                    Toast.makeText(this@ForgetPasswordActivity, "验证码发送成功", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this@ForgetPasswordActivity, common.msg, Toast.LENGTH_SHORT).show()
                }
            }


            override fun onFailure(t: Throwable, errorNo: Int, strMsg: String) {
                super.onFailure(t, errorNo, strMsg)
                Log.e("yyyy-f---", strMsg.toString())
                dissMissLoadingDialog()
                // The countdown started in onClick keeps running after a failure, so the user must
                // wait for it before asking again.
                Toast.makeText(this@ForgetPasswordActivity, "验证码发送失败,请稍候再试!", Toast.LENGTH_SHORT).show()
            }

        })

    }
}
