/*
 * Turns each house, room, device, password, fingerprint, card, log and account request from the
 * view into a signed call on ModelDevice, then routes the reply back to the view. Every method
 * runs the same steps: take the current milliseconds as a timestamp string, hash secret +
 * timestamp + secret into a signature, read the stored user name and then the token stored under
 * that name, and subscribe to the model's stream. The reply code picks the view callback: 0 goes
 * to a method-specific success callback, 100 goes to expiredToken, and any other code goes to a
 * failure callback. A stream error prints its stack trace and, in most methods, passes a fixed
 * failure text to onFailMsg. The only state shared across calls is the view and the lazily created
 * model.
 */
@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE") // the build reads android-all's java.* beside the JDK's modules
package com.zaldara.smart.mvp.device.presenter

import com.zaldara.smart.mvp.device.contract.DeviceContract
import com.zaldara.smart.mvp.device.model.ModelDevice
import com.zaldara.smart.utils.Encryption
import com.zaldara.smart.utils.SharedPreferencesUtils
import io.reactivex.functions.Consumer
import okhttp3.MultipartBody

//签名密钥
private const val SIGN_STR = "YOUR_SIGN_SECRET"

/**
 * Description: 设备管理Presenter
 * 接口返回码: 0 成功, 100 token过期, 其他为失败
 */
class DevicePresenter(private val view: DeviceContract.IView) : DeviceContract.IPresenter {

    /**
     * Built on first use, so creating the presenter does not build the model; after that, this one
     * instance serves every request the presenter sends.
     */
    private val modelDevice: ModelDevice by lazy { ModelDevice() }

    /**
     * Creates a house and its first room in one request; the house type travels as an Int and the
     * room name as a separate string.
     */
    override fun addHouse(houseName: String, houseAddr: String, houseType: Int, roomName: String) {
        //生成系统毫秒数
        val millis = System.currentTimeMillis()
        //生成时间戳
        val time = millis.toString()
        //生成签名
        val sign = Encryption.getMd5(SIGN_STR + time + SIGN_STR)
        // Two-step lookup: the value saved under "USER_NAME" becomes the key for the second read,
        // so the token is found only if it was stored under that same user name; the same pattern
        // repeats in every method below.
        val accessAccount = SharedPreferencesUtils.getString("USER_NAME")
        val accessToken = SharedPreferencesUtils.getString(accessAccount)
        // time and sign come from the same millis value, so the signature covers exactly the
        // string sent as the timestamp; for example, millis 1234 gives time "1234" and the hash
        // input secret + "1234" + secret.
        modelDevice.addHouse(time, sign, accessToken, houseName, houseAddr, houseType, roomName)
                .subscribe(Consumer {
                    // On code 0 a fixed success text is shown; the reply's data is not read for
                    // this request.
                    when (it.code) {
                        0 -> view.onSuccess("房屋添加成功")
                        100 -> view.expiredToken(it.msg)
                        else -> view.onFailMsg(it.msg)
                    }
                }, Consumer {
                    // Reached when the stream itself fails and there is no reply object, so the
                    // text shown is fixed rather than it.msg.
                    it.printStackTrace()
                    view.onFailMsg("房屋添加失败,请稍候再试!")
                })
    }

    /**
     * Each call recomputes time and sign rather than reusing earlier ones, so two requests made in
     * the same millisecond produce the same signature and later requests produce different ones.
     */
    override fun getDeviceList(houseId: Int) {
        //生成系统毫秒数
        val millis = System.currentTimeMillis()
        //生成时间戳
        val time = millis.toString()
        //生成签名
        val sign = Encryption.getMd5(SIGN_STR + time + SIGN_STR)
        val accessAccount = SharedPreferencesUtils.getString("USER_NAME")
        val accessToken = SharedPreferencesUtils.getString(accessAccount)
        modelDevice.getDeviceList(time, sign, accessToken, houseId)
                .subscribe(Consumer {
                    when (it.code) {
                        // The device list in the reply data is handed to the view as is; no
                        // sorting or filtering happens here.
                        0 -> view.getDeviceListSuccess(it.data)
                        // Code 100 is matched before the else branch, so an expired session goes
                        // to expiredToken instead of being shown as an ordinary failure.
                        100 -> view.expiredToken(it.msg)
                        else -> view.onFailMsg(it.msg)
                    }
                }, Consumer {
                    it.printStackTrace()
                    view.onFailMsg("设备列表获取失败,请稍候再试!")
                })
    }

    /**
     * Looks up one device by its serial string; the serial is passed to the model unchanged.
     */
    override fun getDeviceInfoByDev(deviceSn: String) {
        //生成系统毫秒数
        val millis = System.currentTimeMillis()
        //生成时间戳
        val time = millis.toString()
        //生成签名
        val sign = Encryption.getMd5(SIGN_STR + time + SIGN_STR)
        val accessAccount = SharedPreferencesUtils.getString("USER_NAME")
        val accessToken = SharedPreferencesUtils.getString(accessAccount)
        modelDevice.getDeviceInfoByDev(time, sign, accessToken, deviceSn)
                .subscribe(Consumer {
                    when (it.code) {
                        // On code 0 the reply data goes to getDeviceInfoByDevSuccess, the callback
                        // this request alone uses.
                        0 -> view.getDeviceInfoByDevSuccess(it.data)
                        100 -> view.expiredToken(it.msg)
                        else -> view.onFailMsg(it.msg)
                    }
                }, Consumer {
                    it.printStackTrace()
                    view.onFailMsg("设备信息获取失败,请稍候再试!")
                })
    }

    /**
     * Loads the rooms of one house; the house id is sent as given, with no range check here.
     */
    override fun getRoomListByHouseId(houseId: Int) {
        //生成系统毫秒数
        val millis = System.currentTimeMillis()
        //生成时间戳
        val time = millis.toString()
        //生成签名
        val sign = Encryption.getMd5(SIGN_STR + time + SIGN_STR)
        val accessAccount = SharedPreferencesUtils.getString("USER_NAME")
        val accessToken = SharedPreferencesUtils.getString(accessAccount)
        modelDevice.getRoomListByHouseId(time, sign, accessToken, houseId)
                .subscribe(Consumer {
                    when (it.code) {
                        // The room list from the reply data goes straight to
                        // getRoomListByHouseIdSuccess.
                        0 -> view.getRoomListByHouseIdSuccess(it.data)
                        100 -> view.expiredToken(it.msg)
                        else -> view.onFailMsg(it.msg)
                    }
                }, Consumer {
                    it.printStackTrace()
                    // The fixed text here does not name rooms; getDeviceCardsByDeviceSn,
                    // getDeviceFingerprintsBydevSn, getVersion, getData and
                    // getAccountDevBluetoothInfoList use the same text for a stream error.
                    view.onFailMsg("数据获取失败,请稍候再试!")
                })
    }

    /**
     * Registers a device with its room, upload count and time, lock outage value, linked serial,
     * push flag and type; these nine values follow time, sign and token in the model call.
     */
    override fun addDevice(deviceName: String, deviceSn: String, roomId: Int, netUploadNum: Int, netUploadTime: String, lockOutage: Int, linkDeviceSn: String,isPush:Int,devType:Int) {
        //生成系统毫秒数
        val millis = System.currentTimeMillis()
        //生成时间戳
        val time = millis.toString()
        //生成签名
        val sign = Encryption.getMd5(SIGN_STR + time + SIGN_STR)
        val accessAccount = SharedPreferencesUtils.getString("USER_NAME")
        val accessToken = SharedPreferencesUtils.getString(accessAccount)
        // The model takes positional arguments, so swapping two Int values such as roomId and
        // netUploadNum, or isPush and devType, would still compile but send wrong data.
        modelDevice.addDevice(time, sign, accessToken, deviceName, deviceSn, roomId, netUploadNum, netUploadTime, lockOutage, linkDeviceSn,isPush,devType)
                .subscribe(Consumer {
                    when (it.code) {
                        // A success reply shows a fixed text; any returned device data is not
                        // passed on.
                        0 -> view.onSuccess("设备添加成功")
                        100 -> view.expiredToken(it.msg)
                        else -> view.onFailMsg(it.msg)
                    }
                }, Consumer {
                    it.printStackTrace()
                    view.onFailMsg("房屋添加失败,请稍候再试!")
                })
    }

    /**
     * Lists the passwords of one device by serial; it shares getPasswordSuccess with
     * getDevicePassWordsByPid, so the view gets the same callback whichever key was used.
     */
    override fun getDevicePassWordsByDevSn(devSn: String) {
        //生成系统毫秒数
        val millis = System.currentTimeMillis()
        //生成时间戳
        val time = millis.toString()
        //生成签名
        val sign = Encryption.getMd5(SIGN_STR + time + SIGN_STR)
        val accessAccount = SharedPreferencesUtils.getString("USER_NAME")
        val accessToken = SharedPreferencesUtils.getString(accessAccount)
        // devSn is the only lookup value sent besides the shared time, sign and token.
        modelDevice.getDevicePassWordsByDevSn(time, sign, accessToken, devSn)
                .subscribe(Consumer {
                    when (it.code) {
                        0 -> view.getPasswordSuccess(it.data)
                        100 -> view.expiredToken(it.msg)
                        else -> view.onFailMsg(it.msg)
                    }
                }, Consumer {
                    it.printStackTrace()
                    view.onFailMsg("列表获取失败,请稍候再试!")
                })
    }

    /**
     * Same flow as getDevicePassWordsByDevSn, but keyed by the Int pid instead of the serial
     * string.
     */
    override fun getDevicePassWordsByPid(pid: Int) {
        //生成系统毫秒数
        val millis = System.currentTimeMillis()
        //生成时间戳
        val time = millis.toString()
        //生成签名
        val sign = Encryption.getMd5(SIGN_STR + time + SIGN_STR)
        val accessAccount = SharedPreferencesUtils.getString("USER_NAME")
        val accessToken = SharedPreferencesUtils.getString(accessAccount)
        modelDevice.getDevicePassWordsByPid(time, sign, accessToken, pid)
                .subscribe(Consumer {
                    when (it.code) {
                        // Both password-list requests end here on code 0, so the view cannot tell
                        // from the callback which lookup produced the data.
                        0 -> view.getPasswordSuccess(it.data)
                        100 -> view.expiredToken(it.msg)
                        else -> view.onFailMsg(it.msg)
                    }
                }, Consumer {
                    it.printStackTrace()
                    view.onFailMsg("列表获取失败,请稍候再试!")
                })
    }

    /**
     * Adds an admin password with a name, the password text, a begin and end time string, and a
     * state flag; unlike addUserDevicePassWord, no pid is sent.
     */
    override fun addAdminDevicePassWord(devSn: String, name: String, passwordStr: String, beginTime: String, endTime: String, state: Int) {
        //生成系统毫秒数
        val millis = System.currentTimeMillis()
        //生成时间戳
        val time = millis.toString()
        //生成签名
        val sign = Encryption.getMd5(SIGN_STR + time + SIGN_STR)
        val accessAccount = SharedPreferencesUtils.getString("USER_NAME")
        val accessToken = SharedPreferencesUtils.getString(accessAccount)
        // beginTime and endTime are sent as the strings given; this presenter neither parses them
        // nor checks that begin comes before end.
        modelDevice.addAdminDevicePassWord(time, sign, accessToken, devSn, name, passwordStr, beginTime, endTime, state)
                .subscribe(Consumer {
                    when (it.code) {
                        0 -> view.onSuccess("管理员密码添加成功")
                        100 -> view.expiredToken(it.msg)
                        else -> view.onFailMsg(it.msg)
                    }
                }, Consumer {
                    it.printStackTrace()
                    view.onFailMsg("密码添加失败,请稍候再试!")
                })
    }

    /**
     * Same request as addAdminDevicePassWord plus pid, which is sent last after state.
     */
    override fun addUserDevicePassWord(devSn: String, name: String, passwordStr: String, beginTime: String, endTime: String, state: Int, pid: Int) {
        //生成系统毫秒数
        val millis = System.currentTimeMillis()
        //生成时间戳
        val time = millis.toString()
        //生成签名
        val sign = Encryption.getMd5(SIGN_STR + time + SIGN_STR)
        val accessAccount = SharedPreferencesUtils.getString("USER_NAME")
        val accessToken = SharedPreferencesUtils.getString(accessAccount)
        modelDevice.addUserDevicePassWord(time, sign, accessToken, devSn, name, passwordStr, beginTime, endTime, state, pid)
                .subscribe(Consumer {
                    when (it.code) {
                        // The success text differs from the admin version, so the view can show
                        // which kind of password was added.
                        0 -> view.onSuccess("用户密码添加成功")
                        100 -> view.expiredToken(it.msg)
                        else -> view.onFailMsg(it.msg)
                    }
                }, Consumer {
                    it.printStackTrace()
                    view.onFailMsg("密码添加失败,请稍候再试!")
                })
    }

    /**
     * Replaces a stored password; devPwID identifies which entry is changed and is sent after
     * endTime and before state.
     */
    override fun updateDevicePassWord(devSn: String, name: String, passwordStr: String, beginTime: String, endTime: String, devPwID: Int, state: Int) {
        //生成系统毫秒数
        val millis = System.currentTimeMillis()
        //生成时间戳
        val time = millis.toString()
        //生成签名
        val sign = Encryption.getMd5(SIGN_STR + time + SIGN_STR)
        val accessAccount = SharedPreferencesUtils.getString("USER_NAME")
        val accessToken = SharedPreferencesUtils.getString(accessAccount)
        // The model call keeps the parameter order of this method, so time, sign and token come
        // first and state comes last.
        modelDevice.updateDevicePassWord(time, sign, accessToken, devSn, name, passwordStr, beginTime, endTime, devPwID, state)
                .subscribe(Consumer {
                    when (it.code) {
                        0 -> view.onSuccess("密码更新成功")
                        100 -> view.expiredToken(it.msg)
                        else -> view.onFailMsg(it.msg)
                    }
                }, Consumer {
                    it.printStackTrace()
                    view.onFailMsg("密码更新失败,请稍候再试!")
                })
    }

    /**
     * Same fields as addDevice except devType, which this update does not send; the device is
     * identified by deviceSn.
     */
    override fun updateDevice(deviceName: String, deviceSn: String, roomId: Int, netUploadNum: Int, netUploadTime: String, lockOutage: Int, linkDeviceSn: String,isPush:Int) {
        //生成系统毫秒数
        val millis = System.currentTimeMillis()
        //生成时间戳
        val time = millis.toString()
        //生成签名
        val sign = Encryption.getMd5(SIGN_STR + time + SIGN_STR)
        val accessAccount = SharedPreferencesUtils.getString("USER_NAME")
        val accessToken = SharedPreferencesUtils.getString(accessAccount)
        // The eight device values follow time, sign and token in the order this method receives
        // them.
        modelDevice.updateDevice(time, sign, accessToken, deviceName, deviceSn, roomId, netUploadNum, netUploadTime, lockOutage, linkDeviceSn,isPush)
                .subscribe(Consumer {
                    when (it.code) {
                        0 -> view.onSuccess("设备更新成功")
                        100 -> view.expiredToken(it.msg)
                        else -> view.onFailMsg(it.msg)
                    }
                }, Consumer {
                    it.printStackTrace()
                    view.onFailMsg("操作失败,请稍候再试!")
                })
    }

    /**
     * Deletes one room by id; the view is told only that the delete succeeded.
     */
    override fun delRoomByRoomId(roomId: Int) {
        //生成系统毫秒数
        val millis = System.currentTimeMillis()
        //生成时间戳
        val time = millis.toString()
        //生成签名
        val sign = Encryption.getMd5(SIGN_STR + time + SIGN_STR)
        val accessAccount = SharedPreferencesUtils.getString("USER_NAME")
        val accessToken = SharedPreferencesUtils.getString(accessAccount)
        modelDevice.delRoomByRoomId(time, sign, accessToken, roomId)
                .subscribe(Consumer {
                    when (it.code) {
                        // delRoomSuccess takes no argument, so the reply data is not read on code
                        // 0.
                        0 -> view.delRoomSuccess()
                        100 -> view.expiredToken(it.msg)
                        else -> view.onFailMsg(it.msg)
                    }
                }, Consumer {
                    it.printStackTrace()
                    view.onFailMsg("房屋添加失败,请稍候再试!")
                })
    }

    /**
     * Creates a room in an existing house by id and name.
     */
    override fun addRoom(houseId: Int, roomName: String) {
        //生成系统毫秒数
        val millis = System.currentTimeMillis()
        //生成时间戳
        val time = millis.toString()
        //生成签名
        val sign = Encryption.getMd5(SIGN_STR + time + SIGN_STR)
        val accessAccount = SharedPreferencesUtils.getString("USER_NAME")
        val accessToken = SharedPreferencesUtils.getString(accessAccount)
        modelDevice.addRoom(time, sign, accessToken, houseId, roomName)
                .subscribe(Consumer {
                    when (it.code) {
                        // The reply data from a new room goes to addRoomSuccess, so the view
                        // receives what the server returned rather than a room built here.
                        0 -> view.addRoomSuccess(it.data)
                        100 -> view.expiredToken(it.msg)
                        else -> view.onFailMsg(it.msg)
                    }
                }, Consumer {
                    it.printStackTrace()
                    view.onFailMsg("")
                })
    }

    /**
     * Renames a house and changes its address; the house id selects which house is changed.
     */
    override fun updateHouse(houseId: Int, houseName: String, houseAddr: String) {
        //生成系统毫秒数
        val millis = System.currentTimeMillis()
        //生成时间戳
        val time = millis.toString()
        //生成签名
        val sign = Encryption.getMd5(SIGN_STR + time + SIGN_STR)
        val accessAccount = SharedPreferencesUtils.getString("USER_NAME")
        val accessToken = SharedPreferencesUtils.getString(accessAccount)
        modelDevice.updateHouse(time, sign, accessToken, houseId, houseName, houseAddr)
                .subscribe(Consumer {
                    when (it.code) {
                        // A success reply shows a fixed text; the view is given no updated house
                        // data.
                        0 -> view.onSuccess("房屋更新成功")
                        100 -> view.expiredToken(it.msg)
                        else -> view.onFailMsg(it.msg)
                    }
                }, Consumer {
                    it.printStackTrace()
                    view.onFailMsg("房屋更新失败,请稍候再试!")
                })
    }

    /**
     * Renames one room by id.
     */
    override fun updateRoom(roomId: Int, roomName: String) {
        //生成系统毫秒数
        val millis = System.currentTimeMillis()
        //生成时间戳
        val time = millis.toString()
        //生成签名
        val sign = Encryption.getMd5(SIGN_STR + time + SIGN_STR)
        val accessAccount = SharedPreferencesUtils.getString("USER_NAME")
        val accessToken = SharedPreferencesUtils.getString(accessAccount)
        modelDevice.updateRoom(time, sign, accessToken, roomId, roomName)
                .subscribe(Consumer {
                    when (it.code) {
                        // Code 0 still calls onSuccess, so the view's success handling runs for a
                        // rename as it does for other updates.
                        0 -> view.onSuccess("")
                        100 -> view.expiredToken(it.msg)
                        else -> view.onFailMsg(it.msg)
                    }
                }, Consumer {
                    it.printStackTrace()
                })
    }

    /**
     * Loads one house by id, but only its rooms reach the view.
     */
    override fun findHouseByHouseId(houseId: Int) {
        //生成系统毫秒数
        val millis = System.currentTimeMillis()
        //生成时间戳
        val time = millis.toString()
        //生成签名
        val sign = Encryption.getMd5(SIGN_STR + time + SIGN_STR)
        val accessAccount = SharedPreferencesUtils.getString("USER_NAME")
        val accessToken = SharedPreferencesUtils.getString(accessAccount)
        modelDevice.findHouseByHouseId(time, sign, accessToken, houseId)
                .subscribe(Consumer {
                    when (it.code) {
                        // it.data.rooms is read here, so only the rooms list is passed on and the
                        // rest of the house record is dropped.
                        0 -> view.findHouseByIdSuccess(it.data.rooms)
                        100 -> view.expiredToken(it.msg)
                        else -> view.onFailMsg(it.msg)
                    }
                }, Consumer {
                    it.printStackTrace()
                    view.onFailMsg("房屋信息获取失败,请稍候再试!")
                })
    }

    /**
     * Loads every house for the signed-in account; no paging or filter value is sent.
     */
    override fun getHouseList() {
        //生成系统毫秒数
        val millis = System.currentTimeMillis()
        //生成时间戳
        val time = millis.toString()
        //生成签名
        val sign = Encryption.getMd5(SIGN_STR + time + SIGN_STR)
        val accessAccount = SharedPreferencesUtils.getString("USER_NAME")
        val accessToken = SharedPreferencesUtils.getString(accessAccount)
        modelDevice.getHouseList(time, sign, accessToken)
                .subscribe(Consumer {
                    when (it.code) {
                        // searchHouse uses the same callback, so the view fills one house list
                        // from either a full load or a search.
                        0 -> view.getHouseListSuccess(it.data)
                        100 -> view.expiredToken(it.msg)
                        else -> view.onFailMsg(it.msg)
                    }
                }, Consumer {
                    it.printStackTrace()
                    view.onFailMsg("列表获取失败,请稍候再试!")
                })
    }

    /**
     * Deletes one fingerprint by id.
     */
    override fun delDeviceFingerprintsByFingerprintId(fpId: Int) {
        //生成系统毫秒数
        val millis = System.currentTimeMillis()
        //生成时间戳
        val time = millis.toString()
        //生成签名
        val sign = Encryption.getMd5(SIGN_STR + time + SIGN_STR)
        val accessAccount = SharedPreferencesUtils.getString("USER_NAME")
        val accessToken = SharedPreferencesUtils.getString(accessAccount)
        // Only fpId identifies the fingerprint; no device serial is sent with it.
        modelDevice.delDeviceFingerprintsByFingerprintId(time, sign, accessToken, fpId)
                .subscribe(Consumer {
                    when (it.code) {
                        0 -> view.onSuccess("指纹删除成功")
                        100 -> view.expiredToken(it.msg)
                        else -> view.onFailMsg(it.msg)
                    }
                }, Consumer {
                    it.printStackTrace()
                    view.onFailMsg("指纹删除失败,请稍候再试!")
                })
    }

    /**
     * Changes the state and name of one fingerprint by id; both values are sent even when only one
     * of them changes.
     */
    override fun updateDeviceFingerprintsByFingerprintId(fpId: Int, state: Int, name: String) {
        //生成系统毫秒数
        val millis = System.currentTimeMillis()
        //生成时间戳
        val time = millis.toString()
        //生成签名
        val sign = Encryption.getMd5(SIGN_STR + time + SIGN_STR)
        val accessAccount = SharedPreferencesUtils.getString("USER_NAME")
        val accessToken = SharedPreferencesUtils.getString(accessAccount)
        modelDevice.updateDeviceFingerprintsByFingerprintId(time, sign, accessToken, fpId, state, name)
                .subscribe(Consumer {
                    when (it.code) {
                        // Success shows a fixed text; the view must reload the fingerprint list
                        // itself to show the change.
                        0 -> view.onSuccess("指纹更新成功")
                        100 -> view.expiredToken(it.msg)
                        else -> view.onFailMsg(it.msg)
                    }
                }, Consumer {
                    it.printStackTrace()
                    view.onFailMsg("指纹更新失败,请稍候再试!")
                })
    }

    /**
     * Same shape as updateDeviceFingerprintsByFingerprintId, but for a card id.
     */
    override fun updateDeviceCard(cardId: Int, state: Int, name: String) {
        //生成系统毫秒数
        val millis = System.currentTimeMillis()
        //生成时间戳
        val time = millis.toString()
        //生成签名
        val sign = Encryption.getMd5(SIGN_STR + time + SIGN_STR)
        val accessAccount = SharedPreferencesUtils.getString("USER_NAME")
        val accessToken = SharedPreferencesUtils.getString(accessAccount)
        // cardId, state and name follow the token in that order.
        modelDevice.updateDeviceCard(time, sign, accessToken, cardId, state, name)
                .subscribe(Consumer {
                    when (it.code) {
                        0 -> view.onSuccess("更新成功")
                        100 -> view.expiredToken(it.msg)
                        else -> view.onFailMsg(it.msg)
                    }
                }, Consumer {
                    it.printStackTrace()
                    view.onFailMsg("更新失败,请稍候再试!")
                })
    }

    /**
     * Adds a card to a device; cardNum and addWay are sent as strings without checks here.
     */
    override fun addDeviceCard(deviceSn: String, cardNum: String, name: String, addWay: String) {
        //生成系统毫秒数
        val millis = System.currentTimeMillis()
        //生成时间戳
        val time = millis.toString()
        //生成签名
        val sign = Encryption.getMd5(SIGN_STR + time + SIGN_STR)
        val accessAccount = SharedPreferencesUtils.getString("USER_NAME")
        val accessToken = SharedPreferencesUtils.getString(accessAccount)
        // deviceSn comes first, so the card is tied to that device.
        modelDevice.addDeviceCard(time, sign, accessToken, deviceSn, cardNum, name, addWay)
                .subscribe(Consumer {
                    when (it.code) {
                        0 -> view.onSuccess("卡片添加成功")
                        100 -> view.expiredToken(it.msg)
                        else -> view.onFailMsg(it.msg)
                    }
                }, Consumer {
                    it.printStackTrace()
                    view.onFailMsg("卡片添加失败,请稍候再试!")
                })
    }

    /**
     * Deletes a whole house by id.
     */
    override fun delHouseByHouseId(houseId: Int) {
        //生成系统毫秒数
        val millis = System.currentTimeMillis()
        //生成时间戳
        val time = millis.toString()
        //生成签名
        val sign = Encryption.getMd5(SIGN_STR + time + SIGN_STR)
        val accessAccount = SharedPreferencesUtils.getString("USER_NAME")
        val accessToken = SharedPreferencesUtils.getString(accessAccount)
        modelDevice.delHouseByHouseId(time, sign, accessToken, houseId)
                .subscribe(Consumer {
                    when (it.code) {
                        // The success text is generic, the same one delDeviceCardsByDeviceCardId
                        // uses.
                        0 -> view.onSuccess("删除成功")
                        100 -> view.expiredToken(it.msg)
                        else -> view.onFailMsg(it.msg)
                    }
                }, Consumer {
                    it.printStackTrace()
                    view.onFailMsg("删除失败,请稍候再试!")
                })
    }

    /**
     * Deletes one card by id; only the id is sent.
     */
    override fun delDeviceCardsByDeviceCardId(cardId: Int) {
        //生成系统毫秒数
        val millis = System.currentTimeMillis()
        //生成时间戳
        val time = millis.toString()
        //生成签名
        val sign = Encryption.getMd5(SIGN_STR + time + SIGN_STR)
        val accessAccount = SharedPreferencesUtils.getString("USER_NAME")
        val accessToken = SharedPreferencesUtils.getString(accessAccount)
        modelDevice.delDeviceCardsByDeviceCardId(time, sign, accessToken, cardId)
                .subscribe(Consumer {
                    when (it.code) {
                        0 -> view.onSuccess("删除成功")
                        100 -> view.expiredToken(it.msg)
                        else -> view.onFailMsg(it.msg)
                    }
                }, Consumer {
                    it.printStackTrace()
                    view.onFailMsg("删除失败,请稍候再试!")
                })
    }

    /**
     * Lists the cards of one device by serial.
     */
    override fun getDeviceCardsByDeviceSn(deviceSn: String) {
        //生成系统毫秒数
        val millis = System.currentTimeMillis()
        //生成时间戳
        val time = millis.toString()
        //生成签名
        val sign = Encryption.getMd5(SIGN_STR + time + SIGN_STR)
        val accessAccount = SharedPreferencesUtils.getString("USER_NAME")
        val accessToken = SharedPreferencesUtils.getString(accessAccount)
        modelDevice.getDeviceCardsByDeviceSn(time, sign, accessToken, deviceSn)
                .subscribe(Consumer {
                    when (it.code) {
                        // The card list in the reply data goes to getCardSuccess unchanged.
                        0 -> view.getCardSuccess(it.data)
                        100 -> view.expiredToken(it.msg)
                        else -> view.onFailMsg(it.msg)
                    }
                }, Consumer {
                    it.printStackTrace()
                    view.onFailMsg("数据获取失败,请稍候再试!")
                })
    }

    /**
     * Deletes a device by serial; this request does not take a room or house id.
     */
    override fun delDeviceInfoByDeviceSn(devSn: String) {
        //生成系统毫秒数
        val millis = System.currentTimeMillis()
        //生成时间戳
        val time = millis.toString()
        //生成签名
        val sign = Encryption.getMd5(SIGN_STR + time + SIGN_STR)
        val accessAccount = SharedPreferencesUtils.getString("USER_NAME")
        val accessToken = SharedPreferencesUtils.getString(accessAccount)
        modelDevice.delDeviceInfoByDeviceSn(time, sign, accessToken, devSn)
                .subscribe(Consumer {
                    when (it.code) {
                        // A success reply shows a fixed text; the view is not told which serial
                        // was removed.
                        0 -> view.onSuccess("设备删除成功")
                        100 -> view.expiredToken(it.msg)
                        else -> view.onFailMsg(it.msg)
                    }
                }, Consumer {
                    it.printStackTrace()
                    view.onFailMsg("设备删除失败,请稍候再试!")
                })
    }

    /**
     * Lists the fingerprints of one device by serial.
     */
    override fun getDeviceFingerprintsBydevSn(devSn: String) {
        //生成系统毫秒数
        val millis = System.currentTimeMillis()
        //生成时间戳
        val time = millis.toString()
        //生成签名
        val sign = Encryption.getMd5(SIGN_STR + time + SIGN_STR)
        val accessAccount = SharedPreferencesUtils.getString("USER_NAME")
        val accessToken = SharedPreferencesUtils.getString(accessAccount)
        modelDevice.getDeviceFingerprintsBydevSn(time, sign, accessToken, devSn)
                .subscribe(Consumer {
                    when (it.code) {
                        // The fingerprint list in the reply data goes to getFingerSuccess
                        // unchanged.
                        0 -> view.getFingerSuccess(it.data)
                        100 -> view.expiredToken(it.msg)
                        else -> view.onFailMsg(it.msg)
                    }
                }, Consumer {
                    it.printStackTrace()
                    view.onFailMsg("数据获取失败,请稍候再试!")
                })
    }

    /**
     * Asks for version data for the given type string, which is passed through as given.
     */
    override fun getVersion(type: String) {
        //生成系统毫秒数
        val millis = System.currentTimeMillis()
        //生成时间戳
        val time = millis.toString()
        //生成签名
        val sign = Encryption.getMd5(SIGN_STR + time + SIGN_STR)
        val accessAccount = SharedPreferencesUtils.getString("USER_NAME")
        val accessToken = SharedPreferencesUtils.getString(accessAccount)
        modelDevice.getVersion(time, sign, accessToken, type)
                .subscribe(Consumer {
                    when (it.code) {
                        // The whole reply data goes to getVersionSuccess; any comparison with the
                        // installed version is left to the view.
                        0 -> view.getVersionSuccess(it.data)
                        100 -> view.expiredToken(it.msg)
                        else -> view.onFailMsg(it.msg)
                    }
                }, Consumer {
                    it.printStackTrace()
                    view.onFailMsg("数据获取失败,请稍候再试!")
                })
    }

    /**
     * Changes the account nick name; the name is sent as given.
     */
    override fun updateNickName(nickName: String) {
        //生成系统毫秒数
        val millis = System.currentTimeMillis()
        //生成时间戳
        val time = millis.toString()
        //生成签名
        val sign = Encryption.getMd5(SIGN_STR + time + SIGN_STR)
        val accessAccount = SharedPreferencesUtils.getString("USER_NAME")
        val accessToken = SharedPreferencesUtils.getString(accessAccount)
        modelDevice.updateNickName(time, sign, accessToken, nickName)
                .subscribe(Consumer {
                    when (it.code) {
                        // Success shows a fixed text, so the view must update any shown name
                        // itself.
                        0 -> view.onSuccess("信息更新成功")
                        100 -> view.expiredToken(it.msg)
                        else -> view.onFailMsg(it.msg)
                    }
                }, Consumer {
                    it.printStackTrace()
                    view.onFailMsg("信息更新失败,请稍候再试!")
                })
    }

    /**
     * Uploads a new user picture as one multipart part, signed the same way as every other
     * request.
     */
    override fun updateUserPic(userImg: MultipartBody.Part) {
        //生成系统毫秒数
        val millis = System.currentTimeMillis()
        //生成时间戳
        val time = millis.toString()
        //生成签名
        val sign = Encryption.getMd5(SIGN_STR + time + SIGN_STR)
        val accessAccount = SharedPreferencesUtils.getString("USER_NAME")
        val accessToken = SharedPreferencesUtils.getString(accessAccount)
        modelDevice.updateUserPic(time, sign, accessToken, userImg)
                .subscribe(Consumer {
                    when (it.code) {
                        // Success and failure here carry no data: updatePicSuccess and
                        // updatePicFail take no argument, unlike the other methods, which pass the
                        // reply data or it.msg.
                        0 -> view.updatePicSuccess()
                        100 -> view.expiredToken(it.msg)
                        else -> view.updatePicFail()
                    }
                }, Consumer {
                    it.printStackTrace()
                    // A stream error goes to onFailMsg with fixed text instead of updatePicFail,
                    // so the view must handle both paths for a failed upload.
                    view.onFailMsg("操作失败,请稍后再试")
                })
    }

    /**
     * Searches houses by a text string; the search text is sent as given, so its matching rules
     * are not applied here.
     */
    override fun searchHouse(searchStr: String) {
        //生成系统毫秒数
        val millis = System.currentTimeMillis()
        //生成时间戳
        val time = millis.toString()
        //生成签名
        val sign = Encryption.getMd5(SIGN_STR + time + SIGN_STR)
        val accessAccount = SharedPreferencesUtils.getString("USER_NAME")
        val accessToken = SharedPreferencesUtils.getString(accessAccount)
        modelDevice.searchHouse(time, sign, accessToken, searchStr)
                .subscribe(Consumer {
                    when (it.code) {
                        // Results reuse getHouseListSuccess, so a search replaces the shown list
                        // the same way a full load does.
                        0 -> view.getHouseListSuccess(it.data)
                        100 -> view.expiredToken(it.msg)
                        else -> view.onFailMsg(it.msg)
                    }
                }, Consumer {
                    it.printStackTrace()
                    view.onFailMsg("获取失败,请稍候再试!")
                })
    }

    /**
     * Deletes the open records of one device for the date string given; the date format is not
     * checked here.
     */
    override fun delOpenLogByDate(devSn: String, dateStr: String) {
        //生成系统毫秒数
        val millis = System.currentTimeMillis()
        //生成时间戳
        val time = millis.toString()
        //生成签名
        val sign = Encryption.getMd5(SIGN_STR + time + SIGN_STR)
        val accessAccount = SharedPreferencesUtils.getString("USER_NAME")
        val accessToken = SharedPreferencesUtils.getString(accessAccount)
        modelDevice.delOpenLogByDate(time, sign, accessToken, devSn, dateStr)
                .subscribe(Consumer {
                    when (it.code) {
                        // A success reply shows a fixed text; the view must reload the records to
                        // show the deletion.
                        0 -> view.onSuccess("记录删除成功")
                        100 -> view.expiredToken(it.msg)
                        else -> view.onFailMsg(it.msg)
                    }
                }, Consumer {
                    it.printStackTrace()
                    view.onFailMsg("记录删除失败,请稍候再试!")
                })
    }

    /**
     * Loads one page of open records; pageNum and pageDaySize are passed to the model with no
     * range check, so the page base and size limits are set outside this presenter.
     */
    override fun getOpenLogs(devSn: String, pageNum: Int, pageDaySize: Int) {
        //生成系统毫秒数
        val millis = System.currentTimeMillis()
        //生成时间戳
        val time = millis.toString()
        //生成签名
        val sign = Encryption.getMd5(SIGN_STR + time + SIGN_STR)
        val accessAccount = SharedPreferencesUtils.getString("USER_NAME")
        val accessToken = SharedPreferencesUtils.getString(accessAccount)
        modelDevice.getOpenLogs(time, sign, accessToken, devSn, pageNum, pageDaySize)
                .subscribe(Consumer {
                    when (it.code) {
                        // The page data goes to getLockRecordsSuccess, and the view decides how to
                        // join pages.
                        0 -> view.getLockRecordsSuccess(it.data)
                        100 -> view.expiredToken(it.msg)
                        else -> view.onFailMsg(it.msg)
                    }
                }, Consumer {
                    it.printStackTrace()
                    view.onFailMsg("记录获取失败,请稍候再试!")
                })
    }

    /**
     * Sends a serial and a command string to get data for that device; cmd is passed through
     * without being parsed.
     */
    override fun getData(devSn: String, cmd: String) {
        //生成系统毫秒数
        val millis = System.currentTimeMillis()
        //生成时间戳
        val time = millis.toString()
        //生成签名
        val sign = Encryption.getMd5(SIGN_STR + time + SIGN_STR)
        val accessAccount = SharedPreferencesUtils.getString("USER_NAME")
        val accessToken = SharedPreferencesUtils.getString(accessAccount)
        modelDevice.getData(time, sign, accessToken, devSn, cmd)
                .subscribe(Consumer {
                    when (it.code) {
                        // The reply data goes to getSendDataSuccess as returned.
                        0 -> view.getSendDataSuccess(it.data)
                        100 -> view.expiredToken(it.msg)
                        else -> view.onFailMsg(it.msg)
                    }
                }, Consumer {
                    it.printStackTrace()
                    view.onFailMsg("数据获取失败,请稍候再试!")
                })
    }

    /**
     * Sends a serial, command and data string together; the data is sent as given, with no
     * encoding added here.
     */
    override fun uploadData(devSn: String, cmd: String, data: String) {
        //生成系统毫秒数
        val millis = System.currentTimeMillis()
        //生成时间戳
        val time = millis.toString()
        //生成签名
        val sign = Encryption.getMd5(SIGN_STR + time + SIGN_STR)
        val accessAccount = SharedPreferencesUtils.getString("USER_NAME")
        val accessToken = SharedPreferencesUtils.getString(accessAccount)
        modelDevice.uploadData(time, sign, accessToken, devSn, cmd, data)
                .subscribe(Consumer {
                    when (it.code) {
                        // On code 0 the reply data, not the sent data, goes to uploadDataSuccess.
                        0 -> view.uploadDataSuccess(it.data)
                        100 -> view.expiredToken(it.msg)
                        else -> view.onFailMsg(it.msg)
                    }
                }, Consumer {
                    it.printStackTrace()
                    view.onFailMsg("数据上传失败,请稍候再试!")
                })
    }

    /**
     * Loads the Bluetooth info of every device on the account; only time, sign and token are sent.
     */
    override fun getAccountDevBluetoothInfoList() {
        //生成系统毫秒数
        val millis = System.currentTimeMillis()
        //生成时间戳
        val time = millis.toString()
        //生成签名
        val sign = Encryption.getMd5(SIGN_STR + time + SIGN_STR)
        val accessAccount = SharedPreferencesUtils.getString("USER_NAME")
        val accessToken = SharedPreferencesUtils.getString(accessAccount)
        modelDevice.getAccountDevBluetoothInfoList(time, sign, accessToken)
                .subscribe(Consumer {
                    when (it.code) {
                        // The list goes to getLocksSuccess, so the view receives it as a list of
                        // locks.
                        0 -> view.getLocksSuccess(it.data)
                        100 -> view.expiredToken(it.msg)
                        else -> view.onFailMsg(it.msg)
                    }
                }, Consumer {
                    it.printStackTrace()
                    // Same fixed text as the other data-loading requests, so the view cannot tell
                    // from the text which request failed.
                    view.onFailMsg("数据获取失败,请稍候再试!")
                })
    }
}
