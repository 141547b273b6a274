/*
 * Reply shape for a user-info request: the server msg and code, plus one User holding nickname,
 * image and username.
 */
package com.zaldara.smart.mvp.mine.model.dto

import java.io.Serializable

data class UserDto(
        var msg: String,
        var code: Int,
        var data: User) : Serializable{

        data class User(
                var nick_name: String,
                var img: String,
                var username: String) : Serializable
}
