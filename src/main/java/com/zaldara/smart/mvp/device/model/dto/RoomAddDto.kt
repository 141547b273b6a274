/*
 * Holds a response with a message, a numeric code and the single room record it carries.
 */
package com.zaldara.smart.mvp.device.model.dto

data class RoomAddDto(
    val msg: String,
    val code: Int,
    val data: Room
) {
    data class Room(
        val room_name: String,
        val house_id: Int,
        val create_time: String,
        val id: Int,
        val room_state: Int,
        val room_type: Int
    )
}
