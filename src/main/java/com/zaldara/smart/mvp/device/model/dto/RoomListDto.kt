/*
 * Models a response whose data field is the room list itself, with no wrapping object.
 */
package com.zaldara.smart.mvp.device.model.dto

data class RoomListDto(
    val msg: String,
    val code: Int,
    val data: List<Room>
) {
    data class Room(
        val room_name: String,
        val house_id: Int,
        val create_time: String,
        val id: Int,
        val room_state: Int,
        val room_type: Int,
        val HOUSE_ID: String,
        val AREA_NAME: String,
        val HOUSE_NAME: String,
        val HOUSE_ADDR: String,
        val USE_TYPE: String
    )
}
