package com.zaldara.smart.utils

/**
 * An empty str gives an empty list. length must be positive, or chunked throws.
 */
object StringUtil {
    /**
     * Cuts str into consecutive pieces of length characters, the last one shorter: 100 hex
     * characters with length 40 give pieces of 40, 40 and 20 (one BLE write of 20 bytes each).
     */
    fun getStrList(str: String, length: Int): List<String> = str.chunked(length)
}
