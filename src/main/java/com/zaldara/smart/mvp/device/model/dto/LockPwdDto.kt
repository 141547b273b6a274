/*
 * Response envelope with code and msg, plus Data holding a single PWD string.
 */
package com.zaldara.smart.mvp.device.model.dto

data class LockPwdDto (
    val code: Int,
    val msg: String,
    val data: Data
) {
    data class Data(
        val PWD: String
        )
}
