/*
 * Holds the result of a device lookup as nested Kotlin data classes: an envelope with a message, a
 * numeric code and a payload. The payload groups a device record, its room, a room-device link and
 * flat descriptive strings. Every class in the tree implements java.io.Serializable, which Java
 * serialization of the whole tree requires of each nested type.
 */
package com.zaldara.smart.mvp.device.model.dto

import java.io.Serializable

/**
 * All three properties are non-null, so an envelope cannot be built without a payload.
 */
data class DeviceSnDataDto(
    val msg: String,
    val code: Int,
    val data: DeviceData
) : Serializable {
    /**
     * device is the only var in the tree, so it can be replaced on an existing instance; every
     * other property changes only through copy.
     */
    data class DeviceData(
        val roomDevice: RoomDevice,   //绑定的厨卫门锁
        var device: Device,
        val room: Room,    //绑定的房间
        val MODEL_NAME: String, //设备型号
        val RMT_SN: String,  //遥控器SN
        val LOC_MAC: String,  //蓝牙MAC
        val TYPE_NAME: String,   //设备类型
        val URL: String,
        val VER: String, //软件版本
        val HW_V:String, // 硬件版本
        val ELEC: String, //电量
        val AREA_NAME: String, //区域
        val DEV_NAME: String, // 设备名称
        val RMT_MAC: String,  // 遥控器蓝牙MAC
        val SF_V: String,
        val LOCKER_SN:String,
    ):Serializable{

        data class Device(
            val ble_uuid: String,
            val ble_mac: String,   //蓝牙mac地址
            val hardware_ver: String,  //硬件版本
            val create_time: String,   //创建时间
            val device_id: String,
            val nb_imei: String,
            val remark: String,
            val battery: String,          //锁的电量
            val dev_sn: String,       //锁的sn号
            val link_dev_sn: String,    //绑定厨卫门锁的sn号
            val dev_extend: String,
            val update_time: String,
            val soft_code: Int,
            val soft_ver: String,          //软件版本
            val product_id: String,
            val hardware_code: Int,
            val nb_sn: String,
            val nb_rssi: String,
            val id: Int,
            val dev_type: Int,    //设备type
            val dev_model: String,  //厨卫锁版本
            val status: Int,            //激活状态
            val dev_state: String,
        ):Serializable

        data class Room(
            val room_name: String,    //房间名称
            val house_id: Int,
            val create_time: String,
            val id: Int,
            val room_state: Int,
            val room_type: Int,
        ):Serializable

        /**
         * Like Device and Room, this class is nested without inner, so it holds no reference to an
         * enclosing DeviceData.
         */
        data class RoomDevice(
            val room_id: Int,    // room表的id
            val device_name: String,
            val link_device_sn: String,   // 对应device表的dev_sn
            val device_sn: String,     //自身的sn号
            val is_push: Int,
            val create_time: String,
            val net_upload_time: String,
            val net_upload_num: Int,
            val id: Int,
            val lock_outage: Int,
        ):Serializable
    }
}
