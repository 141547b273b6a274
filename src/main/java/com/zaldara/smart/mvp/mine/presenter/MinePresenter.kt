/*
 * Turns the mine screen's requests into signed calls on ModelMine and sends each reply back to the
 * view. Every method takes the current time in milliseconds and signs it with an MD5 of that
 * timestamp wrapped in a fixed string on both sides. It also adds a value read from
 * SharedPreferencesUtils. The reply's code picks the view callback: 0 is success, 100 is an
 * expired token, and any other code is a failure. A stream error instead prints its trace and
 * shows a fixed failure message.
 */
@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE") // the build reads android-all's java.* beside the JDK's modules
package com.zaldara.smart.mvp.mine.presenter

import com.zaldara.smart.mvp.mine.contract.MineContract
import com.zaldara.smart.mvp.mine.model.ModelMine
import com.zaldara.smart.utils.Encryption
import com.zaldara.smart.utils.SharedPreferencesUtils

import okhttp3.MultipartBody

/**
 * @for 我的Presenter层
 */
class MinePresenter(mineView: MineContract.IView) : MineContract.IPresenter {

    /**
     * Held for the presenter's lifetime and receives every result callback.
     */
    private val view: MineContract.IView = mineView

    /**
     * Built on first use, so creating the presenter makes no model until a request is sent.
     */
    private val modelMine: ModelMine by lazy { ModelMine() }

    /**
     * 调用获取用户信息接口
     */
    override fun getUserInfo() {
        // One reading feeds both the sent timestamp and its signature, so the two always match.
        val timeStamp = System.currentTimeMillis()
        // The third argument comes from a two-step lookup: the stored USER_NAME value is used as
        // the key for a second read.
        val request = modelMine.getUserInfo(
            timeStamp.toString(),
            Encryption.getMd5("SIGN_SECRET_PLACEHOLDER${timeStamp}SIGN_SECRET_PLACEHOLDER"),
            SharedPreferencesUtils.getString(SharedPreferencesUtils.getString("USER_NAME"))
        )
        request.subscribe({
            when (it.code) {
                0 -> {
                    view.getUserSuccess(it.data)
                }
                100 -> {
                    view.expiredToken(it.msg)
                }
                else -> {
                    view.onFailMsg(it.msg)
                }
            }
        }) {
            // The error path has no reply code or server msg, so a fixed text replaces it.
            it.printStackTrace()
            view.onFailMsg("没有相关用户信息")
        }
    }

    /**
     * 更新用户的昵称
     */
    override fun updateNickName(nickName: String) {
        val timeStamp = System.currentTimeMillis()
        val request = modelMine.updateNickName(
            timeStamp.toString(),
            Encryption.getMd5("SIGN_SECRET_PLACEHOLDER${timeStamp}SIGN_SECRET_PLACEHOLDER"),
            SharedPreferencesUtils.getString(SharedPreferencesUtils.getString("USER_NAME")),
            nickName
        )
        request.subscribe({
            when (it.code) {
                0 -> {
                    view.onSuccess("信息更新成功")
                }
                100 -> {
                    view.expiredToken(it.msg)
                }
                else -> {
                    view.onFailMsg(it.msg)
                }
            }
        }) {
            it.printStackTrace()
            view.onFailMsg("信息更新失败,请稍候再试!")
        }
    }

    /**
     * 更新用户头像
     */
    override fun updateUserPic(userImg: MultipartBody.Part) {
        val timeStamp = System.currentTimeMillis()
        val request = modelMine.updateUserPic(
            timeStamp.toString(),
            Encryption.getMd5("SIGN_SECRET_PLACEHOLDER${timeStamp}SIGN_SECRET_PLACEHOLDER"),
            SharedPreferencesUtils.getString(SharedPreferencesUtils.getString("USER_NAME")),
            userImg
        )
        request.subscribe({
            when (it.code) {
                0 -> {
                    view.updatePicSuccess()
                }
                100 -> {
                    view.expiredToken(it.msg)
                }
                else -> {
                    // Unlike the other methods, this failure drops the server's msg and only
                    // signals that the upload failed.
                    view.updatePicFail()
                }
            }
        }) {
            it.printStackTrace()
            view.onFailMsg("操作失败,请稍后再试")
        }
    }

    /**
     * 获取最新版本信息
     */
    override fun getVersion(type: String) {
        val timeStamp = System.currentTimeMillis()
        val request = modelMine.getVersion(
            timeStamp.toString(),
            Encryption.getMd5("SIGN_SECRET_PLACEHOLDER${timeStamp}SIGN_SECRET_PLACEHOLDER"),
            SharedPreferencesUtils.getString(SharedPreferencesUtils.getString("USER_NAME")),
            type
        )
        request.subscribe({
            when (it.code) {
                0 -> {
                    // The data is passed through as received, so the view decides what to do with
                    // the version.
                    view.getVersionSuccess(it.data)
                }
                100 -> {
                    view.expiredToken(it.msg)
                }
                else -> {
                    view.onFailMsg(it.msg)
                }
            }
        }) {
            it.printStackTrace()
            view.onFailMsg("更新检测失败,请稍候再试!")
        }
    }


}
