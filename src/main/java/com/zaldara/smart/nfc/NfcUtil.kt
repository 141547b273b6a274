package com.zaldara.smart.nfc

import android.content.Intent
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter

object NfcUtil {
    /**
     * The NDEF messages of a discovered tag. A tag without NDEF data gives one message whose only
     * record carries the tag's id, so its card number can still be read. Null when the intent is
     * not about a tag.
     */
    fun getNdefMsg(intent: Intent): Array<NdefMessage>? {
        val action = intent.action
        if (action != NfcAdapter.ACTION_NDEF_DISCOVERED && action != NfcAdapter.ACTION_TECH_DISCOVERED &&
            action != NfcAdapter.ACTION_TAG_DISCOVERED
        ) {
            return null
        }
        val raw = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES)
        if (raw != null && raw.isNotEmpty()) {
            return Array(raw.size) { raw[it] as NdefMessage }
        }
        // A tag without an id still gives one record, with an empty payload.
        val id = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID) ?: ByteArray(0)
        // TNF_UNKNOWN keeps this record out of the text and URI branches of NdefMessageParser, so
        // its id is shown as hex.
        val record = NdefRecord(NdefRecord.TNF_UNKNOWN, ByteArray(0), ByteArray(0), id)
        return arrayOf(NdefMessage(arrayOf(record)))
    }
}
