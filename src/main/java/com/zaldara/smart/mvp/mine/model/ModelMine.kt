/*
 * Builds the profile requests on Network's service, passing the timestamp, sign, access token and
 * payload through unchanged. Each method returns the service's Observable for the caller to
 * subscribe to.
 */
package com.zaldara.smart.mvp.mine.model

import com.zaldara.smart.api.Network
import com.zaldara.smart.constant.CommonResultDto
import com.zaldara.smart.mvp.device.model.dto.VersionDto
import com.zaldara.smart.mvp.mine.model.dto.UserDto
import com.zaldara.smart.utils.ioMainThread

import io.reactivex.Observable

import okhttp3.MultipartBody

class  ModelMine {

    //用户信息更新
    fun updateNickName(timestamp: String,  sign: String, access_token: String, nickName: String): Observable<CommonResultDto> {
        return Network.getService().updateNickName(timestamp,sign,access_token,nickName)
            .ioMainThread()
    }

    fun updateUserPic(timestamp: String,  sign: String, access_token: String,userImg: MultipartBody.Part): Observable<CommonResultDto> {
        // No ioMainThread is applied here, unlike the other three requests, so this stream runs on
        // whatever schedulers the subscriber picks.
        return Network.getService().updateUserPic(timestamp,sign,access_token,userImg)
    }

    fun getVersion(timestamp: String,  sign: String, access_token: String, type: String): Observable<VersionDto> {
        return  Network.getService().getVersion(timestamp,sign,access_token,type)
            .ioMainThread()
    }

    fun getUserInfo(timestamp: String,  sign: String, access_token: String): Observable<UserDto> {
        return  Network.getService().getUserInfo(timestamp,sign,access_token)
            .ioMainThread()
    }
}
