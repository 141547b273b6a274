/*
 * A response envelope holds a message, a code, and a list of records that carry only a PHONE
 * string.
 */
package com.zaldara.smart.mvp.device.model.dto

import java.io.Serializable

data class HousePWDUser (val msg:String,val code:Int,val data:List<House>):Serializable{
     data class House(val PHONE:String):Serializable
}
