/*
 * Drives the BLE connection used for a firmware upload in FirmwareManagerActivity. Connect events
 * switch the update banner between an in-progress look and a failed look. A successful connect
 * subscribes to notifying characteristics and prepares the first firmware frame. The callback
 * keeps no state of its own: it reads and writes the activity's fields, such as isConnected,
 * bleDevice, readFileByteArray, totalPackage, currentPackageNumber, dataToSend, the receive buffer
 * and the timers. The actual write is done by the activity's runnable, posted on its handler, so
 * this class only fills dataToSend. Replies that arrive by notify are gathered into
 * receivedHexBuilder, and each one restarts sendDataCountDownTimer.
 */
package com.zaldara.smart.mvp.device.activity

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.graphics.Color
import android.os.Environment
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleGattCallback
import com.clj.fastble.callback.BleNotifyCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException
import com.clj.fastble.utils.HexUtil
import com.zaldara.smart.R
import com.zaldara.smart.hardware.BTcpEntity
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException

class FirmwareConnectBleCallback(private val activity: FirmwareManagerActivity) : BleGattCallback() {

    /**
     * Resets the banner to the in-progress look and clears isConnected, so nothing treats the link
     * as usable until onConnectSuccess sets it again.
     */
    override fun onStartConnect() {
        activity.findViewById<TextView>(R.id.tv_update).setText("固件下载中,请稍后")
        activity.findViewById<ImageView>(R.id.iv_update_ok).visibility = View.GONE
        activity.findViewById<RelativeLayout>(R.id.rl_firmware_update).background = activity.getDrawable(R.drawable.updating_bg)
        activity.findViewById<TextView>(R.id.tv_update).setTextColor(activity.resources.getColor(R.color.white))

        activity.isConnected = false
    }

    override fun onDisConnected(
            isActiveDisConnected: Boolean,
            device: BleDevice,
            gatt: BluetoothGatt,
            status: Int
    ) {
        Log.e("yyy", "onDisConnected")
        activity.isConnected = false
        // A disconnect after isUpdateSuccess was set keeps the look already shown. Any other
        // disconnect shows the failure look, including one forced by the catch blocks below.
        // Unlike onConnectFail, these views are changed directly rather than through
        // runOnUiThread.
        if (!activity.isUpdateSuccess) {
            activity.findViewById<TextView>(R.id.tv_update).setText("升级失败,点击重新升级")
            activity.findViewById<ImageView>(R.id.iv_update_ok).visibility = View.GONE
            activity.findViewById<RelativeLayout>(R.id.rl_firmware_update).background =
                    activity.getDrawable(R.drawable.update_error_bg)
            activity.findViewById<TextView>(R.id.tv_update)
                    .setTextColor(Color.parseColor("#d80000"))
        }
    }

    override fun onConnectSuccess(
            device: BleDevice,
            gatt: BluetoothGatt,
            status: Int
    ) {
        // bleDevice must be stored before the GATT lookup below, because that lookup is keyed by
        // activity.bleDevice.
        activity.isConnected = true
        activity.bleDevice = device
        Log.e("yyy", "onConnectSuccess")
        // 获取notify的UUID
        Thread.sleep(500)
        // If no GATT object is found, the method ends with a NullPointerException before any
        // service is scanned or any file is read.
        val bluetoothGatt = BleManager.getInstance().getBluetoothGatt(activity.bleDevice) ?: throw NullPointerException()
        val services = bluetoothGatt.services
        for (service in services) {
            val characteristics = service.characteristics
            if (characteristics != null && characteristics.size > 0) {
                for (characteristic in characteristics) {
                    // Kotlin parses this as (properties and PROPERTY_NOTIFY) > 0, which is true
                    // when the notify bit is set.
                    if (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY > 0) {
                        val notifyUuid = characteristic.uuid.toString()
                        // Every notifying characteristic whose UUID string contains "fff1" is
                        // subscribed, whichever service it sits in. The file is read below without
                        // waiting for onNotifySuccess.
                        if (notifyUuid.contains("fff1")) {
                            BleManager.getInstance().notify(
                                    activity.bleDevice,
                                    service.uuid.toString(),
                                    characteristic.uuid.toString(),
                                    object : BleNotifyCallback() {

                                        override fun onNotifySuccess() {

                                        }

                                        override fun onNotifyFailure(exception: BleException) {
                                            activity.runOnUiThread(object : Runnable {
                                                override fun run() {
                                                    activity.findViewById<TextView>(R.id.tv_update).setText("升级失败,点击重新升级")
                                                    activity.findViewById<ImageView>(R.id.iv_update_ok).visibility = View.GONE
                                                    activity.findViewById<RelativeLayout>(R.id.rl_firmware_update).background =
                                                            activity.getDrawable(R.drawable.update_error_bg)
                                                    activity.findViewById<TextView>(R.id.tv_update)
                                                            .setTextColor(Color.parseColor("#d80000"))
                                                }
                                            })
                                        }

                                        // Chunks that arrive less than 500 ms apart are joined
                                        // into one hex string, and a longer gap starts a new one.
                                        // For example, chunks at 0, 200 and 900 ms give one string
                                        // of the first two, then a fresh string holding only the
                                        // third. A receiveDataTime of 0 means no earlier chunk has
                                        // arrived, so the buffer is cleared first.
                                        override fun onCharacteristicChanged(data: ByteArray) {
                                            if (activity.receiveDataTime == 0L) {
                                                activity.receiveDataTime = System.currentTimeMillis()
                                                activity.receivedHexBuilder.clear()
                                            }

                                            if (System.currentTimeMillis() - activity.receiveDataTime < 500) {
                                                activity.receiveDataTime = System.currentTimeMillis()
                                                activity.receivedHexBuilder.append(HexUtil.formatHexString(data))
                                                Log.e("yyy", "时间戳:" + activity.receivedHexBuilder.toString())
                                                // start() is called again for every chunk, in both
                                                // branches.
                                                if (activity.sendDataCountDownTimer != null) {
                                                    activity.sendDataCountDownTimer.start()
                                                }
                                            } else {
                                                activity.receiveDataTime = System.currentTimeMillis()
                                                activity.receivedHexBuilder.clear()
                                                activity.receivedHexBuilder.append(HexUtil.formatHexString(data))
                                                if (activity.sendDataCountDownTimer != null) {
                                                    activity.sendDataCountDownTimer.start()
                                                }
                                            }
                                        }

                                    })
                        }
                    }
                }
            }
        }

        // The firmware path is the app's external Downloads directory, then "lock", then
        // hardwareFileName, with no separator between the last two.
        val file = File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                .toString() + File.separator + "lock" + activity.hardwareFileName)
        try {
            val fileInputStream = FileInputStream(file)
            //获取文件长度
            activity.readFileByteArray = ByteArray(fileInputStream.available())

            fileInputStream.read(activity.readFileByteArray)
            fileInputStream.close()

            Log.e("yyy", "读取的数据：" + HexUtil.formatHexString(activity.readFileByteArray))

            // Rounds up to whole packages and gives at least 1. With packageSize 256: 1000 bytes
            // gives 3, and since 768 < 1000 it becomes 4; 512 bytes gives 2 exactly; 100 bytes or
            // an empty file gives 0, which becomes 1.
            activity.totalPackage = activity.readFileByteArray.size / activity.packageSize

            if (activity.totalPackage != 0) {
                if (activity.readFileByteArray.size > activity.totalPackage * activity.packageSize) {
                    activity.totalPackage = activity.totalPackage + 1
                }
            } else {
                activity.totalPackage = 1
            }

            Log.e("yyy", "文件流大小 : ${activity.readFileByteArray.size}\n总包数: ${activity.totalPackage}")

            // The whole file goes out as one frame. packLen still reports packageSize rather than
            // the file length, so a 100-byte file with packageSize 256 carries 0100 in that field.
            if (activity.totalPackage == 1) {
                Log.e("yyy", "只有1包 :>>>>")
                val entity: BTcpEntity = BTcpEntity()
                entity.cmd = "0002"
                entity.mod = "0001"
                entity.sn = activity.devSn
                val destination = ByteArray(activity.readFileByteArray.size)
                System.arraycopy(activity.readFileByteArray, 0, destination, 0, destination.size)
                val data = HexUtil.formatHexString(destination)
                val packNo = String.format("%04x", activity.currentPackageNumber)
                val packTotal = String.format("%04x", activity.totalPackage)
                val packLen =
                        String.format("%04x", activity.packageSize)
                // The frame data is packNo, then packTotal, then packLen, then the payload hex.
                // %04x pads to four lowercase hex digits, so package 0 of 4 with packageSize 256
                // gives 000000040100 before the data. Values above 0xffff widen past four digits.
                entity.data = packNo + packTotal + packLen + data
                activity.dataToSend = entity.toString()
                // The frame is handed to the activity's runnable 100 ms later on activity.handler;
                // nothing is written to the device here.
                activity.handler.postDelayed(activity.runnable, 100)
            } else {
                Log.e("yyy", "总包 :>>>>" + activity.totalPackage.toString())
                val entity: BTcpEntity = BTcpEntity()
                entity.cmd = "0002"
                entity.mod = "0001"
                entity.sn = activity.devSn
                val destination = ByteArray(activity.packageSize)
                // Copies exactly packageSize bytes starting at currentPackageNumber * packageSize.
                // At least that many bytes must remain from the offset, or System.arraycopy throws
                // IndexOutOfBoundsException, which neither catch below handles.
                System.arraycopy(activity.readFileByteArray, activity.currentPackageNumber * activity.packageSize, destination, 0, destination.size)
                val data = HexUtil.formatHexString(destination)
                Log.e("yyy", "第一包========== :>>>>" + data)
                val packNo = String.format("%04x", activity.currentPackageNumber)
                val packTotal = String.format("%04x", activity.totalPackage)
                val packLen =
                        String.format("%04x", activity.packageSize)
                entity.data = packNo + packTotal + packLen + data
                Log.e("yyy", "总包 :>>>>" + activity.totalPackage.toString() + "-----当前包：${activity.currentPackageNumber.toString()}")
                activity.dataToSend = entity.toString()
                activity.handler.postDelayed(activity.runnable, 100)
            }
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            Log.e("yyy", "FileNotFoundException" + e.toString())
            // Without the file nothing can be sent: the link is dropped, and onDisConnected shows
            // the retry state.
            BleManager.getInstance().disconnect(device)
        } catch (e: IOException) {
            e.printStackTrace()
            Log.e("yyy", "IOException" + e.toString())
            BleManager.getInstance().disconnect(device)
        }

    }

    /**
     * Shows the failure look on the UI thread, then drops every link BleManager holds, not only
     * bleDevice.
     */
    override fun onConnectFail(bleDevice: BleDevice, exception: BleException) {
        Log.e("yyy", "onConnectFail")
        activity.runOnUiThread(object : Runnable {
            override fun run() {
                activity.findViewById<TextView>(R.id.tv_update).setText("升级失败,点击重新升级")
                activity.findViewById<ImageView>(R.id.iv_update_ok).visibility = View.GONE
                activity.findViewById<RelativeLayout>(R.id.rl_firmware_update).background =
                        activity.getDrawable(R.drawable.update_error_bg)
                activity.findViewById<TextView>(R.id.tv_update)
                        .setTextColor(Color.parseColor("#d80000"))
            }
        })
        BleManager.getInstance().disconnectAllDevice()
    }
}
