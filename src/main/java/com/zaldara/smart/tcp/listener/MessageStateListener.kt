/*
 * Callback that reports through one boolean whether a message send succeeded.
 */
package com.zaldara.smart.tcp.listener

/**
 * 消息发送状态，发送成功、发送失败
 */
interface MessageStateListener {
    fun isSendSuccess(isSuccess : Boolean)
}
