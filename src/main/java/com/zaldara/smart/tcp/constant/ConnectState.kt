/*
 * Holds the integer connection status codes, with 1 for success, -1 for error and 0 for closed, in
 * a companion object.
 */
package com.zaldara.smart.tcp.constant

class ConnectState {
    companion object{
        /**
         * 标识连接成功
         */
        @JvmField
        var STATUS_CONNECT_SUCCESS = 1

        /**
         * 标识连接失败
         */
        @JvmField
        var STATUS_CONNECT_ERROR = -1

        /**
         * 断开连接
         */
        const val STATUS_CONNECT_CLOSED = 0
    }
}
