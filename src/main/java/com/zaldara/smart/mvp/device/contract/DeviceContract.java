/*
 * Pairs a view with its presenter for houses, rooms, devices and their passwords, cards and
 * fingerprints. IView names its presenter type through BaseView<IPresenter>. IPresenter methods
 * take plain ids, names and serial strings, return nothing, and hand results back through the
 * view's callbacks. Houses and rooms are addressed by int ids, devices by a String serial.
 */
package com.zaldara.smart.mvp.device.contract;

import com.zaldara.smart.mvp.base.BasePresenter;
import com.zaldara.smart.mvp.base.BaseView;
import com.zaldara.smart.mvp.device.model.dto.BluetoothDataDto;
import com.zaldara.smart.mvp.device.model.dto.CardDto;
import com.zaldara.smart.mvp.device.model.dto.DeviceDataDto;
import com.zaldara.smart.mvp.device.model.dto.DeviceSnDataDto;
import com.zaldara.smart.mvp.device.model.dto.FingerDto;
import com.zaldara.smart.mvp.device.model.dto.HouseDto;
import com.zaldara.smart.mvp.device.model.dto.LockDto;
import com.zaldara.smart.mvp.device.model.dto.LockRecordDto;
import com.zaldara.smart.mvp.device.model.dto.PasswordDto;
import com.zaldara.smart.mvp.device.model.dto.RoomAddDto;
import com.zaldara.smart.mvp.device.model.dto.RoomDto;
import com.zaldara.smart.mvp.device.model.dto.RoomListDto;
import com.zaldara.smart.mvp.device.model.dto.VersionDto;

import java.util.List;

import okhttp3.MultipartBody;

public interface DeviceContract {

    /**
     * Callbacks carry parsed payloads: single objects for a version, Bluetooth data, a device and
     * an added room, and lists for the rest. delRoomSuccess carries nothing.
     */
    interface IView extends BaseView<IPresenter> {
        void getVersionSuccess(VersionDto.Version version);

        void getSendDataSuccess(BluetoothDataDto.BluetoothData data);
        void uploadDataSuccess(BluetoothDataDto.BluetoothData data);
        void getLocksSuccess(List<LockDto.Lock> locks);
        void getLockRecordsSuccess(List<LockRecordDto.LockRecord> records);

        void getPasswordSuccess(List<PasswordDto.Password> passwords);
        void getCardSuccess(List<CardDto.Card> cards);
        void getFingerSuccess(List<FingerDto.Finger> fingers);

        void getDeviceListSuccess(List<DeviceDataDto.DeviceData> deviceList);
        void getDeviceInfoByDevSuccess(DeviceSnDataDto.DeviceData device);
        void getRoomListByHouseIdSuccess(List<RoomListDto.Room> rooms);
        void findHouseByIdSuccess(List<RoomDto.Data.Room> rooms);
        void getHouseListSuccess(List<HouseDto.House> houses);
        void addRoomSuccess(RoomAddDto.Room room);
        void delRoomSuccess();


        /**
         * The picture update is the only case here with a separate failure callback.
         */
        void updatePicSuccess();
        void updatePicFail();

    }

    /**
     * The requests the presenter makes for its view.
     */
    interface IPresenter extends BasePresenter {
        void addHouse(String houseName, String houseAddr, int houseType, String roomName);
        void getDeviceList(int houseId);
        void getDeviceInfoByDev(String deviceSn);
        void getRoomListByHouseId(int houseId);
        /**
         * Takes nine values; updateDevice takes the same first eight, without devType.
         */
        void addDevice(String deviceName, String deviceSn, int roomId, int netUploadNum, String netUploadTime, int lockOutage, String linkDeviceSn, int isPush, int devType);
        void getDevicePassWordsByDevSn(String devSn);
        void getDevicePassWordsByPid(int pid);
        /**
         * The user variant takes the same values plus pid. updateDevicePassWord replaces pid with
         * devPwID, placed before state.
         */
        void addAdminDevicePassWord(String devSn, String name, String passwordStr, String beginTime, String endTime, int state);
        void addUserDevicePassWord(String devSn, String name, String passwordStr, String beginTime, String endTime, int state, int pid);
        void updateDevicePassWord(String devSn, String name, String passwordStr, String beginTime, String endTime, int devPwID, int state);
        void updateDevice(String deviceName, String deviceSn, int roomId, int netUploadNum, String netUploadTime, int lockOutage, String linkDeviceSn, int isPush);
        void delRoomByRoomId(int roomId);
        void addRoom(int houseId, String roomName);
        void updateHouse(int houseId, String houseName, String houseAddr);
        void updateRoom(int roomId, String roomName);
        void findHouseByHouseId(int houseId);
        void getHouseList();
        void delDeviceFingerprintsByFingerprintId(int fpId);
        void updateDeviceFingerprintsByFingerprintId(int fpId, int state, String name);
        void updateDeviceCard(int cardId, int state, String name);
        void addDeviceCard(String deviceSn, String cardNum, String name, String addWay);
        void delHouseByHouseId(int houseId);
        void delDeviceCardsByDeviceCardId(int cardId);
        void getDeviceCardsByDeviceSn(String deviceSn);
        void delDeviceInfoByDeviceSn(String devSn);
        void getDeviceFingerprintsBydevSn(String devSn);
        void getVersion(String type);
        void updateNickName(String nickName);
        /**
         * The picture arrives as an OkHttp multipart part already built by the caller.
         */
        void updateUserPic(MultipartBody.Part userImg);
        void searchHouse(String searchStr);
        void delOpenLogByDate(String devSn, String dateStr);
        /**
         * Paged by pageNum and pageDaySize.
         */
        void getOpenLogs(String devSn, int pageNum, int pageDaySize);
        void getData(String devSn, String cmd);
        /**
         * Takes the same serial and cmd as getData plus the data string.
         */
        void uploadData(String devSn, String cmd, String data);
        void getAccountDevBluetoothInfoList();
    }

}
