package com.zaldara.smart.push

/**
 * @for 用于推送消息实体
 */
data class PushModel(
    var roomer_id: String,
    var hotel_id: String,
    var order_no: String,
    var Type: String,
    var SN: String
)
