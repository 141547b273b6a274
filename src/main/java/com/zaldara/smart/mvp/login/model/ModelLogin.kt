/*
 * Wraps the four account requests of the login flow, passing the caller's arguments unchanged to
 * Network.service and applying ioMainThread to each resulting Observable.
 */
package com.zaldara.smart.mvp.login.model

import com.zaldara.smart.api.Network
import com.zaldara.smart.constant.CommonResultDto
import com.zaldara.smart.mvp.login.model.dto.LoginDto
import com.zaldara.smart.utils.ioMainThread

import io.reactivex.Observable

class ModelLogin {

    /**
     * Each request carries a timestamp and sign from the caller, since none is computed here.
     */
    fun getVerCode(timestamp: String, sign: String, username: String, type: String): Observable<CommonResultDto> {
        return Network.service.getVerCode(timestamp, sign, username,type).ioMainThread()
    }

    /**
     * re_password is forwarded as its own field, and nothing here compares it with password.
     */
    fun updatePassword(timestamp: String, sign: String, username: String, code: String, password: String, re_password: String): Observable<CommonResultDto> {
        return Network.service.updatePassword(timestamp, sign, username, code, password, re_password).ioMainThread()
    }

    fun registerAccount(timestamp: String, sign: String, username: String, password: String, code: String): Observable<CommonResultDto> {
        return Network.service.registerAccount(timestamp, sign, username, password, code).ioMainThread()
    }

    /**
     * Only login emits a LoginDto rather than a CommonResultDto, so its caller receives the user
     * records.
     */
    fun login(timestamp: String, sign: String, username: String, password_sign: String, client: Int, app_version: String, app_code: String): Observable<LoginDto> {
        return Network.service.login(timestamp, sign, username, password_sign, client, app_version, app_code).ioMainThread()
    }
}
