/*
 * Groups lock records under a time string; each Record keeps id, name, type and time as strings,
 * and its var properties can be reassigned.
 */
package com.zaldara.smart.mvp.device.model.dto

import java.io.Serializable

data class LockRecordItem (
    val data: List<FRecord>
) : Serializable {
    data class FRecord(
        var time : String,
        var data: List<Record>
    ): Serializable{
        data class Record(
            var LOCKREC_ID: String,
            var NAME: String, //操作人名字
            var TYPE: String, //开锁类型
            var TIME: String
        ) : Serializable
    }

}
