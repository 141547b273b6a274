package com.zaldara.smart.utils

import com.zaldara.smart.mvp.device.model.dto.LockOpenRecordDto
import com.zaldara.smart.mvp.device.model.dto.LockRecordDto
import com.zaldara.smart.mvp.device.model.dto.LockRecordItem
import com.zaldara.smart.mvp.device.model.dto.OpenDoorRecordItem

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Date helpers, all in the phone's local time zone. Dates travel as "yyyy-MM-dd" text and as epoch
 * seconds.
 */
object TimeUtil {
    private const val DAY = "yyyy-MM-dd"
    private const val MINUTE = "yyyy-MM-dd HH:mm"
    private const val SECOND = "yyyy-MM-dd HH:mm:ss"

    /**
     * Each call builds a new formatter, because SimpleDateFormat keeps parse state and is not
     * thread-safe; a shared one would break under concurrent use.
     */
    private fun format(pattern: String) = SimpleDateFormat(pattern, Locale.getDefault())

    /**
     * Current time in seconds. Pages append it in hex as the last field of a lock command, and
     * the time-sync command carries nothing else.
     */
    fun getTimeSign(): Long = System.currentTimeMillis() / 1000

    /** Epoch seconds as "yyyy-MM-dd". */
    fun getYearMonthDay(seconds: Int): String = format(DAY).format(Date(seconds * 1000L))

    /** "yyyy-MM-dd" as epoch seconds; text that is no date gives -1. */
    fun getSeconds(date: String): Long =
        try {
            // parse reads only the leading date and ignores trailing text. It is lenient by
            // default, so an out-of-range month or day rolls over instead of failing. The result
            // is local midnight, cut to whole seconds.
            format(DAY).parse(date)!!.time / 1000
        } catch (e: ParseException) {
            -1
        }

    fun getFormatYearMonthDay(calendar: Calendar): String = format(DAY).format(calendar.time)

    /** "yyyy-MM-dd HH:mm": callers read the hour and minute from its last five characters. */
    fun getFormatDate(calendar: Calendar): String = format(MINUTE).format(calendar.time)

    /** "yyyy-MM-dd HH:mm:ss" as epoch milliseconds, in decimal text. */
    fun dateToStamp(s: String): String = format(SECOND).parse(s)!!.time.toString()

    /**
     * Groups the unlock records by the day of their CREAT_TIME, days and records in the order
     * the server sent them. The day text is what lockrecDelete.do takes back as DATE. Gson leaves
     * a field the server omits null, hence orEmpty() on the texts.
     */
    fun convertList(list: List<LockRecordDto.LockRecord>): List<LockRecordItem.FRecord> {
        // Insertion order keeps days in the order their first record arrived. A later record of an
        // earlier day joins that day's group rather than starting a new one.
        val days = LinkedHashMap<String, MutableList<LockRecordItem.FRecord.Record>>()
        for (record in list) {
            // CREAT_TIME.time is in epoch milliseconds. Both the day key and HH:mm:ss are read
            // from it in local time.
            val time = Date(record.CREAT_TIME.time)
            days.getOrPut(format(DAY).format(time)) { ArrayList() }.add(
                LockRecordItem.FRecord.Record(record.LOCKREC_ID.orEmpty(), record.NAME.orEmpty(),
                    record.TYPE.orEmpty(), format("HH:mm:ss").format(time)))
        }
        return days.map { LockRecordItem.FRecord(it.key, it.value) }
    }

    /**
     * The same grouping for alarm messages; the operator name comes from CREAT_TIME.user_name.
     * The day text is what DeleteAlarmMsg.do takes back as DATE.
     */
    fun convertOpenList(list: List<LockOpenRecordDto.LockRecord>): List<OpenDoorRecordItem.FRecord> {
        val days = LinkedHashMap<String, MutableList<OpenDoorRecordItem.FRecord.Record>>()
        for (record in list) {
            val time = Date(record.CREAT_TIME.time)
            days.getOrPut(format(DAY).format(time)) { ArrayList() }.add(
                OpenDoorRecordItem.FRecord.Record(record.TITLE.orEmpty(), record.CONTENT.orEmpty(),
                    record.CREAT_TIME.user_name.orEmpty(), record.TYPE.orEmpty(),
                    format("HH:mm:ss").format(time)))
        }
        return days.map { OpenDoorRecordItem.FRecord(it.key, it.value) }
    }
}
