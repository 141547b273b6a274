/*
 * Like LockDto, but data holds a list of this file's own nested BlueData records.
 */
package com.zaldara.smart.constant

data class LockUserDto(
    var msg: String,
    var code: Int,
    var data: List<BlueData>
) {
    /**
     * This is not LockDto.BlueData, so qualify the name wherever both are imported.
     */
    data class BlueData(
        var NEWPWD: String,
        var NAME: String,
        var LOC_MAC: String,
        var CONTENT: String,
        var LOCKER_SN: String,
        var LOCKER_INDEX: Int,
        var STA_TIME: Int,
        var END_TIME: Int,
        var STATUS: String
    )
}
