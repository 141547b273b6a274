/*
 * This screen is the hub for one smart lock. It reads the device record from the launching intent
 * and sends taps on each row's container, icon, label and arrow to a single click handler. Most
 * rows open a sub-screen and pass along the device record, or its serial number and Bluetooth MAC.
 * The time-sync row instead connects over Bluetooth through the BleBack callbacks, and
 * bleConnectedSuccess then writes a CMD11 packet that carries the current time. initView must run
 * in onCreate before any click, because every branch reads deviceData.
 */
package com.zaldara.smart.mvp.device.activity

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast

import com.google.gson.Gson
import com.zaldara.smart.R
import com.zaldara.smart.constant.CMD11
import com.zaldara.smart.constant.MOD
import com.zaldara.smart.hardware.BTcpEntity
import com.zaldara.smart.mvp.device.model.dto.DeviceDataDto
import com.zaldara.smart.mvp.device.model.dto.DeviceDataDto.DeviceData
import com.zaldara.smart.ui.BaseActivity
import com.zaldara.smart.utils.Sharedpreference
import com.zaldara.smart.utils.TimeUtil
import com.zaldara.smart.utils.ToastUtils
import kotlinx.android.synthetic.main.activity_intelligent_lock_layout.*

/**
 * 智能门锁主页面
 *
 */

class IntelligentLockActivity : BaseActivity(),View.OnClickListener,BaseActivity.BleBack {

    // An empty MAC makes the time-sync row do nothing at all, not even show the loading dialog.
    private var bleMac = ""
    private var devSn = ""
    // Assigned only in initView; reading it earlier throws UninitializedPropertyAccessException.
    private lateinit var deviceData: DeviceDataDto.DeviceData
    // Reloaded from the cached host list on each password-row tap; if the cached string is empty,
    // the previous contents stay and may still be empty.
    private var devices = ArrayList<DeviceData>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_intelligent_lock_layout)
        // Must follow setContentView, since the synthetic view properties used in initView resolve
        // against the inflated layout.
        initView()
    }


    private fun initView(){
        iv_intelligent_lock_back.setOnClickListener(this)
        rl_lock_info.setOnClickListener(this)
        tv_lock_info.setOnClickListener(this)
        iv_lock_info.setOnClickListener(this)
        iv_lock_info_next.setOnClickListener(this)
        rl_lock_set.setOnClickListener(this)
        iv_lock_set.setOnClickListener(this)
        tv_lock_set.setOnClickListener(this)
        iv_lock_set_next.setOnClickListener(this)
        rl_lock_card.setOnClickListener(this)
        iv_lock_card.setOnClickListener(this)
        tv_lock_card.setOnClickListener(this)
        iv_lock_card_next.setOnClickListener(this)
        rl_lock_pwd.setOnClickListener(this)
        iv_lock_pwd.setOnClickListener(this)
        tv_lock_pwd.setOnClickListener(this)
        iv_lock_pwd_next.setOnClickListener(this)
        rl_lock_one_pwd.setOnClickListener(this)
        iv_lock_one_pwd.setOnClickListener(this)
        tv_lock_one_pwd.setOnClickListener(this)
        iv_lock_one_pwd_next.setOnClickListener(this)
        rl_sysc_time.setOnClickListener(this)
        iv_sysc_time.setOnClickListener(this)
        tv_sysc_time.setOnClickListener(this)
        rl_pwd_manage.setOnClickListener(this)
        rl_finger_manage.setOnClickListener(this)
        iv_lock_record.setOnClickListener(this)
        rl_lock_record.setOnClickListener(this)
        iv_lock_record_next.setOnClickListener(this)
        tv_lock_record.setOnClickListener(this)
        iv_lock_hardware.setOnClickListener(this)
        iv_lock_hardware_next.setOnClickListener(this)
        rl_lock_hardware.setOnClickListener(this)
        tv_lock_hardware.setOnClickListener(this)


        // The cast to a non-null DeviceData throws if the "device_obj" extra is absent or of
        // another type, so the launcher must always supply it.
        deviceData = intent.getSerializableExtra("device_obj") as DeviceData
        bleMac = deviceData.LOC_MAC
        devSn = deviceData.DEV_SN

    }

    override fun onClick(v: View) {
        // Branches match by view identity, so a view only reaches a branch if initView registered
        // this activity as its listener.
        when(v){
            iv_intelligent_lock_back ->{
                finish()
            }
            rl_lock_info,tv_lock_info,iv_lock_info,iv_lock_info_next ->{
                val intent = Intent(this, IntelligentLockDetailsActivity::class.java)
                // Every launch from this screen sets FLAG_ACTIVITY_NEW_TASK on its intent.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                intent.putExtra("device_obj", deviceData)
                startActivity(intent)
            }
            rl_lock_set,iv_lock_set,tv_lock_set,iv_lock_set_next ->{
                val intent = Intent(this, LockSetActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                intent.putExtra("device_obj", deviceData)
                startActivity(intent)
            }
            rl_sysc_time,iv_sysc_time,tv_sysc_time ->{
                if (bleMac.isNotEmpty()){
                    // The dialog opened here is closed in bleConnectedSuccess after the write, or
                    // in bleConnectFail.
                    showLoadingDialog()
                    setTimeBack(this)
                    if (bleMac.isNotEmpty()){
                        //连接蓝牙
                        startConnectBle(bleMac)
                    }
                }
            }
            rl_lock_card,iv_lock_card,tv_lock_card,iv_lock_card_next ->{
                val intent = Intent(this, CardManagerActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                intent.putExtra("dev_sn", deviceData.DEV_SN)
                intent.putExtra("ble_mac", deviceData.LOC_MAC)
                intent.putExtra("device_obj", deviceData)
                startActivity(intent)
            }
            rl_lock_pwd,iv_lock_pwd,tv_lock_pwd,iv_lock_pwd_next ->{
                // The host list is stored as JSON and parsed into DeviceDataDto, whose data list
                // becomes the devices searched below.
                val str = Sharedpreference.getInstance(this).getstring("host_list")
                if (str.isNotEmpty()){
                    val host = Gson().fromJson(str.toString(), DeviceDataDto::class.java)
                    devices = host.data as ArrayList<DeviceData>

                }
                // Set to 1 at the first device whose DEV_TYPE is "blehost". For example, [lock,
                // blehost] stops on the second entry and opens password management, while an empty
                // list shows the toast asking the user to add a gateway first.
                var gatewayFound=0
                for (device in devices) {
                    if ("blehost" == device.DEV_TYPE){
                        gatewayFound = 1
                        break
                    }
                }
                if (gatewayFound==1){
                    val intent = Intent(this, ManagerPasswordManagementActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    intent.putExtra("device_obj", deviceData)
                    startActivity(intent)
                }else{
                    Toast.makeText(this,"请先添加网关",Toast.LENGTH_LONG).show()
                }
            }
            rl_lock_one_pwd,iv_lock_one_pwd,tv_lock_one_pwd,iv_lock_one_pwd_next ->{
                val intent = Intent(this, AddOnePasswordActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                intent.putExtra("device_obj", deviceData)
                startActivity(intent)
            }
            rl_pwd_manage ->{
                val intent = Intent(this, CommonPasswordManagementActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                intent.putExtra("device_obj", deviceData)
                startActivity(intent)
            }
            rl_finger_manage ->{
                val intent = Intent(this, FingerManagerActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                intent.putExtra("dev_sn", deviceData.DEV_SN)
                intent.putExtra("ble_mac", deviceData.LOC_MAC)
                startActivity(intent)
            }
            rl_lock_password,tv_lock_password,iv_lock_password,iv_lock_password_next ->{
                val intent = Intent(this, ManagerPasswordManagementActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                intent.putExtra("device_obj", deviceData)
                startActivity(intent)
            }
            // The open-records screen receives only the serial number, not the full device record.
            iv_lock_record,rl_lock_record,iv_lock_record_next,tv_lock_record ->{
                val intent = Intent(this, LockOpenRecordsActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                intent.putExtra("dev_sn", deviceData.DEV_SN)
                startActivity(intent)
            }
            iv_lock_hardware,iv_lock_hardware_next,rl_lock_hardware,tv_lock_hardware ->{
                val intent = Intent(this, FirmwareManagerActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                intent.putExtra("device_obj", deviceData)
                startActivity(intent)
            }

        }
    }


    /**
     * 连接蓝牙成功开始校时
     *
     */
    override fun bleConnectedSuccess() {

        // Builds the time-sync packet: the command CMD11, the mode constant MOD, and the serial
        // number read in initView.
        val agreementEntity = BTcpEntity()
        agreementEntity.CMD = CMD11
        agreementEntity.mod = MOD
        agreementEntity.sn = devSn

        val time: Long = TimeUtil.getTimeSign()
        // The time value is sent as lowercase hex without a prefix; for example, 255 becomes "ff".
        val s = time.toString(16)

        agreementEntity.data = s

        // Blocks whichever thread runs this callback for 100 ms before the packet is serialized
        // and written.
        Thread.sleep(100)
        // The payload sent is whatever BTcpEntity.toString produces for the fields set above.
        val sendData = agreementEntity.toString()

        writeDataToBleDevice(sendData)
        Log.e("yyy","蓝牙连接成功，开始校时 : $agreementEntity")
        // Closed right after the write is issued, before any bleWriteSuccess or bleWriteFail
        // callback could report the result.
        dissMissLoadingDialog()
    }

    override fun bleStartConnect() {

    }

    // Only closes the dialog, logs and informs the user; this method starts no new connection
    // attempt.
    override fun bleConnectFail() {
        dissMissLoadingDialog()
        Log.e("yyy","连接蓝牙失败，开始重新连接...")
        ToastUtils.show(this,"门锁连接失败,请稍后再试", Toast.LENGTH_LONG)
    }

    // Send failures are ignored here, so the user sees nothing beyond the dialog already being
    // closed.
    override fun bleSendDataFail() {

    }

    override fun bleSendData(sendData: String) {

    }



    // A disconnect leaves the screen unchanged; the next time-sync tap starts a fresh connection.
    override fun bleDisConnected() {

    }

    override fun phoneToTcp() {

    }

    override fun phoneToBle() {

    }

    override fun bleToPhone() {

    }

    override fun tcpToPhone() {

    }

    // Write outcomes have no effect here, because bleConnectedSuccess has already dismissed the
    // loading dialog.
    override fun bleWriteFail() {

    }

    override fun bleWriteSuccess() {

    }

}
