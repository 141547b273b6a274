/*
 * Declares the app's HTTP API as a Retrofit interface, covering accounts, user profile, houses,
 * rooms, lock devices, device passwords, cards, fingerprints, unlock logs and device command
 * relay. Every method is a POST that sends caller-supplied timestamp and sign headers. Every
 * endpoint after the first four account calls (register, login, verification code, password
 * update) also sends an accesstoken header. Most calls send form-encoded fields. The avatar upload
 * is multipart, and the user-info, house-list and Bluetooth-list calls send headers only. With
 * Retrofit's RxJava adapter each call returns an Observable that issues the request when
 * subscribed and emits the parsed DTO.
 */
package com.zaldara.smart.api

import com.zaldara.smart.constant.CommonResultDto
import com.zaldara.smart.mvp.device.model.dto.BluetoothDataDto
import com.zaldara.smart.mvp.device.model.dto.CardDto
import com.zaldara.smart.mvp.device.model.dto.DeviceDataDto
import com.zaldara.smart.mvp.device.model.dto.DeviceSnDataDto
import com.zaldara.smart.mvp.device.model.dto.FingerDto
import com.zaldara.smart.mvp.device.model.dto.HouseDto
import com.zaldara.smart.mvp.device.model.dto.LockDto
import com.zaldara.smart.mvp.device.model.dto.LockRecordDto
import com.zaldara.smart.mvp.device.model.dto.PasswordDto
import com.zaldara.smart.mvp.device.model.dto.RoomAddDto
import com.zaldara.smart.mvp.device.model.dto.RoomDto
import com.zaldara.smart.mvp.device.model.dto.RoomListDto
import com.zaldara.smart.mvp.device.model.dto.VersionDto
import com.zaldara.smart.mvp.login.model.dto.LoginDto
import com.zaldara.smart.mvp.mine.model.dto.UserDto
import io.reactivex.Observable
import okhttp3.MultipartBody
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

interface ApiService {

    /**
     * 注册账号
     */
    @FormUrlEncoded
    @POST("registerAccount")
    fun registerAccount(@Header("timestamp") timestamp: String,
                        @Header("sign") sign: String,
                        @Field("username") username:String,
                        @Field("password") password:String ,
                        @Field("code") verCode:String) : Observable<CommonResultDto>

    /**
     * 用户登录
     */
    @FormUrlEncoded
    @POST("login/appLogin")
    fun login(@Header("timestamp") timestamp: String,
              @Header("sign") sign: String,
              @Field("username") username:String,
              @Field("password_sign") password:String,
              @Field("client") type:Int,
              @Field("app_version") app_version:String,
              @Field("app_code") app_code:String) : Observable<LoginDto>

    /**
     * 获取验证码(注册或修改密码时用)
     */
    @FormUrlEncoded
    @POST("getVerCode")
    fun getVerCode(@Header("timestamp") timestamp: String,
                   @Header("sign") sign: String,
                   @Field("USER_NAME") userName:String,
                   @Field("type") type:String) : Observable<CommonResultDto>

    /**
     * 更新密码
     */
    @FormUrlEncoded
    @POST("updatePassword")
    fun updatePassword(@Header("timestamp") timestamp: String,
                       @Header("sign") sign: String,
                       @Field("username") username:String,
                       @Field("code") code:String,
                       @Field("password") password:String,
                       @Field("re_password") re_password:String) : Observable<CommonResultDto>

    /**
     * 更新昵称
     */
    @FormUrlEncoded
    @POST("updateNickName")
    fun updateNickName(@Header("timestamp") timestamp: String,
                       @Header("sign") sign: String,
                       @Header("accesstoken") access_token: String,
                       @Field("nickName") nickName:String) : Observable<CommonResultDto>

    /**
     * 获取用户信息
     */
    @POST("getUserInfo")
    fun getUserInfo(@Header("timestamp") timestamp: String,
                    @Header("sign") sign: String,
                    @Header("accesstoken") access_token: String) : Observable<UserDto>

    /**
     * 更新头像
     */
    @Multipart
    @POST("updateUserPic")
    fun updateUserPic(@Header("timestamp") timestamp: String,
                      @Header("sign") sign: String,
                      @Header("accesstoken") access_token: String,
                      @Part userImg: MultipartBody.Part) : Observable<CommonResultDto>

    /**
     * 查询版本信息
     */
    @FormUrlEncoded
    @POST("devVersion/getVersion")
    fun getVersion(@Header("timestamp") timestamp: String,
                    @Header("sign") sign: String,
                    @Header("accesstoken") access_token: String,
                    @Field("type") type:String) : Observable<VersionDto>

    /**
     * 查询房屋列表
     */
    @POST("house/getHouseList")
    fun getHouseList(@Header("timestamp") timestamp: String,
                   @Header("sign") sign: String,
                   @Header("accesstoken") access_token: String) : Observable<HouseDto>

    /**
     * 条件查询房屋列表
     */
    @FormUrlEncoded
    @POST("house/searchHouse")
    fun searchHouse(@Header("timestamp") timestamp: String,
                   @Header("sign") sign: String,
                   @Header("accesstoken") access_token: String,
                   @Field("searchStr") searchStr: String) : Observable<HouseDto>

    /**
     * 新增房屋
     */
    @FormUrlEncoded
    @POST("house/addHouse")
    fun addHouse(@Header("timestamp") timestamp: String,
                       @Header("sign") sign: String,
                       @Header("accesstoken") access_token: String,
                       @Field("houseName") houseName: String,
                       @Field("houseAddr") houseAddr: String,
                       @Field("houseType") houseType: Int,
                       @Field("roomName") roomName: String) : Observable<CommonResultDto>

    /**
     * 编辑房屋
     */
    @FormUrlEncoded
    @POST("house/updateHouse")
    fun updateHouse(@Header("timestamp") timestamp: String,
                  @Header("sign") sign: String,
                  @Header("accesstoken") access_token: String,
                  @Field("houseId") houseId: Int,
                  @Field("houseName") houseName: String,
                  @Field("houseAddr") houseAddr: String) : Observable<CommonResultDto>

    /**
     * 删除房屋
     */
    @FormUrlEncoded
    @POST("house/delHouseByHouseId")
    fun delHouseByHouseId(@Header("timestamp") timestamp: String,
                    @Header("sign") sign: String,
                    @Header("accesstoken") access_token: String,
                    @Field("houseId") houseId: Int) : Observable<CommonResultDto>

    /**
     * 根据Id查询房屋信息
     */
    @FormUrlEncoded
    @POST("house/findHouseByHouseId")
    fun findHouseByHouseId(@Header("timestamp") timestamp: String,
                     @Header("sign") sign: String,
                     @Header("accesstoken") access_token: String,
                     @Field("houseId") houseId: Int) : Observable<RoomDto>

    /**
     * 查询某房屋下房间列表
     */
    @FormUrlEncoded
    @POST("house/getRoomListByHouseId")
    fun getRoomListByHouseId(@Header("timestamp") timestamp: String,
                         @Header("sign") sign: String,
                         @Header("accesstoken") access_token: String,
                         @Field("houseId") houseId: Int) : Observable<RoomListDto>

    /**
     * 增加房间
     */
    @FormUrlEncoded
    @POST("room/addRoom")
    fun addRoom(@Header("timestamp") timestamp: String,
                             @Header("sign") sign: String,
                             @Header("accesstoken") access_token: String,
                             @Field("houseId") houseId: Int,
                             @Field("roomName") roomName: String) : Observable<RoomAddDto>

    /**
     * 编辑房间信息
     */
    @FormUrlEncoded
    @POST("room/updateRoom")
    fun updateRoom(@Header("timestamp") timestamp: String,
                @Header("sign") sign: String,
                @Header("accesstoken") access_token: String,
                @Field("roomId") roomId: Int,
                @Field("roomName") roomName: String) : Observable<CommonResultDto>

    /**
     * 删除房间信息
     */
    @FormUrlEncoded
    @POST("room/delRoomByRoomId")
    fun delRoomByRoomId(@Header("timestamp") timestamp: String,
                    @Header("sign") sign: String,
                    @Header("accesstoken") access_token: String,
                    @Field("roomId") roomId: Int) : Observable<CommonResultDto>

    /**
     * 查询某房屋下设备列表
     */
    @FormUrlEncoded
    @POST("device/getDeviceList")
    fun getDeviceList(@Header("timestamp") timestamp: String,
                            @Header("sign") sign: String,
                            @Header("accesstoken") access_token: String,
                            @Field("houseId") houseId: Int) : Observable<DeviceDataDto>

    /**
     * 添加配对设备信息
     */
    @FormUrlEncoded
    @POST("device/addDevice")
    fun addDevice(@Header("timestamp") timestamp: String,
                  @Header("sign") sign: String,
                  @Header("accesstoken") access_token: String,
                  @Field("deviceName") deviceName: String,
                  @Field("deviceSn") deviceSn: String,
                  @Field("roomId") roomId: Int,
                  @Field("netUploadNum") netUploadNum: Int,
                  @Field("netUploadTime") netUploadTime: String,
                  @Field("lockOutage") lockOutage: Int,
                  @Field("linkDeviceSn") linkDeviceSn: String,
                  @Field("isPush") isPush: Int,
                  @Field("devType") devType: Int) : Observable<CommonResultDto>

    /**
     * 修改配对设备信息
     */
    @FormUrlEncoded
    @POST("device/updateDevice")
    fun updateDevice(@Header("timestamp") timestamp: String,
                  @Header("sign") sign: String,
                  @Header("accesstoken") access_token: String,
                  @Field("deviceName") deviceName: String,
                  @Field("deviceSn") deviceSn: String,
                  @Field("roomId") roomId: Int,
                  @Field("netUploadNum") netUploadNum: Int,
                  @Field("netUploadTime") netUploadTime: String,
                  @Field("lockOutage") lockOutage: Int,
                  @Field("linkDeviceSn") linkDeviceSn: String,
                  @Field("isPush") isPush: Int) : Observable<CommonResultDto>

    /**
     * 根据设备sn查询设备信息
     */
    @FormUrlEncoded
    @POST("device/getDeviceInfoByDev")
    fun getDeviceInfoByDev(@Header("timestamp") timestamp: String,
                        @Header("sign") sign: String,
                        @Header("accesstoken") access_token: String,
                        @Field("deviceSn") deviceSn: String) : Observable<DeviceSnDataDto>

    /**
     * 根据设备id删除设备信息
     */
    @FormUrlEncoded
    @POST("device/delDeviceInfoByDeviceSn")
    fun delDeviceInfoByDeviceSn(@Header("timestamp") timestamp: String,
                           @Header("sign") sign: String,
                           @Header("accesstoken") access_token: String,
                           @Field("deviceSn") devSn: String) : Observable<CommonResultDto>

    /**
     * 根据设备id查询设备授权信息
     */
    @FormUrlEncoded
    @POST("devicePw/getDevicePassWordsByDevSn")
    fun getDevicePassWordsByDevSn(@Header("timestamp") timestamp: String,
                            @Header("sign") sign: String,
                            @Header("accesstoken") access_token: String,
                            @Field("devSn") devSn: String) : Observable<PasswordDto>

    /**
     * 新增管理员密码
     */
    @FormUrlEncoded
    @POST("devicePw/addAdminDevicePassWord")
    fun addAdminDevicePassWord(@Header("timestamp") timestamp: String,
                               @Header("sign") sign: String,
                               @Header("accesstoken") access_token: String,
                               @Field("devSn") deviceSn: String,
                               @Field("name") name: String,
                               @Field("passwordStr") password: String,
                               @Field("beginTime") startTime: String,
                               @Field("endTime") endTime: String,
                               @Field("state") state: Int) : Observable<CommonResultDto>

    /**
     * 新增授权密码
     */
    @FormUrlEncoded
    @POST("devicePw/addUserDevicePassWord")
    fun addUserDevicePassWord(@Header("timestamp") timestamp: String,
                          @Header("sign") sign: String,
                          @Header("accesstoken") access_token: String,
                          @Field("devSn") deviceSn: String,
                          @Field("name") name: String,
                          @Field("passwordStr") password: String,
                          @Field("beginTime") startTime: String,
                          @Field("endTime") endTime: String,
                          @Field("state") state: Int,
                         @Field("pid") pId: Int) : Observable<CommonResultDto>

    /**
     * 编辑密码
     */
    @FormUrlEncoded
    @POST("devicePw/updateDevicePassWord")
    fun updateDevicePassWord(@Header("timestamp") timestamp: String,
                             @Header("sign") sign: String,
                             @Header("accesstoken") access_token: String,
                             @Field("devSn") deviceSn: String,
                             @Field("name") name: String,
                             @Field("passwordStr") password: String,
                             @Field("beginTime") startTime: String,
                             @Field("endTime") endTime: String,
                             @Field("devPwId") pwId: Int,
                             @Field("state") state: Int) : Observable<CommonResultDto>

    /**
     * 通过pid查询授权密码信息
     */
    @FormUrlEncoded
    @POST("devicePw/getDevicePassWordsByPid")
    fun getDevicePassWordsByPid(@Header("timestamp") timestamp: String,
                                @Header("sign") sign: String,
                                @Header("accesstoken") access_token: String,
                                @Field("pid") pId: Int) : Observable<PasswordDto>

    /**
     * 通过设备id获取设备卡片信息
     */
    @FormUrlEncoded
    @POST("deviceCard/getDeviceCardsByDeviceSn")
    fun getDeviceCardsByDeviceSn(@Header("timestamp") timestamp: String,
                             @Header("sign") sign: String,
                             @Header("accesstoken") access_token: String,
                             @Field("deviceSn") deviceSn: String) : Observable<CardDto>

    /**
     * 通过卡片id删除设备卡片信息
     */
    @FormUrlEncoded
    @POST("deviceCard/delDeviceCardsByDeviceCardId")
    fun delDeviceCardsByDeviceCardId(@Header("timestamp") timestamp: String,
                           @Header("sign") sign: String,
                           @Header("accesstoken") access_token: String,
                           @Field("cardId") cardId: Int) : Observable<CommonResultDto>

    /**
     * 修改卡片信息
     */
    @FormUrlEncoded
    @POST("deviceCard/updateDeviceCard")
    fun updateDeviceCard(@Header("timestamp") timestamp: String,
                         @Header("sign") sign: String,
                         @Header("accesstoken") access_token: String,
                         @Field("cardId") cardId: Int,
                         @Field("state") state: Int,
                         @Field("name") name: String) : Observable<CommonResultDto>

    /**
     * 通过设备新增设备卡片信息
     */
    @FormUrlEncoded
    @POST("deviceCard/addDeviceCard")
    fun addDeviceCard(@Header("timestamp") timestamp: String,
                         @Header("sign") sign: String,
                         @Header("accesstoken") access_token: String,
                         @Field("deviceSn") deviceSn: String,
                         @Field("cardNum") cardNum: String,
                         @Field("name") name: String,
                         @Field("addWay") addWay: String) : Observable<CommonResultDto>

    /**
     * 通过设备id获取设备指纹信息
     */
    @FormUrlEncoded
    @POST("deviceFp/getDeviceFingerprintsBydevSn")
    fun getDeviceFingerprintsBydevSn(@Header("timestamp") timestamp: String,
                                 @Header("sign") sign: String,
                                 @Header("accesstoken") access_token: String,
                                 @Field("devSn") devSn: String) : Observable<FingerDto>

    /**
     * 通过指纹id删除设备指纹信息
     */
    @FormUrlEncoded
    @POST("deviceFp/delDeviceFingerprintsByFingerprintId")
    fun delDeviceFingerprintsByFingerprintId(@Header("timestamp") timestamp: String,
                               @Header("sign") sign: String,
                               @Header("accesstoken") access_token: String,
                               @Field("fpId") fpId: Int) : Observable<CommonResultDto>

    /**
     * 修改指纹信息
     */
    @FormUrlEncoded
    @POST("deviceFp/updateDeviceFingerprintsByFingerprintId")
    fun updateDeviceFingerprintsByFingerprintId(@Header("timestamp") timestamp: String,
                                                @Header("sign") sign: String,
                                                @Header("accesstoken") access_token: String,
                                                @Field("fpId") fpId: Int,
                                                @Field("state") state: Int,
                                                @Field("name") name: String) : Observable<CommonResultDto>

    /**
     * 查询开锁记录
     */
    @FormUrlEncoded
    @POST("openLog/getOpenLogs")
    fun getOpenLogs(@Header("timestamp") timestamp: String,
                    @Header("sign") sign: String,
                    @Header("accesstoken") access_token: String,
                    @Field("devSn") devSn: String,
                    @Field("pageNum") pageNum: Int,
                    @Field("pageDaySize") pageDaySize: Int) : Observable<LockRecordDto>

    /**
     * 删除指定日期的记录
     */
    @FormUrlEncoded
    @POST("openLog/delOpenLogByDate")
    fun delOpenLogByDate(@Header("timestamp") timestamp: String,
                    @Header("sign") sign: String,
                    @Header("accesstoken") access_token: String,
                    @Field("devSn") devSn: String,
                    @Field("dateStr") dateStr: String) : Observable<CommonResultDto>

    /**
     * 查询账号下设备蓝牙信息列表
     */
    @POST("device/getAccountDevBluetoothInfoList")
    fun getAccountDevBluetoothInfoList(@Header("timestamp") timestamp: String,
                             @Header("sign") sign: String,
                             @Header("accesstoken") access_token: String) : Observable<LockDto>

    /**
     * 发送设备通信指令
     */
    @FormUrlEncoded
    @POST("communication/getData")
    fun getData(@Header("timestamp") timestamp: String,
                @Header("sign") sign: String,
                @Header("accesstoken") access_token: String,
                @Field("devSn") devSn: String,
                @Field("cmd") cmd: String) : Observable<BluetoothDataDto>

    /**
     * 发送设备通信指令返回的结果
     */
    @FormUrlEncoded
    @POST("communication/uploadData")
    fun uploadData(@Header("timestamp") timestamp: String,
                @Header("sign") sign: String,
                @Header("accesstoken") access_token: String,
                @Field("devSn") devSn: String,
                @Field("cmd") cmd: String,
                @Field("data") data: String) : Observable<BluetoothDataDto>
}
