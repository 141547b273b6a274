/*
 * A response envelope pairs a message and a status code with house records, and each record may
 * carry alarm phone entries. Every class here is Serializable.
 */
package com.zaldara.smart.mvp.device.model.dto

import java.io.Serializable

data class HouseDto(val msg: String, val code: Int, val data: List<House>) :Serializable{
    /**
     * Fields appear in both lowercase and uppercase forms, and ALARM_TEL alone is nullable, so
     * readers must handle a missing alarm list.
     */
    data class House(val update_time: String, val create_time: String,
                     val admin_user_id: Int, val house_name: String,
                     val house_state: Int, val house_addr: String,
                     val id: Int, val house_type: Int,
                     val HOUSE_ID: String, val HOUSE_ADDR: String,val AREA_NAME: String,
                     val HOUSE_NAME: String,val USE_TYPE: String,val ALARM_TEL: List<Alarm>?):Serializable
    data class Alarm(val TEL: String):Serializable
}
