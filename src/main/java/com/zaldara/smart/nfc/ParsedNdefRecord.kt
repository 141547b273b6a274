package com.zaldara.smart.nfc

/**
 * One NDEF record in the form a page shows it.
 */
interface ParsedNdefRecord {
    /**
     * The text shown for the record; never null.
     */
    fun getViewText(): String
}
