/*
 * Holds the login response's status code, message, user id, token and a list of Login profile
 * records, with both classes Serializable.
 */
package com.zaldara.smart.mvp.login.model.dto

import java.io.Serializable

data class LoginDto(
    var code: Int,
    var msg: String,
    var USER_ID: String,
    var TOKEN: String,
    var data: List<Login>
):Serializable{
    data class Login(
        val USER_ID: String,
        val ALARM_TEL3: String,
        val HEAD_IMG: String,
        val ALARM_TEL1: String,
        val ISPRO: Int,
        val ALARM_TEL2: String,
        val NICK_NAME: String
    ):Serializable
}
