/*
 * Nests two list levels under Serializable data classes: each FRecord pairs one time string with
 * its Record entries.
 */
package com.zaldara.smart.mvp.device.model.dto

import java.io.Serializable

data class OpenDoorRecordItem(
        val data: List<FRecord>
) : Serializable {
    data class FRecord(
            var time:String,
            var data:List<Record>
    ):Serializable{
        /**
         * Every Record property is a mutable String, TIME included.
         */
        data class Record(

                var TITLE: String,
                var CONTENT: String,
                var NAME: String,
                var TYPE: String,
                var TIME: String
        ) : Serializable
    }
}
