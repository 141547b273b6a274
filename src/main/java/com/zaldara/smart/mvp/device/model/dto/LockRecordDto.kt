/*
 * Models a lock-record response as nested Serializable data classes: message and code, then
 * LockRecord entries that each pair a time string with a Record list.
 */
package com.zaldara.smart.mvp.device.model.dto

import java.io.Serializable

data class LockRecordDto (
    val msg: String,
    val code: Int,
    val data: List<LockRecord>
) : Serializable {
    /**
     * All six fields are non-null; CREAT_TIME holds a whole Record rather than a time string.
     */
    data class LockRecord(
        val time: String ,
        val data: List<Record>,
        val LOCKREC_ID: String,
        val NAME: String, //操作人名字
        val TYPE: String, //开锁类型
        val CREAT_TIME: Record

    ) : Serializable{
        /**
         * Serializing a LockRecordDto reaches these records, so each must stay Serializable.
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
        ): Serializable
    }

}
