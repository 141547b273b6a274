/*
 * Holds a result made of a message, an integer code and a list of Finger records; both classes
 * implement Serializable, so one FingerDto can be written whole by Java serialization.
 */
package com.zaldara.smart.mvp.device.model.dto

import java.io.Serializable

data class FingerDto(
  val msg: String,
  val code: Int,
  val data: List<Finger>
) : Serializable {
  /**
   * Finger must itself be Serializable, since serializing a FingerDto also serializes each element
   * of data.
   */
  data class Finger(
    val update_time: String,
    val create_time: String,
    val parent_id: Int,
    val end_time: String,
    val name: String,
    val begin_time: String,
    val sync_state: Int,
    val id: Int,
    val fingerprint_data: String,
    val state: Int,
    val type: Int,
    val dev_sn: String,
    val NAME: String,
    val CONTENT: String,
    val LOCKER_INDEX: Int,
    val LOCPWD_ID: String,
    val STA_TIME: Int,
    val END_TIME: Int,
    val STATUS: String,
    val ISALARM: Int
  ) : Serializable
}
