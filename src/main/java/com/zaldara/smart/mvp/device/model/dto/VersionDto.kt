/*
 * Holds a version-update response with a message, a numeric code and one nested Version record.
 */
package com.zaldara.smart.mvp.device.model.dto

/**
 * Description : 版本更新实体类
 */
data class VersionDto(var msg: String, var code: Int, var data: Version) {

    /**
     * Lowercase and uppercase fields such as url and URL are separate properties, and equals and
     * componentN follow this declared order.
     */
    data class Version(var is_download:Int,var file_name:String,  var ver_code: Int,
                       var ver_txt:String, var id:Int,var url:String,var update_message:String,var type:String
    , var VER:String,var TYPE:String,var URL:String,var CONTENT:String)
}
