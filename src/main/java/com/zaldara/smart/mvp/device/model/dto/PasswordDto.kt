/*
 * Wraps a list of Password entries with a message and an integer code, and every level is
 * Serializable so the whole response can be serialized as one tree.
 */
package com.zaldara.smart.mvp.device.model.dto

import java.io.Serializable

data class PasswordDto(
        val msg: String,
        val code: Int,
        val data: List<Password>
) : Serializable {
    /**
     * Holds two field sets, camelCase and uppercase, all non-null; beginTime, endTime and the
     * other camelCase times are Strings, while STA_TIME and END_TIME are Ints.
     */
    data class Password(
            val createTime: String,
            val endTime: String,
            val beginTime: String,
            val syncState: Int,
            val type: Int,
            val devSn: String,
            val updateTime: String,
            val passwordNum: Int,
            val parentId: Int,
            val name: String,
            val id: Int,
            val state: Int,
            val passwordStr: String,
            val start: String,
            val end: String,
            val RMTPWD_ID: String,
            val NAME: String,
            val LOCKER_INDEX: Int,
            val CONTENT: String,
            val ISSYNC: Boolean,
            val STA_TIME: Int,
            val END_TIME: Int,
            val STATUS: String,
            val ISALARM: Int
    ) : Serializable
}
