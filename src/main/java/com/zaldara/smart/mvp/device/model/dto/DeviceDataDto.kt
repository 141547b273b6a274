/*
 * Holds a server reply made of msg and code beside a list of DeviceData records. Each record pairs
 * a room-device link, a device record and its room with flat uppercase summary fields. Every class
 * implements Serializable, so the whole tree can go through Java serialization, which fails if any
 * nested class loses that interface.
 */
package com.zaldara.smart.mvp.device.model.dto

import java.io.Serializable

/**
 * 设备类
 */
data class DeviceDataDto (
	val msg: String,
	val code: Int,
	val data: List<DeviceData>

):Serializable {

	/**
	 * device is the only var in the file, so a record's Device can be replaced after construction
	 * while every other field stays fixed.
	 */
	data class DeviceData(

		val roomDevice: RoomDevice,
		var device: Device,
		val room: Room,
		val DEV_TYPE: String,
		val LOC_MAC: String,
		val DEV_SN: String,
		val AREA_NAME: String,
		val DEVICE_ID: String,
		val DEV_NAME: String,
		val MODEL_NAME: String,
		val STATUS: String,
		val HW_V: String,
		val SF_V: String
	)  : Serializable {

		/**
		 * Kotlin nested classes are not inner, so this and its siblings hold no reference to the
		 * outer object and serialize on their own.
		 */
		data class Device(

			val ble_uuid: String,
			val ble_mac: String,
			val hardware_ver: String,
			val create_time: String,
			val device_id: String,
			val nb_imei: String,
			val remark: String,
			val battery: String,
			val dev_sn: String,
			val link_dev_sn: String,
			val dev_extend: String,
			val update_time: String,
			val soft_code: Int,
			val soft_ver: String,
			val product_id: String,
			val hardware_code: Int,
			val nb_sn: String,
			val nb_rssi: String,
			val id: Int,
			val dev_type: Int,
			val dev_model: String,
			val status: Int,
			val dev_state: String,
			val dev_type_name: String
		)  : Serializable
		data class Room (
			val room_name: String,
			val house_id: Int,
			val create_time: String,
			val id: Int,
			val room_state: Int,
			val room_type: Int
		)  : Serializable
		/**
		 * Equality and hashCode cover all ten fields, so two links differing only in
		 * net_upload_num are unequal.
		 */
		data class RoomDevice(
			val room_id: Int,
			val device_name: String,
			val link_device_sn: String,
			val device_sn: String,
			val is_push: Int,
			val create_time: String,
			val net_upload_time: String,
			val net_upload_num: Int,
			val id: Int,
			val lock_outage: Int
		)  : Serializable
	}
}
