/*
 * Response holding msg, code and a list of LockRecord groups, each with time, TITLE, CONTENT, TYPE
 * and its own list of Record entries. All three levels implement java.io.Serializable.
 */
package com.zaldara.smart.mvp.device.model.dto

import java.io.Serializable

data class LockOpenRecordDto(
    val msg: String,
    val code: Int,
    val data: List<LockRecord>
): Serializable {
    /**
     * CREAT_TIME uses the Record type rather than a plain string.
     */
    data class LockRecord(
        val time: String,
        val data: List<Record>,
        val TITLE: String,
        val CONTENT: String,
        val TYPE: String,
        val CREAT_TIME: Record
    ) : Serializable {
        /**
         * Each entry carries user and opening fields, plus its time both as text and as separate
         * numeric fields.
         */
        data class Record(
            val user_type: Int,
            val open_type: Int,
            val create_time: String,
            val user_name: String,
            val create_day: String,
            val open_way: Int,
            val id: Int,
            val log_state: Int,
            val create_minute: String,
            val dev_sn: String,
            val nanos: Int,
            val time: Long,
            val minutes: Int,
            val seconds: Int,
            val hours: Int,
            val month: Int,
            val timezoneOffset: Int,
            val year: Int,
            val day: Int,
            val date: Int
        ) : Serializable
    }
}
