/*
 * Response envelope with msg and code, plus Data holding the LOC_MAC and DEV_SN strings.
 */
package com.zaldara.smart.mvp.device.model.dto

data class LockMacDto (
    val msg: String,
    val code: Int,
    val data: Data
) {
    data class Data(
        val LOC_MAC: String,
        val DEV_SN: String
        )
}
