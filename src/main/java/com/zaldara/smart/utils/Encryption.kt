package com.zaldara.smart.utils

import java.security.MessageDigest

/**
 * "%02x" pads each byte to two digits, so the result is always 32 characters.
 */
object Encryption {
    /**
     * MD5 of the UTF-8 bytes as 32 lower-case hex characters; used for the request sign
     * (secret + timestamp + secret) and the login password sign.
     */
    fun getMd5(str: String): String =
        MessageDigest.getInstance("MD5").digest(str.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
