/*
 * Login screen that goes straight to the home screen when a stored user name and token exist, and
 * otherwise shows a phone and password form. Pressing login checks the agreement box and the
 * fields, shows a loading dialog and posts the credentials as JSON to the server's login endpoint.
 * On success it stores the user name, token, user id and ISPRO flag. It then clears the device's
 * push aliases and registers the phone as the new alias. Whether that registration succeeds or
 * fails, it opens HomeActivity and finishes.
 */
package com.zaldara.smart.mvp.login.activity

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.text.Selection
import android.text.Spannable
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.CheckBox
import android.widget.Toast

import com.alibaba.sdk.android.push.CloudPushService
import com.alibaba.sdk.android.push.CommonCallback
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory
import com.google.gson.Gson
import com.zaldara.smart.R
import com.zaldara.smart.constant.SERVER
import com.zaldara.smart.mvp.device.activity.FuwuActivity
import com.zaldara.smart.mvp.device.activity.WebActivity
import com.zaldara.smart.mvp.login.contract.LoginContract
import com.zaldara.smart.mvp.login.model.dto.LoginDto
import com.zaldara.smart.mvp.login.presenter.LoginPresenter
import com.zaldara.smart.ui.BaseActivity2
import com.zaldara.smart.ui.HomeActivity
import com.zaldara.smart.utils.SharedPreferencesUtils

import kotlinx.android.synthetic.main.activity_login_layout.*

import net.tsz.afinal.FinalHttp
import net.tsz.afinal.http.AjaxCallBack
import net.tsz.afinal.http.AjaxParams

import org.json.JSONObject

class LoginActivity:BaseActivity2(),View.OnClickListener,LoginContract.IView {

    /**
     * Time of the last back press, used by onKeyDown; starting at 0 means the first press always
     * shows the hint toast.
     */
    private var exitTime: Long = 0
    /**
     * True while the password is shown as plain text; flipped on each eye click.
     */
    private var isEye: Boolean = false
    private var presenter = LoginPresenter(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        var userName = SharedPreferencesUtils.getString("USER_NAME")
        // A stored login is the token the last login stored under the user name; no password is kept.
        var token = SharedPreferencesUtils.getString(userName)
        // Both the user name and its token must be non-empty to skip the form; finish() does not
        // return early, so the layout below is still set.
        if (userName.length > 0 && token.length > 0) {
            val intent = Intent(this, HomeActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
            finish()
        }
        setContentView(R.layout.activity_login_layout)
        initView()
    }

    override fun onResume() {
        super.onResume()
        // Refills the fields from stored values every time the screen returns to the front, with
        // the caret placed after the phone number.
        et_phone.setText(SharedPreferencesUtils.getString("USER_NAME"))
        et_phone.setSelection(et_phone.text.length)
        et_psd.setText(SharedPreferencesUtils.getString("USER_PASSWORD"))
    }

    private fun initView(){
        tv_register.setOnClickListener(this)
        tv_login.setOnClickListener(this)
        tv_forget_psd.setOnClickListener(this)
        eye.setOnClickListener(this)
        tv_xy.setOnClickListener(this)
        tv_ys.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // Clicks are routed by comparing the clicked view's identity with each synthetic view
        // reference.
        if(v === eye){
            if (isEye) {
                et_psd.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
                eye.setBackgroundResource(R.mipmap.passw_display)
                isEye = false
            } else {
                et_psd.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
                eye.setBackgroundResource(R.mipmap.passw_show)
                isEye = true
            }

            // Puts the caret back at the end of the password after its input type changes.
            val text = et_psd.getText()
            if (text is Spannable) {
                Selection.setSelection(text, text.length)
            }
        }else{
            if(v === tv_login){
                // The agreement checkbox is checked first, so an unchecked box blocks login even
                // when both fields are filled.
                var cb: CheckBox = findViewById(R.id.argeexy)
                if (!cb.isChecked) {
                    Toast.makeText(this,"未同意服务协议和隐私政策",Toast.LENGTH_SHORT).show()
                    return
                }
                // Both values are trimmed, so whitespace-only input counts as empty, and the same
                // trimmed strings are sent to the server.
                if(et_phone.text.toString().trim().length == 0 || et_psd.text.toString().trim().length == 0){
                    Toast.makeText(this,"账号或者密码不能为空",Toast.LENGTH_SHORT).show()
                }else{
                    // The loading dialog shown here is dismissed in both the success and failure
                    // callbacks of login.
                    showLoadingDialog()
                    login(et_phone.text.toString().trim(),et_psd.text.toString().trim())
                }
            }else{
                if(v === tv_register){
                    val intent = Intent(this, RegisterActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(intent)
                }else{
                    if(v === tv_forget_psd){
                        val intent = Intent(this, ForgetPasswordActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        // Opens the reset flow rather than the update flow, prefilled with
                        // whatever is typed in the phone field.
                        intent.putExtra("is_update_password",false)
                        intent.putExtra("phone",et_phone.text.toString())
                        startActivity(intent)
                    } else {
                        if (v === tv_xy) {
                            val intent = Intent(this, FuwuActivity::class.java)
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            startActivity(intent)
                        } else {
                            if (v === tv_ys) {
                                    val intent = Intent(this, WebActivity::class.java)
                                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                    startActivity(intent)
                            }
                        }

                    }
                }
            }
        }
    }

    /**
     * Sends one form field "param" whose value is a JSON string with USER_NAME, USER_PWD and TYPE
     * set to ANDROID.
     */
    private fun login(phone: String,password: String){
        var fh = FinalHttp()
        var params = AjaxParams()
        val param = JSONObject()
        param.put("USER_NAME", phone)


        param.put("USER_PWD", password)
        param.put("TYPE", "ANDROID")
        params.put("param", param.toString())
        fh.post("$SERVER/service/appuser/Login.do?", params, object : AjaxCallBack<Any?>() {
            override fun onSuccess(o : Any?) {
                super.onSuccess(o)
                Log.e("yyyy-s---","login response received")
                dissMissLoadingDialog()
                // The raw response is turned into text and parsed into a LoginDto with Gson.
                val loginDto = Gson().fromJson(o.toString(), LoginDto::class.java)
                // A code of 100 means success. The token is stored under the phone number as its
                // key, which is the same key onCreate reads back. ISPRO comes from the first data
                // entry, so a success response must carry at least one.
                if (loginDto.code == 100) {
                    SharedPreferencesUtils.putString("USER_NAME",phone)
                    SharedPreferencesUtils.putString(phone,loginDto.TOKEN)
                    SharedPreferencesUtils.putString("USER_ID",loginDto.USER_ID)
                    SharedPreferencesUtils.putInt("ISPRO",loginDto.data.get(0).ISPRO)
                    val pushService = PushServiceFactory.getCloudPushService()

                    // Navigation to the home screen waits for the alias chain started here.
                    removeAlias(pushService!!)
                } else {
                    // Any other code shows the server's msg and leaves the user on the form.
                    Toast.makeText(this@LoginActivity,loginDto.msg,Toast.LENGTH_SHORT).show()

                }
            }

            // Network or HTTP failures only show a generic retry toast; nothing is stored.
            override fun onFailure(t: Throwable, errorNo: Int, strMsg: String) {
                super.onFailure(t, errorNo, strMsg)
                Log.e("yyyy-f---",strMsg.toString())
                dissMissLoadingDialog()
                Toast.makeText(this@LoginActivity,"登录失败,请稍候再试!",Toast.LENGTH_SHORT).show()
            }
        })


    }

    override fun getVerCodeSuccess() {

    }

    override fun registerSuccess() {

    }

    override fun updatePasswordSuccess() {

    }

    override fun loginSuccess(login: LoginDto.Login) {

    }

    /**
     * Back needs two presses within 2000 ms. For example, a press at t shows the toast and sets
     * exitTime to t; a press at t+1500 finishes, but one at t+2500 shows the toast again.
     * Returning true consumes the event.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && event != null && event.action == KeyEvent.ACTION_DOWN) {
            if (System.currentTimeMillis() - exitTime > 2000) {

                Toast.makeText(applicationContext, "请再按一次退出", Toast.LENGTH_SHORT).show()
                exitTime = System.currentTimeMillis()
            } else {
                finish()
            }
            return true
        }
        return super.onKeyDown(keyCode, event)
    }


    /**
     * Failures reported through the contract close the loading dialog and show a common failure
     * dialog.
     */
    override fun onFailMsg(errorMsg: String) {
        dissMissLoadingDialog()
        showCommonFailDialog(errorMsg)
    }

    override fun onSuccess(successMsg: String) {

    }

    override fun expiredToken(errorMsg: String) {

    }


    /**
     * Lists the aliases as one comma-separated string, for example "a,b", and removes each one.
     * The removals are asynchronous and are not awaited before addAlias is called. If listing
     * fails, the alias is still added.
     */
    private fun removeAlias(mPushService: CloudPushService) {
        //查询
        mPushService.listAliases(object : CommonCallback {
            override fun onSuccess(aliases: String?) {

                if(aliases != null && aliases.length > 0){
                    val aliasList:List<String> = aliases.split(",")
                    for (alias in aliasList) {
                        //别名删除方法
                        mPushService.removeAlias(alias, object : CommonCallback {
                            override fun onSuccess(response: String?) {

                            }

                            override fun onFailed(errorCode: String?, errorMsg: String?) {

                            }
                        })
                    }
                    // The alias is read again from the phone field at this moment, trimmed, rather
                    // than taken from the phone passed to login.
                    addAlias(mPushService,et_phone.text.toString().trim())
                }else{
                    addAlias(mPushService,et_phone.text.toString().trim())
                }
            }

            override fun onFailed(errorCode: String?, errorMsg: String?) {
                addAlias(mPushService,et_phone.text.toString().trim())
            }
        })
    }

    /**
     * Both callbacks open HomeActivity and finish, so a failed alias registration never blocks
     * entry after a successful login.
     */
    private fun addAlias(mPushService: CloudPushService, alias: String) {
        //别名添加方法
        mPushService.addAlias(alias, object : CommonCallback {
            override fun onSuccess(s: String) {
                val intent = Intent(this@LoginActivity, HomeActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
                finish()
            }

            override fun onFailed(errorCode: String, errorMsg: String) {
                val intent = Intent(this@LoginActivity, HomeActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
                finish()
            }
        })
    }


}
