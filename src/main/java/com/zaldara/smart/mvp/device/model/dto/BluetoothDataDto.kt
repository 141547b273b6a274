/*
 * Mutable wrapper pairing msg and code with one non-null BluetoothData payload; unlike the other
 * DTOs here it is not Serializable.
 */
package com.zaldara.smart.mvp.device.model.dto

data class BluetoothDataDto(
    var msg: String,
    var code: Int,
    var data: BluetoothData
) {
    data class BluetoothData(
        var devSn: String,
        var data: String,
        var cmd: String,
        var cardNo: String
    )
}
