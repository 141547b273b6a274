/*
 * Serializable holder for a nullable list of Alarm entries, each one TEL string.
 */
package com.zaldara.smart.mvp.device.model.dto

import java.io.Serializable

data class AlarmPhoneDto(
    val ALARM_TEL: List<Alarm>?
) : Serializable {
    data class Alarm(
        val TEL: String
    ):Serializable
}
