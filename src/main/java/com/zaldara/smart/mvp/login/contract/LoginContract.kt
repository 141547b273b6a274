/*
 * Defines the view and presenter pair for the login flow, in which the view gets a separate
 * success callback for each account operation.
 */
package com.zaldara.smart.mvp.login.contract

import com.zaldara.smart.mvp.base.BasePresenter
import com.zaldara.smart.mvp.base.BaseView
import com.zaldara.smart.mvp.login.model.dto.LoginDto

interface LoginContract {
    interface IView : BaseView<IPresenter> {

        fun getVerCodeSuccess()

        fun registerSuccess()

        fun loginSuccess(login: LoginDto.Login)

        fun updatePasswordSuccess()
    }

    interface IPresenter : BasePresenter
}
