package com.zaldara.smart.nfc

import android.nfc.NdefMessage
import android.nfc.NdefRecord

import java.nio.charset.Charset
import java.util.Arrays

object NdefMessageParser {
    /**
     * One ParsedNdefRecord per record: a text record gives its text, a URI record its URI, any
     * other record its payload as upper-case hex (for a bare tag, its id).
     */
    fun parse(message: NdefMessage): List<ParsedNdefRecord> = message.records.map { record ->
        val uri = record.toUri()
        when {
            record.tnf == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(record.type, NdefRecord.RTD_TEXT) ->
                TextRecord(record.payload)
            uri != null -> UriRecord(uri.toString())
            else -> RawRecord(record.payload)
        }
    }

    /**
     * Text record payload: a status byte (bit 7 set = UTF-16, low 6 bits = length of the
     * language code), the language code, then the text.
     */
    private class TextRecord(payload: ByteArray) : ParsedNdefRecord {
        private val text: String

        init {
            val status = payload[0].toInt()
            // Only bit 7 chooses the charset; bit 6 is not counted in the length.
            val charset = if (status and 0x80 == 0) Charsets.UTF_8 else Charset.forName("UTF-16")
            // For status 0x02 (UTF-8, a 2-byte language code), the text starts at byte 3.
            val start = 1 + (status and 0x3f)
            text = String(payload, start, payload.size - start, charset)
        }

        override fun getViewText(): String = text
    }

    private class UriRecord(private val uri: String) : ParsedNdefRecord {
        override fun getViewText(): String = uri
    }

    private class RawRecord(private val payload: ByteArray) : ParsedNdefRecord {
        override fun getViewText(): String = payload.joinToString("") { "%02X".format(it) }
    }
}
