/*
 * Has the same fields as CommonResultDo: code, message and a non-null payload of any type, all
 * reassignable.
 */
package com.zaldara.smart.constant

data class CommonResultDto(
    var code: Int,
    var msg: String,
    var data: Any
)
