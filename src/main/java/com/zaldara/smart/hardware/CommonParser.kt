package com.zaldara.smart.hardware

/**
 * Hex-text helpers for the lock's frames: one String per byte, and back to bytes for a write.
 */
object CommonParser {
    /**
     * Splits str into itemCount pieces of itemLength characters; with (hex, 2, hex.length / 2)
     * that is one piece per byte, a trailing odd nibble left out.
     */
    fun getStrListByArray(str: String, itemLength: Int, itemCount: Int): Array<String> =
        Array(itemCount) { str.substring(it * itemLength, (it + 1) * itemLength) }

    /**
     * The bytes each followed by a space ("08 00 A1 "), three characters per byte, so the
     * command (bytes 13-14) sits at characters 39-43.
     */
    fun getData(items: Array<String>): String = items.joinToString("") { "$it " }

    /** items[from] up to items[to - 1] joined without separator; a short frame gives what it has. */
    fun copyOfRange(items: Array<String>, from: Int, to: Int): String =
        (from until minOf(to, items.size)).joinToString("") { items[it] }

    /** Hex text (either case) to bytes, two characters per byte. */
    fun hexString2Bytes(hex: String): ByteArray =
        ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
}
