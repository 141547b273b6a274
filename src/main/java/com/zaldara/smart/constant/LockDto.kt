/*
 * Wraps a message, a code and one nested BlueData record, whose upper-case field names are kept as
 * declared.
 */
package com.zaldara.smart.constant

data class LockDto(
    var msg: String,
    var code: Int,
    var data: BlueData
) {
    data class BlueData(
        var REC_EN: Boolean,
        var RMT_SN: String,
        var RMT_MAC: String,
        var SOUND: Int,
        var ELECTRICITY: Int,
        var RMTPWD_EN: String,
        var TEMPWD_EN: String
    )
}
