/*
 * A response envelope lists devices by serial, name and MAC, and unlike the other envelopes it is
 * not Serializable.
 */
package com.zaldara.smart.mvp.device.model.dto

data class LockDto(val msg: String, val code: Int, val data: List<Lock>) {
    data class Lock(val devSn: String,val devName: String, val mac: String)
}
