/*
 * Runs a firmware update for a Bluetooth lock from one screen: it asks the server for the lock's
 * firmware info, downloads the image with DownloadManager, then connects to the lock over BLE and
 * sends the image in numbered packets. Control moves from a click in onClick to downloadFile, then
 * to DownloadReceiver when the download ends, or straight to connectBle when the image file is
 * already there, and from connectBle to FirmwareConnectBleCallback. Each lock reply gathered in
 * receivedHexBuilder is parsed by sendDataCountDownTimer, which builds the next packet, stores it
 * in dataToSend and posts runnable on handler, which passes it to writeDataToBle. Shared fields
 * such as isReceiveData, isUpdateSuccess and currentPackageNumber carry the progress between these
 * steps, and the 30-second countDownTimer shows the failure label if isReceiveData is still false
 * when it ends.
 */
package com.zaldara.smart.mvp.device.activity

import android.app.DownloadManager
import android.bluetooth.BluetoothGattCharacteristic
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Environment
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.Toast

import com.clj.fastble.BleManager
import com.clj.fastble.data.BleDevice
import com.clj.fastble.utils.HexUtil
import com.google.gson.Gson
import com.zaldara.smart.R
import com.zaldara.smart.constant.SERVER
import com.zaldara.smart.hardware.BTcpEntity
import com.zaldara.smart.hardware.CommonParser
import com.zaldara.smart.mvp.device.model.dto.DeviceDataDto
import com.zaldara.smart.mvp.device.model.dto.DeviceSnDataDto
import com.zaldara.smart.mvp.device.model.dto.VersionDto
import com.zaldara.smart.mvp.device.presenter.DevicePresenter
import com.zaldara.smart.ui.BaseActivity
import com.zaldara.smart.utils.SharedPreferencesUtils
import com.zaldara.smart.utils.StringUtil

import java.io.File
import java.util.Locale

import kotlinx.android.synthetic.main.activity_firmware_manager_layout.*

import net.tsz.afinal.FinalHttp
import net.tsz.afinal.http.AjaxCallBack
import net.tsz.afinal.http.AjaxParams

import kotlin.jvm.internal.Ref

import org.json.JSONObject

/**
 * Keeps the whole update state in its fields. initView must run before houseDevFwInfo, because
 * deviceData and downloadReceiver are lateinit and are set there.
 */
class FirmwareManagerActivity : BaseActivity(), View.OnClickListener {
    private val presenter = DevicePresenter(this)
    private lateinit var downloadManager: DownloadManager
    private var isDownloading = false
    /**
     * Stays -1 until downloadFile enqueues a request. DownloadReceiver ignores every completion
     * whose id differs from this value.
     */
    private var downloadId = -1L // 固件下载任务的id
    private lateinit var downloadReceiver: DownloadReceiver
    private lateinit var deviceData: DeviceDataDto.DeviceData
    private lateinit var bleMac: String
    /**
     * Starts true and is set to false only by houseDevFwInfo, when the current and latest versions
     * it receives differ. onClick uses it only to choose between the progress label and the
     * "already latest" toast.
     */
    private var isNewVersion = true
    var devSn = ""
    /**
     * Filled by houseDevFwInfo or getVersionSuccess. When it is empty, downloadFile enqueues no
     * request.
     */
    private var devUrl = ""//获取固件的下载路径
    /**
     * Used only to name the downloaded file "<version>.bin". houseDevFwInfo resets it to 1, so
     * after that reply the image is stored as lock1.bin.
     */
    private var firmwareVersion = 1
    var hardwareFileName = ""

    /**
     * Compared with the packet serial the lock echoes back. A successful reply for serial
     * totalPackage - 1 ends the update.
     */
    var totalPackage = 0 // 总包数
    /**
     * Set true only when the last packet is acknowledged, and reset by connectBle. While it is
     * false, both timers' onFinish checks can report a failure.
     */
    private var isReceiveData = false
    /**
     * Index of the packet to send next. It is set to the acknowledged serial plus one, and the
     * packet's byte offset in the image is currentPackageNumber * packageSize.
     */
    var currentPackageNumber: Int = 0
    /**
     * Once true, clicks on the update controls do nothing, so a finished update is not started
     * again on this screen.
     */
    var isUpdateSuccess = false

    var bleDevice: BleDevice? = null
    /**
     * Bytes of firmware per packet. It is also written into every packet header as four hex
     * digits: "0100" for 256.
     */
    var packageSize = 256
    lateinit var readFileByteArray: ByteArray
    /**
     * writeDataToBle sends nothing while this is false.
     */
    var isConnected = false


    /**
     * initView comes first because it sets deviceData, which houseDevFwInfo reads, and registers
     * the receiver that onDestroy unregisters. Both timers are created here so that onDestroy can
     * cancel them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_firmware_manager_layout)
        initView()
        initCountDownTimer()
        //获取固件信息接口
        showLoadingDialog()
        houseDevFwInfo()


        // 删除旧目录
        val filePath: String =
            getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).toString()
        // The app's downloads directory is passed to HexUtil.deleteDir on every start when it
        // exists. This runs after the info request has been posted.
        val file = File(filePath)
        if (file.exists()) {
            HexUtil.deleteDir(file)
        }

    }

    /**
     * Posts the lock's serial number, its type and a token to the firmware info endpoint, as one
     * JSON string under the form key "param". A reply with code 100 replaces the labels set by
     * initView with server values; any other code shows the server's msg as a toast. The loading
     * dialog opened in onCreate is closed on both success and failure.
     */
    private fun houseDevFwInfo() {
        val finalHttp = FinalHttp()
        val ajaxParams = AjaxParams()
        val jsonObject = JSONObject()
        jsonObject.put("DEV_SN", deviceData.DEV_SN)
        jsonObject.put("DEV_TYPE", deviceData.DEV_TYPE)
        // The token is read from preferences under a key that is itself the stored USER_NAME
        // value, so this is a two-step lookup.
        jsonObject.put(
            "TOKEN",
            SharedPreferencesUtils.getString(SharedPreferencesUtils.getString("USER_NAME"))
        )
        ajaxParams.put("param", jsonObject.toString())
        finalHttp.post(
            "$SERVER/app/house/houseDevFwInfo.do?",
            ajaxParams,
            object : AjaxCallBack<Any>() {
                override fun onSuccess(t: Any?) {
                    super.onSuccess(t)
                    Log.e("yyyy-s---", t.toString())
                    dissMissLoadingDialog()
                    val deviceSn =
                        Gson().fromJson(t.toString(), DeviceSnDataDto::class.java)
                    if (deviceSn.code == 100) {
                        tv_lock_cplx.text = deviceSn.data.TYPE_NAME
                        tv_lock_xh.text = deviceSn.data.MODEL_NAME
                        tv_lock_hardware_version.text = deviceSn.data.HW_V
                        tv_lock_hardware_current_version.text = deviceSn.data.SF_V
                        tv_lock_new_version.text = deviceSn.data.VER
                        devUrl = deviceSn.data.URL
                        // The versions are compared as strings. Any difference, e.g. SF_V "1.0.2"
                        // against VER "1.0.3", marks an update as available and shows the update
                        // row; equal strings hide the row.
                        if (deviceSn.data.SF_V != deviceSn.data.VER) {
                            isNewVersion = false
                            v7.visibility = View.VISIBLE
                            rl_firmware_update.visibility = View.VISIBLE
                        } else {
                            v7.visibility = View.INVISIBLE
                            rl_firmware_update.visibility = View.INVISIBLE
                        }
                        // Because the version is fixed at 1 here, a later click downloads into a
                        // file named "1.bin", which ends up at .../lock1.bin.
                        firmwareVersion = 1
                        tv_lock_new_version.text = deviceSn.data.VER
                    } else {
                        Toast.makeText(
                            this@FirmwareManagerActivity,
                            deviceSn.msg,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }

                override fun onFailure(t: Throwable, errorNo: Int, strMsg: String) {
                    super.onFailure(t, errorNo, strMsg)
                    Log.e("yyyy-f---", strMsg)
                    dissMissLoadingDialog()
                }
            })

    }

    /**
     * Registers the download receiver and gathers the views that the click handler and timers
     * update. It then reads the lock from the "device_obj" extra. An empty LOC_MAC closes the
     * screen, because every later BLE step connects by that address.
     */
    private fun initView() {
        // 注册广播接收器
        downloadReceiver = DownloadReceiver()
        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        registerReceiver(downloadReceiver, filter)

        downloadManager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
        iv_firmware_manager_back.setOnClickListener(this)
        rl_firmware_update.setOnClickListener(this)
        tv_update.setOnClickListener(this)
        iv_update_ok.setOnClickListener(this)

        // The cast throws if the extra is missing or has another type.
        deviceData = intent.getSerializableExtra("device_obj") as DeviceDataDto.DeviceData
        tv_lock_cplx.text = deviceData.DEV_NAME
        tv_lock_xh.text = deviceData.MODEL_NAME
        tv_lock_hardware_version.text = deviceData.HW_V
        tv_lock_hardware_current_version.text = deviceData.SF_V
        bleMac = deviceData.LOC_MAC
        devSn = deviceData.DEV_SN
        if (bleMac.isEmpty()) {
            Toast.makeText(this, "门锁蓝牙信息有误", Toast.LENGTH_SHORT).show()
            finish()
        }
    }


    /**
     * All three update controls share one branch. When isUpdateSuccess is false, downloadFile is
     * called first with devUrl and "<firmwareVersion>.bin". After that, isNewVersion only decides
     * whether the in-progress label or the "already latest" toast is shown.
     */
    override fun onClick(v: View) {
        when (v) {
            iv_firmware_manager_back -> {
                finish()
            }

            rl_firmware_update, tv_update, iv_update_ok -> {

                if (!isUpdateSuccess) {
                    downloadFile(devUrl, "$firmwareVersion.bin")
                    if (!isNewVersion) {
                        tv_update.text = "固件下载中,请稍后"
                        iv_update_ok.visibility = View.GONE
                        rl_firmware_update.background = getDrawable(R.drawable.updating_bg)
                        tv_update.setTextColor(resources.getColor(R.color.white))
                    } else {
                        Toast.makeText(this, "当前已是最新版本", Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }

    /**
     * Presenter callback for a version reply. It overwrites firmwareVersion and devUrl, so the
     * next download uses this version's number as the file name. Unlike houseDevFwInfo, it
     * compares numeric codes: the update row is shown only when the device's soft_code is lower
     * than ver_code, e.g. 3 < 4. It leaves isNewVersion unchanged.
     */
    override fun getVersionSuccess(version: VersionDto.Version) {
        super.getVersionSuccess(version)
        dissMissLoadingDialog()
        firmwareVersion = version.ver_code
        devUrl = version.url

        tv_lock_new_version.text = version.ver_txt
        if (deviceData.device.soft_code < version.ver_code) {
            v7.visibility = View.VISIBLE
            rl_firmware_update.visibility = View.VISIBLE
        } else {
            v7.visibility = View.INVISIBLE
            rl_firmware_update.visibility = View.INVISIBLE
        }
    }

    /**
     * When the firmware download finishes, it reads the final status from DownloadManager. Success
     * moves on to connectBle; any other status shows the red failure label.
     */
    inner class DownloadReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            // Only the firmware download is followed; the broadcast also comes for a failed one.
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE == action && intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L) == downloadId) {
                val cursor = downloadManager.query(DownloadManager.Query().setFilterById(downloadId))
                // A cursor with no row counts as not downloaded, because moveToFirst then returns
                // false.
                val isDownloaded = cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL
                cursor.close()
                // Cleared on both outcomes, since the download is over either way.
                isDownloading = false
                if (isDownloaded) {
                    Log.e("yyy", "下载成功")
                    // 下载成功，调用连接蓝牙控制设备调试接口
                    connectBle(bleMac.trim())
                } else {
                    tv_update.text = "升级失败,点击重新升级"
                    iv_update_ok.visibility = View.GONE
                    rl_firmware_update.background = getDrawable(R.drawable.update_error_bg)
                    tv_update.setTextColor(Color.parseColor("#d80000"))
                }
            }
        }
    }

    /**
     * Removing the handler callbacks keeps a packet posted less than 100 ms ago from being written
     * after the screen is gone. The receiver is unregistered here to pair with its registration in
     * initView.
     */
    override fun onDestroy() {
        super.onDestroy()
        BleManager.getInstance().disconnectAllDevice()
        sendDataCountDownTimer.cancel()
        countDownTimer.cancel()
        unregisterReceiver(downloadReceiver)
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * A 30-second guard that ticks once per second. Its onTick does nothing, so only onFinish has
     * an effect.
     */
    lateinit var countDownTimer: CountDownTimer
    private var isSendTimerStart = false
    /**
     * Sends the frame that sendDataCountDownTimer last stored, then clears it. If a newer frame
     * replaces dataToSend before the 100 ms delay ends, only that frame is written, and a second
     * run finds nothing to send. synchronized(this) locks the Runnable object itself.
     */
    var runnable: Runnable = object : Runnable {
        override fun run() {
            synchronized(this) {
                if (dataToSend.length > 0) {
                    writeDataToBle(dataToSend)
                    dataToSend = ""
                }
            }
        }
    }

    /**
     * Creates both timers but starts neither of them.
     */
    private fun initCountDownTimer() {
        countDownTimer = object : CountDownTimer(30000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                //倒计时的过程 millisUntilFinished:还剩下的时间 单位是毫秒
            }

            override fun onFinish() {
                //倒计时完成的时候
                if (!isReceiveData) {
                    tv_update.text = "升级失败,点击重新升级"
                    iv_update_ok.visibility = View.GONE
                    rl_firmware_update.background = getDrawable(R.drawable.update_error_bg)
                    tv_update.setTextColor(Color.parseColor("#d80000"))
                }
            }
        }
        // 发送数据倒计时接口
        sendDataCountDownTimer = object : CountDownTimer(100, 1) {
            override fun onTick(millisUntilFinished: Long) {
                //倒计时的过程 millisUntilFinished:还剩下的时间 单位是毫秒
                isSendTimerStart = true

                Log.e("yyy", "收到数据:$receivedHexBuilder")


                // A frame counts as complete when its hex text starts with "08" and ends with
                // "0D"; the end is checked on the uppercase text.
                if (receivedHexBuilder.length > 0) {
                    if (receivedHexBuilder.toString().startsWith("08")) {
                        if (receivedHexBuilder.toString().uppercase(Locale.getDefault())
                                .endsWith("0D")
                        ) {
                            // Splits the hex text into two-character items, one per byte, so byte
                            // n sits at characters 2n to 2n+2.
                            val strList = CommonParser.getStrListByArray(
                                receivedHexBuilder.toString().uppercase(Locale.getDefault()),
                                2, receivedHexBuilder.toString().length / 2
                            )
                            Log.e("yyy", "收到数据>>>>:$receivedHexBuilder")

                            //读取指令
                            val cmd = CommonParser.copyOfRange(strList, 13, 15)
                            if (receivedHexBuilder.toString().length < 36) {
                                return
                            }

                            val receiveData = receivedHexBuilder.toString().substring(30, 36) //数据
                            Log.e("yyy", "收到cmd:$cmd")
                            Log.e("yyy", "收到receiveData:$receiveData")

                            when (cmd) {
                                "0002" -> {
                                    if (receiveData.length < 6) {
                                        return
                                    }
                                    // rcp is the first data byte and serialNumber the next two
                                    // bytes, both parsed as hex. For example, data "000009" gives
                                    // rcp 0 and serial 9.
                                    val rcp = receiveData.substring(0, 2)
                                    val serialNumber = receiveData.substring(2, 6)
                                    Log.e("yyy", "收到包回复serialNumber:$serialNumber")
                                    Log.e("yyy", "rcp:$rcp >>serialNumber >> ${serialNumber.toInt(16)}")
                                    Log.e("yyy", "parseInt:${rcp.toInt(16) == 0}")
                                    Log.e("yyy", "parseInt222:${rcp.toInt(16)}")
                                    Log.e("yyy", "@@@@@@@@@@@@当前包:${rcp.toInt(16)}")
                                    // Only an rcp of 0 moves the transfer on. With any other value
                                    // nothing is sent, and the outcome is left to the timers'
                                    // onFinish checks.
                                    if (rcp.toInt(16) == 0) {
                                        //表示当前包数据发送成功
                                        if (serialNumber.toInt(16) < totalPackage - 1) {

                                            // Progress is the acknowledged serial's byte count
                                            // against the image size. Serial 9 with 256-byte
                                            // packets and a 10240-byte image gives 9 * 256 / 10240
                                            // * 100 = 22.5, shown as 升级中(22.5%) and formatted with
                                            // the default locale.
                                            val result = (serialNumber.toInt(16) * packageSize * 1.0 / readFileByteArray.size * 100)
                                            var percent = String.format("%.1f", result) // 格式化为一位小数
                                            tv_update.text = "升级中($percent%)"
                                            iv_update_ok.visibility = View.GONE
                                            rl_firmware_update.background =
                                                getDrawable(R.drawable.updating_bg)
                                            tv_update.setTextColor(resources.getColor(R.color.white))
                                            // The next packet is the one after the acknowledged
                                            // serial, whatever currentPackageNumber held before.
                                            currentPackageNumber = serialNumber.toInt(16)
                                            currentPackageNumber++


                                            if (currentPackageNumber == totalPackage) { //发送最后一包
                                                Log.e("yyy", "@@@@@@@@@@@@发送最后一包:${rcp.toInt(16)}")
                                                isReceiveData = true
                                                tv_update.text = "升级完成"
                                                iv_update_ok.visibility = View.VISIBLE
                                                rl_firmware_update.background =
                                                    getDrawable(R.drawable.update_ok_bg)
                                                tv_update.setTextColor(Color.parseColor("#86d7fe"))
                                                isUpdateSuccess = true
                                                return
                                            }

                                            // This branch is taken only when the offset
                                            // currentPackageNumber * packageSize still lies inside
                                            // the image.
                                            if (packageSize * currentPackageNumber < readFileByteArray.size) {
                                                val btCommand =
                                                    BTcpEntity()
                                                btCommand.setCMD("0002") //发送文件指令
                                                btCommand.setMOD("0001") //写操作指令
                                                btCommand.setSN(devSn)

                                                // The last packet is cut to the bytes that are left.
                                                // A 1000-byte image at packet 3 gives 1000 - 768 =
                                                // 232 bytes; earlier packets get a full packageSize.
                                                var mBytes =
                                                    if (readFileByteArray.size - currentPackageNumber * packageSize > packageSize) {  //剩余文件大小大于一个包大小，
                                                        ByteArray(packageSize);
                                                    } else {
                                                        ByteArray(readFileByteArray.size - currentPackageNumber * packageSize); //剩余文件不足一个包
                                                    }
                                                System.arraycopy(
                                                    readFileByteArray,
                                                    currentPackageNumber * packageSize,
                                                    mBytes,
                                                    0,
                                                    mBytes.size
                                                )
                                                Log.e(
                                                    "yyy",
                                                    HexUtil.formatHexString(mBytes) + "\n" + mBytes.size
                                                )


                                                val encodeHexString =
                                                    HexUtil.formatHexString(mBytes)
                                                val pNumber = String.format("%04x", currentPackageNumber)

                                                Log.e("yyy", "包序号》》======>>>>>:$pNumber")
                                                Log.e("yyy", "包序号》int》=======>>>>>:$currentPackageNumber")
                                                val mCurrentPackageNumberFormatted = String.format("%04x", currentPackageNumber)

                                                val mTotalPackageFormatted =
                                                    String.format("%04x", totalPackage)
                                                val mPackageSizeFormatted =
                                                    String.format("%04x", packageSize)
                                                // The payload is four lowercase hex digits each for
                                                // the packet index, the total count and packageSize,
                                                // followed by the chunk's hex. For example, packet 3
                                                // of 4 starts "000300040100". The size field stays
                                                // packageSize even when the chunk is shorter.
                                                val sendData1 =
                                                    mCurrentPackageNumberFormatted + mTotalPackageFormatted + mPackageSizeFormatted + encodeHexString
                                                btCommand.setDATA(sendData1)

                                                val data = btCommand.toString()


                                                Log.e("yyy>>>", "currentPackageNumber1>>>>>>$currentPackageNumber")

                                                Log.e("yyy>>>", "sendData1>>>>>>$sendData1")
                                                Log.e("yyy>>>", "data1>>>>>>>$data")
                                                // The frame is not written here. It is stored in
                                                // dataToSend, and runnable is posted to write it
                                                // through writeDataToBle 100 ms later.
                                                dataToSend = data
                                                handler.postDelayed(runnable, 100)

                                            } else {
                                                val btCommand =
                                                    BTcpEntity()
                                                btCommand.setCMD("0002") //发送文件指令
                                                btCommand.setMOD("0001") //写操作指令
                                                btCommand.setSN(devSn)
                                                val mBytes =
                                                    ByteArray(packageSize)
                                                System.arraycopy(
                                                    readFileByteArray,
                                                    currentPackageNumber * packageSize,
                                                    mBytes,
                                                    0,
                                                    packageSize
                                                )
                                                Log.e(
                                                    "yyy",
                                                    HexUtil.formatHexString(mBytes) + "\n" + mBytes.size
                                                )
                                                val pNumber = String.format("%04x", currentPackageNumber)

                                                Log.e("yyy", "包序号》》=else=====>>>>>:${pNumber}")
                                                Log.e("yyy", "包序号》int》=else======>>>>>:$currentPackageNumber")
                                                val encodeHexString = HexUtil.formatHexString(mBytes)
                                                val mCurrentPackageNumberFormatted = String.format("%04x", currentPackageNumber)


                                                val mTotalPackageFormatted =
                                                    String.format("%04x", totalPackage)
                                                val mPackageSizeFormatted =
                                                    String.format("%04x", packageSize)
                                                val sendData2 =
                                                    mCurrentPackageNumberFormatted + mTotalPackageFormatted + mPackageSizeFormatted + encodeHexString
                                                btCommand.setDATA(sendData2)

                                                val data = btCommand.toString()

                                                Log.e("yyy>>>", "currentPackageNumber2>>>>>>$currentPackageNumber")
                                                Log.e("yyy>>>", "sendData2>>>>>$sendData2")
                                                Log.e("yyy>>>", "data2>>>>>>$data")
                                                dataToSend = data
                                                handler.postDelayed(runnable, 100)

                                            }

                                        } else if (serialNumber.toInt(16) == totalPackage - 1) {
                                            Log.e("yyy", "@@@@@@@@@@@@发送最后一包:${rcp.toInt(16)}")
                                            isReceiveData = true
                                            tv_update.text = "升级完成"
                                            iv_update_ok.visibility = View.VISIBLE
                                            rl_firmware_update.background =
                                                getDrawable(R.drawable.update_ok_bg)
                                            tv_update.setTextColor(Color.parseColor("#86d7fe"))
                                            isUpdateSuccess = true
                                        }

                                    }
                                }
                            }
                        }
                    }


                }
            }

            override fun onFinish() {
                // isSendTimerStart is set on each tick and cleared here, so it is true only while
                // this timer runs.
                isSendTimerStart = false //发送数据停止
                val receiveData = receivedHexBuilder.toString()
                if (receiveData.length > 0) {
                    if (!isReceiveData) {
                        if (receivedHexBuilder.toString().isEmpty()) {
                            tv_update.text = "升级失败,点击重新升级"
                            iv_update_ok.visibility = View.GONE
                            rl_firmware_update.background = getDrawable(R.drawable.update_error_bg)
                            tv_update.setTextColor(Color.parseColor("#d80000"))
                            if (bleDevice != null) {
                                BleManager.getInstance().disconnect(bleDevice)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Holds the next frame between the parse in sendDataCountDownTimer and the run of runnable. An
     * empty string means nothing is waiting to be sent.
     */
    var dataToSend: String = ""
    /**
     * Drops every BLE connection and waits 100 ms on the calling thread. It then resets the packet
     * counter and isReceiveData, so a retry starts again from packet 0, and connects by MAC with
     * FirmwareConnectBleCallback. The isConnected check below only logs; the connect call follows
     * either way.
     */
    private fun connectBle(bleMacAddress: String) {
        //断开门锁蓝牙连接
        Log.e("yyy", "断开前:${BleManager.getInstance().allConnectedDevice}")
        BleManager.getInstance().disconnectAllDevice()
        Thread.sleep(100)
        Log.e("yyy", "断开后:${BleManager.getInstance().allConnectedDevice}")

        Log.e("yyy", "连接mac:$bleMacAddress")

        currentPackageNumber = 0
        isReceiveData = false


        //判断该蓝牙是否已经连接
        if (BleManager.getInstance().isConnected(bleMacAddress)) {
            Log.e("yyy", "$bleMacAddress" + "该mac已连接，不需要重新连接...")
        }


        BleManager.getInstance().enableBluetooth()
        BleManager.getInstance().connect(bleMacAddress, FirmwareConnectBleCallback(this))
    }


    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the activity. runnable, and with it writeDataToBle, runs on that thread.
     */
    val handler: Handler = object : Handler() {
    }

    //<editor-fold desc="FirmwareManager相关 开始">
    private fun writeDataToBle(sendData: String) {
        Log.e("yyy", "发送数据：$sendData")

        if (isConnected) {
            if (bleDevice != null) {
                val bluetoothGatt = BleManager.getInstance().getBluetoothGatt(
                    bleDevice!!
                )

                // Sleeps 100 ms before walking the services. This sleep and the per-piece sleeps
                // below all hold the handler's thread.
                Thread.sleep(100)
                for (service in bluetoothGatt.services) {
                    val characteristics = service.characteristics
                    if (characteristics != null && characteristics.size > 0) {
                        for (characteristic in characteristics) {
                            val chaProp = characteristic.properties
                            //如果存在响应属性，该属性是可以写入数据的
                            if (chaProp and BluetoothGattCharacteristic.PROPERTY_WRITE > 0) {
                                if (characteristic.uuid.toString().contains("fff2")) {
                                    // Frames longer than 40 hex characters (20 bytes) are split
                                    // with StringUtil.getStrList and written one piece at a time,
                                    // 200 ms apart. A frame split into 10 pieces therefore takes
                                    // at least 2 s before the method returns.
                                    if (sendData.length > 40) {
                                        val strList = StringUtil.getStrList(sendData, 40)
                                        // packageCount and count are shared IntRef objects passed
                                        // to every WriteDataBleCallback. count is raised before
                                        // each write, so a callback reads whatever count holds
                                        // when it runs, not a copy taken for its own piece.
                                        val packageCount = Ref.IntRef().apply { element = strList.size }
                                        val count = Ref.IntRef()
                                        Log.e("yyy", "分包发送,总包数：$packageCount")
                                        for (s in strList) {
                                            count.element++
                                            Log.e("yyy", "分包发送,单包数据：$s")
                                            Thread.sleep(200)
                                            BleManager.getInstance().write(
                                                bleDevice,
                                                service.uuid.toString(),
                                                characteristic.uuid.toString(),
                                                CommonParser.hexString2Bytes(s),
                                                WriteDataBleCallback(this, count, packageCount)
                                            )
                                        }
                                    } else {
                                        // A frame of at most 40 hex characters goes out in a
                                        // single write with WriteDataBleSimpleCallback.
                                        BleManager.getInstance().write(
                                            bleDevice,
                                            service.uuid.toString(),
                                            characteristic.uuid.toString(),
                                            CommonParser.hexString2Bytes(sendData),
                                            WriteDataBleSimpleCallback(this)
                                        )
                                    }

                                }
                            }
                        }
                    }
                }
            }
        }
    }

    //</editor-fold desc="FirmwareManager相关 结束">



    private fun downloadFile(url: String, fileName: String) {
        hardwareFileName = fileName
        Log.e("yyy", " 下载文件 :$url")
        // The directory made here is .../lock/. The image path below joins "lock" and fileName
        // with no separator, so "1.bin" is stored as .../lock1.bin beside that directory, not
        // inside it.
        val filePath =
            getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).toString() + File.separator + "lock" + File.separator
        Log.e("yyy", " 文件路径 :$filePath")
        val file = File(filePath)
        // File.delete removes a directory only when it is empty. If the delete fails, the
        // directory stays and mkdirs is skipped.
        if (file.exists()) {
            // 删除旧目录
            Log.e("yyy", "新建文件存在，删除:${file.delete()}")
        }
        if (!file.exists()) {
            Log.e("yyy", " 文件不存在,新建文件:$filePath")
            val isOk = file.mkdirs()
            Log.e("yyy", "新建文件状态:${isOk}")
        }



        // 判断固件文件是否已存在
        val newFile: File =
            File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).toString() + File.separator + "lock" + fileName)
        // An existing image skips the download entirely and goes straight to connectBle.
        if (newFile.exists()) {
            Log.e("yyy", "更新文件存在,开始连接门锁设备:${newFile.exists()}")
            connectBle(bleMac.trim())
            return
        }
        Log.e("yyy", " 开始下载 ")
        // DownloadReceiver clears this flag when the download finishes.
        isDownloading = true
        if (url.isNotEmpty()) {
            Log.e("yyy", "url不为空，开始下载")
            val filePath =
                getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).toString() + File.separator + "lock" + fileName
            val mFile = File(filePath)
            if (mFile.exists()) {
                mFile.delete()
            }

            val request = DownloadManager.Request(Uri.parse(url))
            request.setTitle(fileName)
            // The notification is hidden, and the destination is the same lock<fileName> path
            // checked above. A later call therefore finds the file and skips the download.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN)
            request.setDestinationUri(Uri.fromFile(File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).toString() + File.separator + "lock" + fileName)))
            downloadId = downloadManager.enqueue(request)

        }


    }

}
