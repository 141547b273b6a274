/*
 * Holds a list of time values, each kept as a plain string.
 */
package com.zaldara.smart.mvp.device.model.dto

data class TimeDto(
    val times: List<Time>
) {
    data class Time(
        val time: String
    )
}
