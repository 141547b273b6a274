/*
 * Keeps a base screen that connects to a lock over BLE, collects its notified bytes into frames,
 * and relays traffic between the lock and a TCP client. startConnectBle subscribes to the
 * notifying characteristic whose UUID contains fff1 and appends each chunk to receivedHexBuilder.
 * A 100 ms timer then closes the frame and passes matching frames to the page's BleBack. TCP
 * replies go through writeDataToBleDevice to the fff2 characteristic. The page callback is held
 * both in mBleback and in IntelligentLockApplication.mBleBack, so a page registers through a
 * setter before connecting, and onDestroy checks both before dropping the link.
 */
package com.zaldara.smart.ui

import android.app.Dialog
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Message
import android.util.Log
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleGattCallback
import com.clj.fastble.callback.BleNotifyCallback
import com.clj.fastble.callback.BleWriteCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException
import com.clj.fastble.utils.HexUtil
import com.zaldara.smart.R
import com.zaldara.smart.application.IntelligentLockApplication
import com.zaldara.smart.hardware.CommonParser
import com.zaldara.smart.mvp.device.activity.AddCommonManagerPasswordActivity
import com.zaldara.smart.mvp.device.activity.AddFingerActivity
import com.zaldara.smart.mvp.device.activity.BluetoothOpenCardActivity
import com.zaldara.smart.mvp.device.activity.BluetoothPassThroughDetailsActivity
import com.zaldara.smart.mvp.device.activity.CardManagerActivity
import com.zaldara.smart.mvp.device.activity.CommonPasswordManagementActivity
import com.zaldara.smart.mvp.device.activity.EditCardActivity
import com.zaldara.smart.mvp.device.activity.EditCommonManagerPasswordActivity
import com.zaldara.smart.mvp.device.activity.EditFingerActivity
import com.zaldara.smart.mvp.device.activity.EditManagerPasswordActivity
import com.zaldara.smart.mvp.device.activity.FingerManagerActivity
import com.zaldara.smart.mvp.device.activity.IntelligentLockActivity
import com.zaldara.smart.mvp.device.activity.LockSetActivity
import com.zaldara.smart.mvp.device.activity.NetConfigActivity
import com.zaldara.smart.mvp.device.activity.ServerConfigActivity
import com.zaldara.smart.mvp.device.activity.SysDevInfoActivity
import com.zaldara.smart.mvp.device.contract.DeviceContract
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
import com.zaldara.smart.tcp.constant.ConnectState
import com.zaldara.smart.tcp.listener.NettyClientListener
import com.zaldara.smart.utils.ScreenUtils
import com.zaldara.smart.utils.SharedPreferencesUtils
import com.zaldara.smart.utils.StringUtil

import common.StatusBarUtil

import java.util.Date

/**
 * Base screen shared by the lock pages. It bridges the lock's BLE link and the TCP client:
 * notifications from the lock are collected into receivedHexBuilder and handed on through BleBack,
 * and TCP replies are written back to the lock.
 */
open class BaseActivity :AppCompatActivity(),DeviceContract.IView, NettyClientListener<String> {
    /**
     * Built once in onCreate and reused. showLoadingDialog and dissMissLoadingDialog only toggle
     * it, and the BLE callbacks also close it on connect, disconnect and failure.
     */
    private var loadingDialog:Dialog?= null
    private var commonSuccessDialog:Dialog?= null
    private var commonFailDialog:Dialog?= null
    private var dialogHandler: Handler?= null
    private lateinit var tv_dialog_fail_desc : TextView
    private lateinit var tv_dialog_success_desc : TextView
    /**
     * The frame-end timer runs for 100 ms with 1 ms ticks. It is lateinit, so onDestroy depends on
     * onCreate having built it through initCountDownTimer.
     */
    lateinit var sendDataCountDownTimer:CountDownTimer
    /**
     * Holds this page's callback. The setters below set it, and the BLE, TCP and timer callbacks
     * read it. It is set to null in onDestroy, after which those callbacks skip their notices to
     * the page.
     */
    var mBleback: BleBack?= null
    /**
     * Hex text of the frame being received. The notify callback appends to it, the frame-end timer
     * reads and clears it, and startConnectBle clears it before each connect.
     */
    var receivedHexBuilder = java.lang.StringBuilder()

    /**
     * Events this class reports to the page: link state, write results, and the direction of each
     * hop between lock, phone and TCP. A finished frame arrives through bleSendData, and
     * bleSendDataFail fires when the 30 s reply timer runs out with no reply flagged.
     */
    interface  BleBack{
        fun bleStartConnect()
        fun bleDisConnected()
        fun bleConnectedSuccess()
        fun bleConnectFail()
        fun bleWriteSuccess()
        fun bleWriteFail()
        fun bleToPhone()
        fun phoneToBle()

        fun tcpToPhone()
        fun phoneToTcp()

        fun bleSendData(sendData:String)
        fun bleSendDataFail()
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtil.transparencyBar(this)
        StatusBarUtil.StatusBarLightMode(this)

        // The loading dialog cannot be dismissed by tapping outside it, so only code closes it.
        loadingDialog = Dialog(this)
        loadingDialog!!.setContentView(R.layout.common_loading_layout)
        loadingDialog!!.setCanceledOnTouchOutside(false)


        commonSuccessDialog = Dialog(this)
        commonSuccessDialog!!.setContentView(R.layout.dialog_success_layout)
        tv_dialog_success_desc = commonSuccessDialog!!.findViewById(R.id.tv_dialog_success_desc)

        commonFailDialog = Dialog(this)
        commonFailDialog!!.setContentView(R.layout.dialog_fail_layout)
        tv_dialog_fail_desc = commonFailDialog!!.findViewById(R.id.tv_common_fail_desc)

        // Message 0 closes the success dialog and message 1 closes the fail dialog. Both are
        // skipped once the activity is destroyed, so a late message does not touch its dialogs.
        dialogHandler = object :Handler(){
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                when(msg.what){
                    0->{
                        if(!isDestroyed){
                            dissMissCommonSuccessDialog()
                        }
                    }
                    1->{
                        if(!isDestroyed){
                            dissMissCommonFailDialog()
                        }
                    }
                }
            }
        }
        // This call must happen here. onDestroy cancels both lateinit timers and would throw if
        // they had never been built.
        initCountDownTimer()
    }
    override fun onDestroy() {
        super.onDestroy()
        if(loadingDialog!= null){
            if(loadingDialog!!.isShowing){
                loadingDialog!!.dismiss() }
        }
        if(commonSuccessDialog!= null){
            if(commonSuccessDialog!!.isShowing){
                commonSuccessDialog!!.dismiss() }
        }
        if(commonFailDialog!= null){
            if(commonFailDialog!!.isShowing){
                commonFailDialog!!.dismiss() }
        }
        // Cancelling keeps a pending frame hand-off and the 30 s failure report from reaching a
        // finished page.
        sendDataCountDownTimer.cancel()
        countDownTimer.cancel()
        // Leaving a screen disconnects every BLE device and clears the application-wide callback,
        // so the next page has to connect and register again; but when another page has replaced
        // this page's callback (one opened as this one finished, which registered and connected
        // already), that page keeps its callback and its link.
        if (mBleback == null || IntelligentLockApplication.mBleBack == null || IntelligentLockApplication.mBleBack === mBleback) {
            BleManager.getInstance().disconnectAllDevice()
            IntelligentLockApplication.mBleBack = null
        }
        // Because this is cleared after the check above, callbacks that are still bound to this
        // instance report nothing more to the page.
        mBleback = null
    }
    /**
     * If the dialog is already up, it is dismissed and shown again rather than left alone. Neither
     * show happens once the activity is destroyed.
     */
    fun showLoadingDialog(){
        if(loadingDialog!= null){
            if(loadingDialog!!.isShowing){
                loadingDialog!!.dismiss()
                if(!isDestroyed){
                    loadingDialog!!.show()
                }

            }else{
                if(!isDestroyed){
                    loadingDialog!!.show()
                }

            } }
    }
    fun dissMissLoadingDialog(){
        if(loadingDialog!= null){
            if(loadingDialog!!.isShowing){ loadingDialog!!.dismiss() }
        }
    }
    fun dissMissCommonSuccessDialog(){
        if(commonSuccessDialog!= null){
            if(commonSuccessDialog!!.isShowing){ commonSuccessDialog!!.dismiss() }
        }
    }
    fun dissMissCommonFailDialog(){
        if(commonFailDialog!= null){
            if(commonFailDialog!!.isShowing){ commonFailDialog!!.dismiss() }
        }
    }

    /**
     * Each setter from here to setPassThroughDetailsBack makes the same two stores: the page
     * becomes this screen's callback and also the application-wide one. onMessageResponseClient
     * and writeDataToBleDevice fall back to the application-wide callback when mBleback is null,
     * and onDestroy compares against it. Register before startConnectBle, because the connect
     * callbacks report only through mBleback.
     */
    fun setBleBack(bleBack: BluetoothOpenCardActivity) {
        mBleback = bleBack
        IntelligentLockApplication.mBleBack = bleBack

    }

    fun setEditFingerBack(bleBack: EditFingerActivity) {
        mBleback = bleBack
        IntelligentLockApplication.mBleBack = bleBack

    }


    fun setEditCardBack(bleBack: EditCardActivity) {
        mBleback = bleBack
        IntelligentLockApplication.mBleBack = bleBack

    }
    fun setSysDevBack(bleBack: SysDevInfoActivity) {
        mBleback = bleBack
        IntelligentLockApplication.mBleBack = bleBack

    }
    fun setTimeBack(bleBack: IntelligentLockActivity) {
        mBleback = bleBack
        IntelligentLockApplication.mBleBack = bleBack

    }
    fun setLockSetBack(bleBack: LockSetActivity) {
        mBleback = bleBack
        IntelligentLockApplication.mBleBack = bleBack

    }
    fun setEditPwdBack(bleBack: EditCommonManagerPasswordActivity) {
        mBleback = bleBack
        IntelligentLockApplication.mBleBack = bleBack

    }
    fun setEditManagerPasswordBack(bleBack: EditManagerPasswordActivity) {
        mBleback = bleBack
        IntelligentLockApplication.mBleBack = bleBack

    }
    fun setNetConfigBack(bleBack: NetConfigActivity) {
        mBleback = bleBack
        IntelligentLockApplication.mBleBack = bleBack

    }
    fun setFingerBack(bleBack: AddFingerActivity) {
        mBleback = bleBack
        IntelligentLockApplication.mBleBack = bleBack

    }
    fun setDelFingerBack(bleBack: FingerManagerActivity) {
        mBleback = bleBack
        IntelligentLockApplication.mBleBack = bleBack

    }
    fun setDelCardBack(bleBack: CardManagerActivity) {
        mBleback = bleBack
        IntelligentLockApplication.mBleBack = bleBack

    }
    fun setDelCommonPwdBack(bleBack: CommonPasswordManagementActivity) {
        mBleback = bleBack
        IntelligentLockApplication.mBleBack = bleBack

    }
    fun setCommonPwdBack(bleBack: AddCommonManagerPasswordActivity) {
        mBleback = bleBack
        IntelligentLockApplication.mBleBack = bleBack

    }
    fun setServerConfigBack(bleBack: ServerConfigActivity) {
        mBleback = bleBack
        IntelligentLockApplication.mBleBack = bleBack

    }
    fun setPassThroughDetailsBack(bleBack: BluetoothPassThroughDetailsActivity) {
        mBleback = bleBack
        IntelligentLockApplication.mBleBack = bleBack

    }

    /**
     * The IView methods from here to uploadDataSuccess are empty, so a subclass overrides only the
     * results it handles.
     */
    override fun addRoomSuccess(room: RoomAddDto.Room) {

    }

    override fun delRoomSuccess() {

    }

    override fun expiredToken(msg: String) {

    }

    override fun findHouseByIdSuccess(room: List<RoomDto.Data.Room>) {

    }

    override fun getCardSuccess(cards: List<CardDto.Card>) {

    }

    override fun getDeviceInfoByDevSuccess(deviceData: DeviceSnDataDto.DeviceData) {

    }

    override fun getDeviceListSuccess(deviceData: List<DeviceDataDto.DeviceData>) {

    }

    override fun getFingerSuccess(fingers: List<FingerDto.Finger>) {

    }

    override fun getRoomListByHouseIdSuccess(rooms: List<RoomListDto.Room>) {

    }

    override fun getHouseListSuccess(houses: List<HouseDto.House>) {

    }

    override fun getLockRecordsSuccess(records: List<LockRecordDto.LockRecord>) {

    }

    override fun getLocksSuccess(locks: List<LockDto.Lock>) {

    }

    override fun getPasswordSuccess(passwords: List<PasswordDto.Password>) {

    }

    override fun getSendDataSuccess(bluetoothData: BluetoothDataDto.BluetoothData) {

    }

    override fun getVersionSuccess(version: VersionDto.Version) {

    }

    override fun onFailMsg(errorMsg: String) {

    }

    override fun onSuccess(successMsg: String) {

    }

    override fun updatePicFail() {

    }

    override fun updatePicSuccess() {

    }

    override fun uploadDataSuccess(bluetoothData: BluetoothDataDto.BluetoothData) {

    }

    /**
     * Handles a TCP reply. The tcpToPhone notice is posted to the UI thread, preferring this
     * page's callback and falling back to the application-wide one. The reply itself is written to
     * the lock straight away as a hex string, on the calling thread.
     */
    override fun onMessageResponseClient(msg: String, index: Int) {
        runOnUiThread {
            if(mBleback != null){
                mBleback!!.tcpToPhone()
                Log.e("KKK","tcpToPhone()")
            }else{
                IntelligentLockApplication.mBleBack?.tcpToPhone()
                Log.e("KKK","tcpToPhone()")
            }
        }
        Log.e("kkk","收到TCP回复消息 ： "+msg)
        writeDataToBleDevice(msg)
    }

    /**
     * Only logs whether the status equals STATUS_CONNECT_SUCCESS; no state is changed.
     */
    override fun onClientStatusConnectChanged(statusCode: Int, index: Int) {
        Log.e("kkk","TCP状态改变,是否连接成功 ： "+(statusCode== ConnectState.STATUS_CONNECT_SUCCESS))
        if(statusCode== ConnectState.STATUS_CONNECT_SUCCESS){

        }
    }
    /**
     * Time of the last notified chunk in milliseconds. A value of 0 means no chunk has arrived
     * yet, which the notify callback treats as the start of a fresh buffer.
     */
    var receiveDataTime = 0L
    /**
     * Reset to false by each startConnectBle. If it is still false when the 30 s timer finishes,
     * bleSendDataFail is reported.
     */
    var isReceiveOKData = false
    var connectFailTime = 0L
    /**
     * Set just before connect() and subtracted from connectFailTime to decide whether a failure
     * shows the retry dialog.
     */
    var connectStartTime = 0L
    private var isSendTimerStart = false
    private lateinit var countDownTimer:CountDownTimer
    private fun initCountDownTimer(){
        // Acts as the reply timeout and is started only after a write succeeds; for split writes,
        // that means after the last packet. Ticks do nothing. onFinish reports only to mBleback,
        // never to the application-wide callback.
        countDownTimer = object : CountDownTimer(30 * 1000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
            }

            override fun onFinish() {
                Log.e("yyy",">>>>>>> "+ isReceiveOKData.toString())
                if(!isReceiveOKData){
                    if(mBleback != null){
                        mBleback!!.bleSendDataFail()
                    }
                }
            }
        }

        // Once 100 ms pass after the last start, whether from a notified chunk or a finished
        // write, whatever sits in receivedHexBuilder is handled as one complete frame.
        sendDataCountDownTimer = object : CountDownTimer(100, 1) {
            override fun onTick(millisUntilFinished: Long) {
                isSendTimerStart = true
            }

            override fun onFinish() {
                isSendTimerStart = false
                // An empty buffer is only logged, and nothing is reported. This happens, for
                // example, when a write has had no answer within 100 ms.
                if(receivedHexBuilder.toString().isEmpty()){
                    Log.e("yyy",">>>>>>> "+ receivedHexBuilder.toString())
                }else{
                    if(mBleback != null){
                        mBleback!!.phoneToTcp()
                        Log.e("KKK","phoneToTcp()")
                    }
                    Log.e("yyy","发送数据 ： "+ receivedHexBuilder.toString())
                    // The uppercased buffer, 2 and half the buffer's length are passed to
                    // CommonParser; a 48-character buffer passes 24. getData(array) is then
                    // computed again for each use below.
                    var array = CommonParser.getStrListByArray(receivedHexBuilder.toString().uppercase(),2,receivedHexBuilder.toString().length/2)
                    Log.e("yyy","收到数据 base ： "+ CommonParser.getData(array))
                    // A result too short to hold the command field returns with the buffer kept.
                    // The next chunk clears it only if that chunk arrives 100 ms or more after the
                    // previous one.
                    if (CommonParser.getData(array).length<44){
                        return
                    }
                    // The command is the five characters at indexes 39 to 43 of getData's text, in
                    // the same form as the case labels (two pairs separated by a space). A
                    // 44-character result is therefore the shortest that passes.
                    val cmd = CommonParser.getData(array).substring(39,44)
                    Log.e("yyy","收到数据 base cmd ： "+ cmd)
                    // Only a frame whose command is in this list reaches the page, through
                    // bleSendData, with the whole buffer text. Any other frame is dropped.
                    when(cmd){
                        "00 20","00 21","00 22","00 23","00 24",
                        "00 25","00 50","00 51","00 33","00 54","00 32","00 40",
                        "00 10","00 11","00 12","00 13","00 14","00 15",
                        "00 41","00 42","00 43","00 44","00 45","00 00","00 01",
                        "00 02","10 13","00 34","00 35"->{
                            if(mBleback != null){
                                mBleback!!.bleSendData(receivedHexBuilder.toString())
                            }
                        }
                    }
                    // Cleared whether or not the command matched, so the next frame starts empty.
                    receivedHexBuilder.clear()


                }
            }
        }
    }


    /**
     * 连接蓝牙设备，已连接时直接回调连接成功
     */
    fun startConnectBle(bleMacAddress:String) {
        Log.e("yyy","bleMac:"+bleMacAddress)
        // Each connect attempt starts with no reply flagged and no leftover chunks.
        isReceiveOKData = false
        receivedHexBuilder.clear()
        if (!BleManager.getInstance().isBlueEnable) {
            BleManager.getInstance().enableBluetooth()
        }
        // When this address is already connected, success is reported at once and notifications
        // are not subscribed again. The existing subscription keeps feeding receivedHexBuilder.
        if(BleManager.getInstance().isConnected(bleMacAddress)){
            if(mBleback != null){
                mBleback!!.bleConnectedSuccess()
            }
        }else {
            connectStartTime = Date().getTime()
            BleManager.getInstance().connect(bleMacAddress, object : BleGattCallback() {
                override fun onStartConnect() {
                    // The page callback is wrapped in a try block, so an exception from it cannot
                    // stop isBleConnect from being cleared below.
                    try{
                        if(mBleback != null){
                            mBleback!!.bleStartConnect()
                        }
                    }catch (e:Exception){

                    }
                    IntelligentLockApplication.isBleConnect = false
                   Log.e("yyy","开始连接---")
                }

                // Clears the global connected flag, which stops writeDataToBleDevice from writing.
                // It then tells the page, closes this GATT, hides the loading dialog and
                // disconnects every device.
                override fun onDisConnected(isActiveDisConnected:Boolean,device:BleDevice?,gatt:BluetoothGatt,status:Int) {
                    Log.e("yyy","断开连接---")
                    IntelligentLockApplication.isBleConnect = false
                    if(mBleback != null){
                        mBleback!!.bleDisConnected()
                    }
                    gatt.close()
                    dissMissLoadingDialog()
                    BleManager.getInstance().disconnectAllDevice()
                    Thread.sleep(100)
                }

                // Marks the link as up and stores the device globally before reading services. The
                // subscription below and writeDataToBleDevice both look up the GATT through
                // IntelligentLockApplication.bleDevice. The 500 ms pause comes before the services
                // are read.
                override fun onConnectSuccess(device:BleDevice?,gatt:BluetoothGatt?,status:Int) {
                    Log.e("yyy","连接成功---")
                    dissMissLoadingDialog()
                    IntelligentLockApplication.isBleConnect = true
                    IntelligentLockApplication.bleDevice = device
                    Thread.sleep(500)
                    val mBluetoothGatt = BleManager.getInstance().getBluetoothGatt(IntelligentLockApplication.bleDevice)
                    //遍历Service
                    for (gattService in mBluetoothGatt!!.services) {
                        //遍历得到GattCharacteristic
                        val gattCharacteristics = gattService.characteristics
                        if (gattCharacteristics == null || gattCharacteristics.size <= 0) {
                            continue
                        }
                        //遍历GattCharacteristic
                        for (gattCharacteristic in gattCharacteristics) {
                            var charaProp = gattCharacteristic.properties
                            // Subscribes to every characteristic that can notify and whose UUID
                            // text contains fff1. Services with no characteristics were already
                            // skipped above.
                            if ((charaProp and BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                                //当前特征值为notify
                                if (gattCharacteristic.uuid.toString().contains("fff1")) {
                                    Log.e("KKK", "contains >> fff1")
                                    Log.e("yyy-uuid", gattCharacteristic.uuid.toString())
                                    Log.e("yyy-gatt", gattService.uuid.toString())
                                    BleManager.getInstance().notify(
                                            IntelligentLockApplication.bleDevice,
                                            gattService.uuid.toString(),
                                            gattCharacteristic.uuid.toString(),
                                            object : BleNotifyCallback() {
                                                // Chunks join one frame as long as each arrives less
                                                // than 100 ms after the one before. For example,
                                                // chunks at 0, 30 and 60 ms are joined, while one at
                                                // 200 ms clears the buffer and starts a new frame.
                                                // Every chunk also starts the 100 ms frame-end timer
                                                // again.
                                                override fun onCharacteristicChanged(data: ByteArray?) {
                                                    if(receiveDataTime == 0L){
                                                        receiveDataTime = System.currentTimeMillis()
                                                        receivedHexBuilder.clear()
                                                    }
                                                    if(System.currentTimeMillis() - receiveDataTime >= 100L){
                                                        receivedHexBuilder.clear()
                                                    }
                                                    receiveDataTime = System.currentTimeMillis()
                                                    receivedHexBuilder.append(HexUtil.formatHexString(data))
                                                    if(sendDataCountDownTimer != null){
                                                        sendDataCountDownTimer.start()
                                                    }
                                                    if(mBleback != null){
                                                        mBleback!!.bleToPhone()
                                                        Log.e("KKK","bleToPhone()")
                                                    }
                                                }

                                                // A failed subscription is reported to the page as a
                                                // connect failure, even though the GATT connection
                                                // itself succeeded.
                                                override fun onNotifyFailure(exception: BleException?) {
                                                    Log.e("KKK", "onNotifyFailure() ${exception.toString()}")
                                                    if(mBleback != null){
                                                        mBleback!!.bleConnectFail()
                                                    }
                                                }

                                                override fun onNotifySuccess() {
                                                    Log.e("KKK", "onNotifySuccess()")
                                                }
                                            })
                                }
                            }

                        }
                    }
                    // Success is reported once the notify requests have been made, not once
                    // onNotifySuccess confirms them.
                    Log.e("kkk", "onConnectSuccess")
                    if(mBleback != null){
                        mBleback!!.bleConnectedSuccess()
                    }
                }

                override fun onConnectFail(bleDevice:BleDevice?,exception: BleException?) {
                    Log.e("kkk", "onConnectFail || "+exception)
                    Log.e("yyy","连接失败---")
                    BleManager.getInstance().disconnectAllDevice()
                    Thread.sleep(100)
                    // For example, a start at 10,000 ms and a failure at 12,500 ms give 2,500,
                    // which is not above 3,000. A gap of exactly 3,000 does not pass either, so
                    // only the loading dialog closes.
                    connectFailTime =  Date().getTime()
                    if(mBleback != null){
                      var userName =  SharedPreferencesUtils.getString("USER_NAME")
                      var token =  SharedPreferencesUtils.getString(userName)
                        // Failure handling runs only when a page callback is registered and a login
                        // is stored (the user name and its token). Otherwise the failure is logged
                        // and nothing else happens.
                        if(userName.isNotEmpty() && token.isNotEmpty()){
                            Log.e("yyy","时间差："+(connectFailTime-connectStartTime).toString())
                            // The retry dialog and bleConnectFail are reported only when at least
                            // 3000 ms have passed since this connect attempt began (connectStartTime).
                            // Faster failures just close the loading dialog.
                            if(connectFailTime-connectStartTime > 3000){ // 3秒
                                synchronized(this) {
                                    showConfirmDialog(bleMacAddress)
                                }
                                mBleback!!.bleConnectFail()
                            }
                            dissMissLoadingDialog()
                        }
                    }


                }

            })
        }
    }

    /**
     * commonMsg is the MAC address. Retry closes the dialog, shows the loading dialog and calls
     * startConnectBle again with that address, so another slow failure can bring this dialog back.
     * Cancel only closes it.
     */
    private fun showConfirmDialog(commonMsg:String) {
        val dialog = Dialog(this)
        val confirmView = getLayoutInflater().inflate(
            R.layout.dialog_confim_layout,
            null
        )
        val cancelBtn = confirmView.findViewById<TextView>(R.id.tv_cancel)
        val okBtn = confirmView.findViewById<TextView>(R.id.tv_ok)
        val descTv = confirmView.findViewById<TextView>(R.id.tv_desc)
        okBtn.text="重试"
        descTv.text= "连接失败，是否重试？"
        cancelBtn.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                dialog.dismiss()
            }

        })
        okBtn.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                dialog.dismiss()
                showLoadingDialog()
                startConnectBle(commonMsg)
            }

        })
        dialog.setContentView(confirmView)
        val window = dialog.window
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        //设置弹窗宽度
        val wl = window.attributes
        // The width is 690 passed through ScreenUtils.px2dp and then back through dp2px.
        wl.width = ScreenUtils.dp2px(this,ScreenUtils.px2dp(this,(690f)).toFloat())

        window.attributes = wl
        if(!dialog.isShowing){
            dialog.show()
        }
    }


    /**
     * Writes a hex string to the lock. Only the phoneToBle notice is posted to the UI thread; the
     * lookup, the pauses and the write calls all run on the caller's thread. Nothing is written,
     * and no callback reports anything, unless isBleConnect is true and a device is stored.
     */
    fun writeDataToBleDevice(sendData:String) {
        Log.e("KKK","writeDataToBleDevice: mBleBack : "+mBleback)
        runOnUiThread {
            if(mBleback != null){
                mBleback!!.phoneToBle()
                Log.e("KKK","phoneToBle()")
            }else{
                IntelligentLockApplication.mBleBack?.phoneToBle()
                Log.e("KKK","phoneToBle()")
            }
        }
        Log.e("KKK","writeDataToBleDevice ： "+IntelligentLockApplication.isBleConnect+" >>> "+IntelligentLockApplication.bleDevice+"\n"+sendData)
        if (IntelligentLockApplication.isBleConnect && IntelligentLockApplication.bleDevice != null) {
            val mBluetoothGatt = BleManager.getInstance().getBluetoothGatt(IntelligentLockApplication.bleDevice)
            Thread.sleep(100)
            //遍历Service
            for (gattService in mBluetoothGatt!!.services) {
                //遍历得到GattCharacteristic
                val gattCharacteristics = gattService.characteristics
                if (gattCharacteristics == null || gattCharacteristics.size <= 0) {
                    continue
                }
                //遍历GattCharacteristic
                for (gattCharacteristic in gattCharacteristics) {
                    var charaProp = gattCharacteristic.properties
                    // Only writable characteristics whose UUID text contains fff2 are used. The
                    // same string is sent once for each such characteristic found.
                    if ((charaProp and BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
                        if(gattCharacteristic.uuid.toString().contains("fff2")) {
                            val bytes: ByteArray = sendData.toByteArray()
                            Log.e("yyy",bytes.toString())
                            Log.e("yyy","发送的数据："+sendData)
                            var sentBytes = CommonParser.hexString2Bytes(sendData)
                            // A string longer than 40 characters is split into 40-character pieces
                            // by StringUtil.getStrList. For example, 40 characters go out as one
                            // write, while 41 or more take the split path.
                            if(sendData.length>40){
                                val datas = StringUtil.getStrList(sendData,40)
                                val len = datas.size
                                var index = 0
                                Log.e("yyy","分包发送,总包数："+len)
                                // Pieces are written in order with a 200 ms pause before each, and
                                // each has its own callback. Any piece that fails reports
                                // bleWriteFail, so one send can report it more than once.
                                datas.forEach {
                                    index++
                                    val packet = index
                                    Log.e("yyy","发送第："+index.toString()+"包，发送数据："+it)
                                    Thread.sleep(200)
                                    BleManager.getInstance().write(
                                        IntelligentLockApplication.bleDevice,
                                        gattService.uuid.toString(),
                                        gattCharacteristic.uuid.toString(),
                                        CommonParser.hexString2Bytes(it),
                                        object : BleWriteCallback() {
                                            override fun onWriteSuccess(
                                                current: Int,
                                                total: Int,
                                                justWrite: ByteArray?
                                            ) {
                                                // packet is this packet's own number, so success
                                                // is reported, and both timers started, only once,
                                                // for the last packet.
                                                if(packet == len){
                                                    if(mBleback != null){
                                                        mBleback!!.bleWriteSuccess()
                                                    }
                                                    Log.e("yyy-----", "onWriteSuccess")
                                                    if(countDownTimer != null){
                                                        countDownTimer.start()
                                                        Log.e("yyy-----", "countDownTimer.start()")
                                                    }
                                                    if(sendDataCountDownTimer != null){
                                                        sendDataCountDownTimer.start()
                                                        Log.e("yyy-----", "countDownTimer.start()")
                                                    }
                                                }

                                            }

                                            override fun onWriteFailure(exception: BleException?) {
                                                Log.e("yyy","发送失败：onWriteFailure"+exception)

                                                if(mBleback != null){
                                                    mBleback!!.bleWriteFail()
                                                }
                                            }
                                        })
                                }
                            }else{
                                Log.e("yyy","单包发送")
                                // A string of 40 characters or fewer is written in one call. Its
                                // success starts both the 30 s reply timer and the 100 ms
                                // frame-end timer.
                                BleManager.getInstance().write(
                                    IntelligentLockApplication.bleDevice,
                                    gattService.uuid.toString(),
                                    gattCharacteristic.uuid.toString(),
                                    CommonParser.hexString2Bytes(sendData),
                                    object : BleWriteCallback() {
                                        override fun onWriteSuccess(
                                            current: Int,
                                            total: Int,
                                            justWrite: ByteArray?
                                        ) {
                                                if(mBleback != null){
                                                    mBleback!!.bleWriteSuccess()
                                                }
                                                Log.e("yyy-----", "onWriteSuccess")
                                                if(countDownTimer != null){
                                                    countDownTimer.start()
                                                    Log.e("yyy-----", "countDownTimer.start()")
                                                }
                                                if(sendDataCountDownTimer != null){
                                                    sendDataCountDownTimer.start()
                                                    Log.e("yyy-----", "countDownTimer.start()")
                                                }
                                        }

                                        override fun onWriteFailure(exception: BleException?) {
                                            Log.e(
                                                "KKK",
                                                "onWriteFailure" + exception.toString()
                                            )

                                            if(mBleback != null){
                                                mBleback!!.bleWriteFail()
                                            }
                                        }
                                    })
                            }

                        }

                    }
                }
            }

        }
    }

}
