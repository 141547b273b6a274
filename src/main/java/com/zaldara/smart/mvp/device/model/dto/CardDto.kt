/*
 * Serializable response carrying msg, code and a non-null list of Card records.
 */
package com.zaldara.smart.mvp.device.model.dto

import java.io.Serializable

data class CardDto(
    val msg: String,
    val code: Int,
    val data: List<Card>
) : Serializable {
    /**
     * Card holds lowercase and uppercase field sets side by side: end_time and begin_time are
     * Strings, while END_TIME and STA_TIME are Ints, so callers must read the form matching their
     * source.
     */
    data class Card(
        val create_time: String,
        val end_time: String,
        val begin_time: String,
        val sync_state: Int,
        val type: Int,
        val dev_sn: String,
        val card_num: String,
        val update_time: String,
        val parent_id: Int,
        val name: String,
        val id: Int,
        val state: Int,
        val add_way: String,
        val LOCKER_INDEX: Int,
        val STATUS: String,
        val END_TIME: Int,
        val CARD_ID: String,
        val STA_TIME: Int,
        val CONTENT: String,
        val NAME: String
    ) : Serializable
}
