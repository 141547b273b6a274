/*
 * Models a response whose room list sits one level down, inside a data object, not directly in
 * data.
 */
package com.zaldara.smart.mvp.device.model.dto

data class RoomDto(
    val msg: String,
    val code: Int,
    val data: Data
) {
    data class Data(
        val rooms: List<Room>
    ) {
        /**
         * Has the same room fields as the room in RoomAddDto.
         */
        data class Room(
            val room_name: String,
            val house_id: Int,
            val create_time: String,
            val id: Int,
            val room_state: Int,
            val room_type: Int
        )
    }
}
