/*
 * A response envelope holds a message, a code, and a list of Serializable records that carry only
 * a USER_NAME.
 */
package com.zaldara.smart.mvp.device.model.dto

import java.io.Serializable

data class HouseUserDto (val msg:String,val code:Int,val data:List<House>):Serializable{
    data class House(val USER_NAME:String):Serializable
}
