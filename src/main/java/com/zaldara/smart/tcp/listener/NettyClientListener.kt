package com.zaldara.smart.tcp.listener

/**
 * 客户端连接状态回调接口
 */
interface NettyClientListener<T> {
    /**
     * 连接状态回调
     */
    fun onClientStatusConnectChanged(statusCode: Int, index: Int)

    /**
     * 服务端消息回调
     */
    fun onMessageResponseClient(msg: T, index: Int)
}
