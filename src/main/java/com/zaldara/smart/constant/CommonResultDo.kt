/*
 * Mutable result holder with an integer code, message text and a non-null payload of any type.
 */
package com.zaldara.smart.constant

data class CommonResultDo(
    var code: Int,
    var msg: String,
    var data: Any
)
