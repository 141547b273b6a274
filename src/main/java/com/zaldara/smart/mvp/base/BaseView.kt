/*
 * Declares the callbacks a view receives for success, failure and an expired login.
 */
package com.zaldara.smart.mvp.base

interface BaseView<T> {
    fun onSuccess(successMsg: String)
    fun onFailMsg(errorMsg: String)
    fun expiredToken(msg: String) //过期登录信息
}
