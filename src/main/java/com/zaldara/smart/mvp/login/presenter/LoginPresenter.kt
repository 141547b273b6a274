/*
 * Sends the login screen's requests (verification code, registration, login, password change)
 * through ModelLogin and turns each reply into one callback on the view. Every request carries the
 * current time in milliseconds plus a sign, which is the MD5 of that time wrapped in fixed text. A
 * reply code of 0 calls the matching success method, 100 calls expiredToken, and any other code
 * passes the server message to onFailMsg. A stream error shows a fixed Chinese failure message
 * instead.
 */
@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE") // the build reads android-all's java.* beside the JDK's modules
package com.zaldara.smart.mvp.login.presenter

import com.zaldara.smart.mvp.login.contract.LoginContract
import com.zaldara.smart.mvp.login.model.ModelLogin
import com.zaldara.smart.utils.Encryption

class LoginPresenter (loginContractView: LoginContract.IView):LoginContract.IPresenter{
    private val view: LoginContract.IView = loginContractView
    private val modelLogin : ModelLogin by lazy {
        ModelLogin()
    }

    fun getVerCode(userName: String, type: String){
        // The timestamp is read once and used both as the sent value and inside the sign, so the
        // two always match.
        val timestamp  = System.currentTimeMillis()
        modelLogin
            .getVerCode(timestamp.toString(), Encryption.getMd5("SIGN_SECRET_PLACEHOLDER${timestamp}SIGN_SECRET_PLACEHOLDER"), userName, type)
            .subscribe ({
                when (it.code) {
                    0 -> view.getVerCodeSuccess()
                    100 -> view.expiredToken(it.msg)
                    else -> view.onFailMsg(it.msg)
                }
            }, {
                it.printStackTrace()
                view.onFailMsg("验证码发送失败,请稍候再试!")
            })
    }

    fun registerAccount(userName: String, password: String, code: String) {
        val timestamp  = System.currentTimeMillis()
        modelLogin
            .registerAccount(timestamp.toString(), Encryption.getMd5("SIGN_SECRET_PLACEHOLDER${timestamp}SIGN_SECRET_PLACEHOLDER"), userName,password,code)
            .subscribe ({
                when (it.code) {
                    0 -> view.registerSuccess()
                    100 -> view.expiredToken(it.msg)
                    else -> view.onFailMsg(it.msg)
                }
            }, {
                it.printStackTrace()
                view.onFailMsg("用户注册失败,请稍候再试!")
            })
    }

    fun login (userName: String, password: String, app_version: String,  app_code: String) {
        val timestamp  = System.currentTimeMillis()
        // The password is hashed with MD5, then hashed again with fixed text and this request's
        // timestamp, so the raw password is never passed to the model.
        val passwordSign = Encryption.getMd5("SIGN_SECRET_PLACEHOLDER${Encryption.getMd5(password)}$timestamp")
        modelLogin
            .login(timestamp.toString(), Encryption.getMd5("SIGN_SECRET_PLACEHOLDER${timestamp}SIGN_SECRET_PLACEHOLDER"), userName, passwordSign, 2, app_version,app_code)
            .subscribe ({
                when (it.code) {
                    // Only the first entry of data reaches the view.
                    0 -> view.loginSuccess(it.data[0])
                    100 -> view.expiredToken(it.msg)
                    else -> view.onFailMsg(it.msg)
                }
            },{
                // This error branch shows the message without printing the stack trace.
                view.onFailMsg("登录失败,请稍后再试")
            })
    }

    fun updatePassword(username: String, code: String, password: String, re_password: String) {
        val timestamp  = System.currentTimeMillis()
        modelLogin
            .updatePassword(timestamp.toString(), Encryption.getMd5("SIGN_SECRET_PLACEHOLDER${timestamp}SIGN_SECRET_PLACEHOLDER"), username, code, password, re_password)
            .subscribe ({
                when (it.code) {
                    0 -> view.updatePasswordSuccess()
                    100 -> view.expiredToken(it.msg)
                    else -> view.onFailMsg(it.msg)
                }
            },{
                it.printStackTrace()
                view.onFailMsg("密码更新失败")
            })
    }
}
