package com.zaldara.smart.mvp.device.contract

import com.zaldara.smart.mvp.base.BasePresenter
import com.zaldara.smart.mvp.base.BaseView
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

/**
 * Contract that pairs the device screen's view callbacks with its presenter, so each side depends
 * only on these interfaces.
 */
interface DeviceContract {

    /**
     * Callbacks the presenter calls when a request finishes. Every payload is nullable, so an
     * implementation must handle a null result as well as an empty list.
     */
    interface IView : BaseView<IPresenter> {
        fun getVersionSuccess(version: VersionDto.Version?)

        fun getSendDataSuccess(data: BluetoothDataDto.BluetoothData?)
        fun uploadDataSuccess(data: BluetoothDataDto.BluetoothData?)
        fun getLocksSuccess(locks: List<LockDto.Lock>?)
        fun getLockRecordsSuccess(records: List<LockRecordDto.LockRecord>?)

        fun getPasswordSuccess(passwords: List<PasswordDto.Password>?)
        fun getCardSuccess(cards: List<CardDto.Card>?)
        fun getFingerSuccess(fingers: List<FingerDto.Finger>?)

        fun getDeviceListSuccess(deviceList: List<DeviceDataDto.DeviceData>?)
        fun getDeviceInfoByDevSuccess(deivce: DeviceSnDataDto.DeviceData?)
        fun getHouseByHouseIdSuccess(rooms: List<RoomListDto.Room>?)
        fun findHouseByIdSuccess(room: List<RoomDto.Data.Room>?)
        fun getHouseListSuccess(roomList: List<HouseDto.House>?)
        fun addRoomSuccess(room: RoomAddDto.Room?)
        /**
         * Carries no payload, so the view cannot tell from this call which room was removed.
         */
        fun delRoomSuccess()


        /**
         * The only operation here with a paired failure callback; the other requests report
         * success alone.
         */
        fun updatePicSuccess()
        fun updatePicFail()

    }

    /**
     * Declares nothing beyond BasePresenter.
     */
    interface IPresenter : BasePresenter {
    }

}
