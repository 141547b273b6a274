/*
 * Pairs the profile screen with its presenter: the presenter asks for user info, a nickname
 * change, an avatar upload sent as a multipart part and version info. The view gets a callback for
 * each result, with separate success and failure calls for the avatar.
 */
package com.zaldara.smart.mvp.mine.contract

import com.zaldara.smart.mvp.base.BasePresenter
import com.zaldara.smart.mvp.base.BaseView
import com.zaldara.smart.mvp.device.model.dto.VersionDto
import com.zaldara.smart.mvp.mine.model.dto.UserDto
import okhttp3.MultipartBody

interface MineContract{
    interface IView :BaseView<IPresenter>{
        fun getVersionSuccess(data: VersionDto.Version) //版本更新信息获取成功
        fun getUserSuccess(data: UserDto.User)     //用户信息获取成功
        fun updatePicSuccess()     //个人头像信息更新成功
        fun updatePicFail()            //个人头像更新失败
    }
    interface IPresenter: BasePresenter{
        fun getUserInfo()
        fun updateNickName(nickName: String)
        fun updateUserPic(userImg: MultipartBody.Part)
        fun getVersion(type: String)
    }
}
