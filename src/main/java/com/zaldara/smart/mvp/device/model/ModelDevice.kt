/*
 * Wraps server requests about houses, rooms, lock devices, passwords, cards, fingerprints, unlock
 * logs, the user profile and device data channels, each as one method that returns an Observable.
 * Every method follows the same path: it gets the service from Network.getService(), passes its
 * arguments through in the same order without checking or changing them, applies ioMainThread to
 * the result, and returns it without subscribing. Each call takes timestamp, sign and access_token
 * as its first three arguments, followed by fields specific to that request. The class keeps no
 * state, so any instance works and calls can be made in any order.
 */
package com.zaldara.smart.mvp.device.model

import com.zaldara.smart.api.Network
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
import com.zaldara.smart.utils.ioMainThread

import io.reactivex.Observable

import okhttp3.MultipartBody

/**
 * Holds no fields, so a new instance per presenter or a shared one behaves the same; empty strings
 * or zero ids are forwarded exactly as given.
 */
class ModelDevice {

    /**
     * 添加房屋
     */
    fun addHouse(timestamp: String, sign: String, access_token: String, houseName: String, houseAddr: String, houseType: Int, roomName: String): Observable<CommonResultDto> {
        // The first room's name is sent together with the house details, so one request both
        // creates the house and names a room; houseType goes through as a raw Int.
        return Network
                .getService()
                .addHouse(timestamp, sign, access_token, houseName, houseAddr, houseType, roomName)
                .ioMainThread()
    }

    /**
     * 获取所有设备列表
     */
    fun getDeviceList(timestamp: String, sign: String, access_token: String, houseId: Int): Observable<DeviceDataDto> {
        // The list is scoped by houseId, so a caller must already hold an id, for example one read
        // from getHouseList.
        return Network
                .getService()
                .getDeviceList(timestamp, sign, access_token, houseId)
                .ioMainThread()
    }

    /**
     * 根据设备号获取设备信息
     */
    fun getDeviceInfoByDev(timestamp: String, sign: String, access_token: String, deviceSn: String): Observable<DeviceSnDataDto> {
        // Looks up a single device by its serial string and yields a DeviceSnDataDto, a different
        // type from the list result of getDeviceList.
        return Network
                .getService()
                .getDeviceInfoByDev(timestamp, sign, access_token, deviceSn)
                .ioMainThread()
    }

    /**
     * 获取房屋下房间列表
     */
    fun getRoomListByHouseId(timestamp: String, sign: String, access_token: String, houseId: Int): Observable<RoomListDto> {
        // Yields a RoomListDto for the given houseId, the same key that addRoom and updateHouse
        // take.
        return Network
                .getService()
                .getRoomListByHouseId(timestamp, sign, access_token, houseId)
                .ioMainThread()
    }

    /**
     * 获取版本号
     */
    fun getVersion(timestamp: String, sign: String, access_token: String, type: String): Observable<VersionDto> {
        // type is passed as a String, unlike the Int type codes used elsewhere in this class.
        return Network
                .getService()
                .getVersion(timestamp, sign, access_token, type)
                .ioMainThread()
    }

    /**
     * 添加设备
     */
    fun addDevice(timestamp: String, sign: String, access_token: String, deviceName: String, deviceSn: String, roomId: Int, netUploadNum: Int, netUploadTime: String, lockOutage: Int, linkDeviceSn: String, isPush: Int, devType: Int): Observable<CommonResultDto> {
        // Takes twelve values after the common three; updateDevice takes the same list minus
        // devType, so the two calls must be kept aligned when fields change.
        return Network
                .getService()
                .addDevice(timestamp, sign, access_token, deviceName, deviceSn, roomId, netUploadNum, netUploadTime, lockOutage, linkDeviceSn, isPush, devType)
                .ioMainThread()
    }

    /**
     * 获取设备下密码
     */
    fun getDevicePassWordsByDevSn(timestamp: String, sign: String, access_token: String, devSn: String): Observable<PasswordDto> {
        // Fetches passwords keyed by device serial, while getDevicePassWordsByPid below keys by
        // pid, and both yield a PasswordDto.
        return Network
                .getService()
                .getDevicePassWordsByDevSn(timestamp, sign, access_token, devSn)
                .ioMainThread()
    }

    /**
     * 获取用户密码
     */
    fun getDevicePassWordsByPid(timestamp: String, sign: String, access_token: String, pid: Int): Observable<PasswordDto> {
        // Takes the same pid that addUserDevicePassWord attaches to a new user password.
        return Network
                .getService()
                .getDevicePassWordsByPid(timestamp, sign, access_token, pid)
                .ioMainThread()
    }

    /**
     * 添加管理员密码
     */
    fun addAdminDevicePassWord(timestamp: String, sign: String, access_token: String, devSn: String, name: String, passwordStr: String,
                               beginTime: String, endTime: String, state: Int): Observable<CommonResultDto> {
        // beginTime and endTime are passed as strings, so their format is whatever the caller
        // builds; state comes last here.
        return Network
                .getService()
                .addAdminDevicePassWord(timestamp, sign, access_token, devSn, name, passwordStr, beginTime, endTime, state)
                .ioMainThread()
    }

    /**
     * 添加用户密码
     */
    fun addUserDevicePassWord(timestamp: String, sign: String, access_token: String, devSn: String, name: String, passwordStr: String,
                              beginTime: String, endTime: String, state: Int, pid: Int): Observable<CommonResultDto> {
        // Identical to addAdminDevicePassWord except for the trailing pid, which ties the password
        // to a user.
        return Network
                .getService()
                .addUserDevicePassWord(timestamp, sign, access_token, devSn, name, passwordStr, beginTime, endTime, state, pid)
                .ioMainThread()
    }

    /**
     * 设置用户密码
     */
    fun updateDevicePassWord(timestamp: String, sign: String, access_token: String, devSn: String, name: String, passwordStr: String,
                             beginTime: String, endTime: String, devPwId: Int, state: Int): Observable<CommonResultDto> {
        // Here devPwId sits before state, unlike the add methods where state is last; arguments
        // are positional, so swapping these two Ints would still compile but send each value in
        // the other's place.
        return Network
                .getService()
                .updateDevicePassWord(timestamp, sign, access_token, devSn, name, passwordStr, beginTime, endTime, devPwId, state)
                .ioMainThread()
    }

    /**
     * 编辑设备
     */
    fun updateDevice(timestamp: String, sign: String, access_token: String, deviceName: String, deviceSn: String, roomId: Int, netUploadNum: Int, netUploadTime: String, lockOutage: Int, linkDeviceSn: String, isPush: Int): Observable<CommonResultDto> {
        // Sends the same values as addDevice except devType, so a device's type is set only when
        // it is added.
        return Network
                .getService()
                .updateDevice(timestamp, sign, access_token, deviceName, deviceSn, roomId, netUploadNum, netUploadTime, lockOutage, linkDeviceSn, isPush)
                .ioMainThread()
    }

    /**
     * 删除房间
     */
    fun delRoomByRoomId(timestamp: String, sign: String, access_token: String, roomId: Int): Observable<CommonResultDto> {
        // Returns only a CommonResultDto, so a caller that shows rooms has to reload them, for
        // example with getRoomListByHouseId, to see the change.
        return Network
                .getService()
                .delRoomByRoomId(timestamp, sign, access_token, roomId)
                .ioMainThread()
    }

    /**
     * 添加房间
     */
    fun addRoom(timestamp: String, sign: String, access_token: String, houseId: Int, roomName: String): Observable<RoomAddDto> {
        // Unlike the other add calls, this yields a RoomAddDto instead of a CommonResultDto.
        return Network
                .getService()
                .addRoom(timestamp, sign, access_token, houseId, roomName)
                .ioMainThread()
    }
    /**
     * 编辑房屋
     */
    fun updateHouse(timestamp: String, sign: String, access_token: String, houseId: Int, houseName: String, houseAddr: String): Observable<CommonResultDto> {
        // houseName and houseAddr are both sent on every edit, so a caller changing one must pass
        // the current value of the other.
        return Network
                .getService()
                .updateHouse(timestamp, sign, access_token, houseId, houseName, houseAddr)
                .ioMainThread()
    }
    /**
     * 编辑房间
     */
    fun updateRoom(timestamp: String, sign: String, access_token: String, roomId: Int, roomName: String): Observable<CommonResultDto> {
        // Only the room name can be changed through this call; roomId selects the room.
        return Network
                .getService()
                .updateRoom(timestamp, sign, access_token, roomId, roomName)
                .ioMainThread()
    }

    /**
     * 获取房间下门锁
     */
    fun findHouseByHouseId(timestamp: String, sign: String, access_token: String, houseId: Int): Observable<RoomDto> {
        // Although keyed by houseId like getRoomListByHouseId, this yields a RoomDto.
        return Network
                .getService()
                .findHouseByHouseId(timestamp, sign, access_token, houseId)
                .ioMainThread()
    }

    /**
     * 获取所有房屋
     */
    fun getHouseList(timestamp: String, sign: String, access_token: String): Observable<HouseDto> {
        // Takes only the three common values, and yields the same HouseDto type as searchHouse, so
        // one result handler can serve both.
        return Network
                .getService()
                .getHouseList(timestamp, sign, access_token)
                .ioMainThread()
    }

    /**
     * 删除指纹
     */
    fun delDeviceFingerprintsByFingerprintId(timestamp: String, sign: String, access_token: String, fpId: Int): Observable<CommonResultDto> {
        // Deletes by fingerprint id, not by device serial, so the id must come from a
        // getDeviceFingerprintsBydevSn result.
        return Network
                .getService()
                .delDeviceFingerprintsByFingerprintId(timestamp, sign, access_token, fpId)
                .ioMainThread()
    }

    /**
     * 编辑指纹
     */
    fun updateDeviceFingerprintsByFingerprintId(timestamp: String, sign: String, access_token: String, fpId: Int, state: Int, name: String): Observable<CommonResultDto> {
        // state is passed before name, the same order updateDeviceCard uses.
        return Network
                .getService()
                .updateDeviceFingerprintsByFingerprintId(timestamp, sign, access_token, fpId, state, name)
                .ioMainThread()
    }

    /**
     * 编辑卡片
     */
    fun updateDeviceCard(timestamp: String, sign: String, access_token: String, cardId: Int, state: Int, name: String): Observable<CommonResultDto> {
        // cardId selects the card; state and name are sent together.
        return Network
                .getService()
                .updateDeviceCard(timestamp, sign, access_token, cardId, state, name)
                .ioMainThread()
    }

    /**
     * 添加卡片
     */
    fun addDeviceCard(timestamp: String, sign: String, access_token: String, deviceSn: String, cardNum: String, name: String, addWay: String): Observable<CommonResultDto> {
        // The card is attached by deviceSn, and cardNum and addWay are both sent as strings.
        return Network
                .getService()
                .addDeviceCard(timestamp, sign, access_token, deviceSn, cardNum, name, addWay)
                .ioMainThread()
    }

    /**
     * 删除房屋
     */
    fun delHouseByHouseId(timestamp: String, sign: String, access_token: String, houseId: Int): Observable<CommonResultDto> {
        // Like the other deletes, yields only a success result and no updated list.
        return Network
                .getService()
                .delHouseByHouseId(timestamp, sign, access_token, houseId)
                .ioMainThread()
    }

    /**
     * 删除卡片
     */
    fun delDeviceCardsByDeviceCardId(timestamp: String, sign: String, access_token: String, cardId: Int): Observable<CommonResultDto> {
        // cardId here is the same key updateDeviceCard takes.
        return Network
                .getService()
                .delDeviceCardsByDeviceCardId(timestamp, sign, access_token, cardId)
                .ioMainThread()
    }

    /**
     * 获取设备下卡片
     */
    fun getDeviceCardsByDeviceSn(timestamp: String, sign: String, access_token: String, deviceSn: String): Observable<CardDto> {
        // Keyed by deviceSn, like addDeviceCard, and yields a CardDto.
        return Network
                .getService()
                .getDeviceCardsByDeviceSn(timestamp, sign, access_token, deviceSn)
                .ioMainThread()
    }

    /**
     * 删除门锁
     */
    fun delDeviceInfoByDeviceSn(timestamp: String, sign: String, access_token: String, devSn: String): Observable<CommonResultDto> {
        // Removes a lock by its serial, the same key used for passwords, cards and fingerprints.
        return Network
                .getService()
                .delDeviceInfoByDeviceSn(timestamp, sign, access_token, devSn)
                .ioMainThread()
    }

    /**
     * 获取设备下指纹
     */
    fun getDeviceFingerprintsBydevSn(timestamp: String, sign: String, access_token: String, devSn: String): Observable<FingerDto> {
        // Keyed by devSn and yields a FingerDto whose ids feed the fingerprint update and delete
        // calls.
        return Network
                .getService()
                .getDeviceFingerprintsBydevSn(timestamp, sign, access_token, devSn)
                .ioMainThread()
    }

    /**
     * 设置绰号
     */
    fun updateNickName(timestamp: String, sign: String, access_token: String, nickName: String): Observable<CommonResultDto> {
        // Acts on the account owning access_token rather than on a device, as no device or house
        // id is sent.
        return Network
                .getService()
                .updateNickName(timestamp, sign, access_token, nickName)
                .ioMainThread()
	}

    /**
     * 更新头像
     */
    fun updateUserPic(timestamp: String, sign: String, access_token: String, userImg: MultipartBody.Part): Observable<CommonResultDto> {
        // The image arrives already built as a MultipartBody.Part, so encoding and part naming are
        // up to the caller.
        return Network
                .getService()
                .updateUserPic(timestamp, sign, access_token, userImg)
                .ioMainThread()
    }

    /**
     * 搜索房屋
     */
    fun searchHouse(timestamp: String, sign: String, access_token: String, searchStr: String): Observable<HouseDto> {
        // searchStr is forwarded as is, so trimming or an empty query are left to the caller.
        return Network
                .getService()
                .searchHouse(timestamp, sign, access_token, searchStr)
                .ioMainThread()
    }


    /**
     * 按日期删除开锁记录
     */
    fun delOpenLogByDate(timestamp: String, sign: String, access_token: String, devSn: String, dateStr: String): Observable<CommonResultDto> {
        // dateStr picks which day's records are removed for the given devSn, in whatever format
        // the caller builds.
        return Network
                .getService()
                .delOpenLogByDate(timestamp, sign, access_token, devSn, dateStr)
                .ioMainThread()
    }

    /**
     * 分页获取开锁记录
     */
    fun getOpenLogs(timestamp: String, sign: String, access_token: String, devSn: String, pageNum: Int, pageDaySize: Int): Observable<LockRecordDto> {
        // Paging uses pageNum together with pageDaySize; the caller increases pageNum to fetch
        // further pages.
        return Network
                .getService()
                .getOpenLogs(timestamp, sign, access_token, devSn, pageNum, pageDaySize)
                .ioMainThread()
    }

    /**
     * 信道
     */
    fun getData(timestamp: String, sign: String, access_token: String, devSn: String, cmd: String): Observable<BluetoothDataDto> {
        // Sends a cmd for devSn and yields a BluetoothDataDto, the same type uploadData returns.
        return Network
                .getService()
                .getData(timestamp, sign, access_token, devSn, cmd)
                .ioMainThread()
    }

    /**
     * 信道
     */
    fun uploadData(timestamp: String, sign: String, access_token: String, devSn: String, cmd: String, data: String): Observable<BluetoothDataDto> {
        // Same as getData with an extra data string, so both share one result type and one
        // handler.
        return Network
                .getService()
                .uploadData(timestamp, sign, access_token, devSn, cmd, data)
                .ioMainThread()
    }

    /**
     * 获取账号下设备蓝牙信息
     */
    fun getAccountDevBluetoothInfoList(timestamp: String, sign: String, access_token: String): Observable<LockDto> {
        // Takes only the common three values and yields a LockDto covering the devices on the
        // account.
        return Network
                .getService()
                .getAccountDevBluetoothInfoList(timestamp, sign, access_token)
                .ioMainThread()
    }

}
