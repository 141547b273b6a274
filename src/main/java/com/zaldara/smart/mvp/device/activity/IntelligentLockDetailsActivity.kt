/*
 * Shows the details of one smart lock. The device passed in the intent under device_obj supplies
 * the serial number, and each onResume shows a loading dialog and posts that serial with the
 * stored token to the getBleLockerInfo.do endpoint. A response with code 100 fills the detail text
 * views and becomes deviceSnData, which the edit button hands on to EditIntelligentLockActivity.
 * The DeviceContract.IView callbacks fill the same views from nested device, roomDevice and room
 * objects, and onFailMsg falls back to the intent's device and turns editing off. initView must
 * run before onResume because deviceData is lateinit.
 */
package com.zaldara.smart.mvp.device.activity

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.google.gson.Gson
import com.zaldara.smart.R
import com.zaldara.smart.constant.SERVER
import com.zaldara.smart.mvp.device.contract.DeviceContract
import com.zaldara.smart.mvp.device.model.dto.DeviceDataDto
import com.zaldara.smart.mvp.device.model.dto.DeviceSnDataDto
import com.zaldara.smart.mvp.device.presenter.DevicePresenter
import com.zaldara.smart.ui.BaseActivity
import com.zaldara.smart.utils.SharedPreferencesUtils

import net.tsz.afinal.FinalHttp
import net.tsz.afinal.http.AjaxCallBack
import net.tsz.afinal.http.AjaxParams

import org.json.JSONObject

class IntelligentLockDetailsActivity : BaseActivity(), View.OnClickListener, DeviceContract.IView {

    /**
     * Built with this activity as its DeviceContract.IView.
     */
    private val presenter = DevicePresenter(this)
    private lateinit var deviceData: DeviceDataDto.DeviceData
    /**
     * Null until a lookup succeeds; it is set by the code-100 branch or by
     * getDeviceInfoByDevSuccess, and read by the edit click.
     */
    private var deviceSnData:DeviceSnDataDto.DeviceData? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_intelligent_lock_details_layout)
        initView()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the foreground, including after the edit screen closes, so the
        // details are reloaded each time; deviceData is already set because onCreate runs before
        // onResume.
        showLoadingDialog()
        getDeviceInfoByDev(deviceData.DEV_SN)
    }

    /**
     * Posts a form field named param whose value is a JSON string holding LOCKER_SN and TOKEN; the
     * reply arrives in the AjaxCallBack, which closes the loading dialog on both the success and
     * failure paths.
     */
    private fun getDeviceInfoByDev(SN:String){
        var finalHttp: FinalHttp;
        finalHttp = FinalHttp();
        var params:AjaxParams=AjaxParams();
        var json = JSONObject();
        json.put("LOCKER_SN",SN);
        // the token is stored under the current user name
        json.put("TOKEN",SharedPreferencesUtils.getString(SharedPreferencesUtils.getString("USER_NAME")));
        params.put("param",json.toString());
        Log.e("yyyy-json---",SN)
        finalHttp.post("$SERVER/smart/blelocker/getBleLockerInfo.do?", params,object : AjaxCallBack<Any?>(){
            override fun onSuccess(t: Any?) {
                super.onSuccess(t)
                Log.e("yyyy-s---",t.toString())
                dissMissLoadingDialog()
                // The reply text is parsed as DeviceSnDataDto; code 100 fills the views, and any
                // other code only shows msg as a toast.
                var deviceSnDto = Gson().fromJson(t.toString(), DeviceSnDataDto::class.java);
                if (deviceSnDto.code == 100) {
                    // Editing is enabled once there is server data to pass to the editor.
                    findViewById<TextView>(R.id.tv_lock_details_edit).setClickable(true)
                    deviceSnData = deviceSnDto.data
                    findViewById<TextView>(R.id.tv_lock_xh).text = deviceSnData!!.MODEL_NAME
                    findViewById<TextView>(R.id.tv_lock_xlh).text = deviceSnData!!.LOCKER_SN
                    findViewById<TextView>(R.id.tv_lock_name).text = deviceSnData!!.DEV_NAME
                    findViewById<TextView>(R.id.tv_lock_area).text = deviceSnData!!.AREA_NAME
                    findViewById<TextView>(R.id.tv_lock_ld_mac).text = deviceSnData!!.RMT_SN

                    // ELEC is parsed as a whole-number percentage: for example 15 shows the red
                    // replace-battery warning followed by 15%, while 20 or more shows plain black
                    // text such as 20%.
                    if(deviceSnData!!.ELEC.toInt() < 20){
                        findViewById<TextView>(R.id.tv_lock_battery).setTextColor(Color.RED)
                        findViewById<TextView>(R.id.tv_lock_battery).text = "电量不足，请更换电池          "+deviceSnData!!.ELEC+"%"
                    }else{
                        findViewById<TextView>(R.id.tv_lock_battery).setTextColor(Color.BLACK)
                        findViewById<TextView>(R.id.tv_lock_battery).text =deviceSnData!!.ELEC+"%"
                    }

                    // the NB module's own data comes in device, when the answer has it
                    findViewById<TextView>(R.id.tv_lock_nb_imei).text = deviceSnData!!.device?.nb_imei
                    findViewById<TextView>(R.id.tv_lock_nb_sn).text = deviceSnData!!.device?.nb_sn
                    findViewById<TextView>(R.id.tv_lock_nb_rssi).text =deviceSnData!!.device?.nb_rssi

                    findViewById<TextView>(R.id.tv_lock_bluetooth_mac).text =deviceSnData!!.LOC_MAC
                    findViewById<TextView>(R.id.tv_lock_yj_version).text = deviceSnData!!.HW_V
                    findViewById<TextView>(R.id.tv_lock_gj_version).text = deviceSnData!!.SF_V

                }else{
                    Toast.makeText(this@IntelligentLockDetailsActivity,deviceSnDto.msg ,Toast.LENGTH_SHORT).show()
                }
            }

            // On a transport failure only the log and the dialog are handled, so the views keep
            // whatever they showed before.
            override fun onFailure(t: Throwable, errorNo: Int, strMsg: String) {
                super.onFailure(t, errorNo, strMsg)
                Log.e("yyyy-f---",strMsg.toString())
                dissMissLoadingDialog()
            }
        })
    }

    private fun initView() {
        findViewById<ImageView>(R.id.iv_intelligent_lock_details_back).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_lock_details_edit).setOnClickListener(this)
        // Callers must put a DeviceDataDto.DeviceData under device_obj, otherwise this cast
        // throws.
        deviceData = intent.getSerializableExtra("device_obj") as DeviceDataDto.DeviceData
    }

    override fun onClick(v: View) {
        // Each branch compares the clicked view with a fresh findViewById lookup of the same id.
        when (v) {
            findViewById<ImageView>(R.id.iv_intelligent_lock_details_back) -> {//返回事件
                finish()
            }
            findViewById<TextView>(R.id.tv_lock_details_edit) -> {//编辑事件
                var intent = Intent(this, EditIntelligentLockActivity::class.java)
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // Opens the editor in edit mode, not add mode, with the latest server data as
                // device_obj.
                intent.putExtra("isAdd", false)
                intent.putExtra("device_obj", deviceSnData)
                startActivity(intent)
            }
        }
    }

    /**
     * Fills the same views as the code-100 branch, but from the nested device, roomDevice and room
     * objects; the battery value is shown as given, without the under-20 colouring.
     */
    override fun getDeviceInfoByDevSuccess(deviceData: DeviceSnDataDto.DeviceData) {
        dissMissLoadingDialog()
        findViewById<TextView>(R.id.tv_lock_details_edit).setClickable(true)
        this.deviceSnData = deviceData
        findViewById<TextView>(R.id.tv_lock_xh).text = deviceData.device.dev_model
        findViewById<TextView>(R.id.tv_lock_xlh).text = deviceData.device.dev_sn
        findViewById<TextView>(R.id.tv_lock_name).text = deviceData.roomDevice.device_name
        findViewById<TextView>(R.id.tv_lock_area).text = deviceData.room.room_name
        findViewById<TextView>(R.id.tv_lock_ld_mac).text = deviceData.device.link_dev_sn

        findViewById<TextView>(R.id.tv_lock_battery).text = deviceData.device.battery
        findViewById<TextView>(R.id.tv_lock_nb_imei).text = deviceData.device.nb_imei
        findViewById<TextView>(R.id.tv_lock_nb_sn).text = deviceData.device.nb_sn
        findViewById<TextView>(R.id.tv_lock_nb_rssi).text =deviceData.device.nb_rssi

        findViewById<TextView>(R.id.tv_lock_bluetooth_mac).text =deviceData.device.ble_mac
        findViewById<TextView>(R.id.tv_lock_yj_version).text = deviceData.device.hardware_ver
        findViewById<TextView>(R.id.tv_lock_gj_version).text = deviceData.device.soft_ver
    }

    /**
     * Falls back to the device received in the intent so the screen still shows its known details,
     * then shows the error and makes the edit button unclickable.
     */
    override fun onFailMsg(errorMsg: String) {
        dissMissLoadingDialog()
        findViewById<TextView>(R.id.tv_lock_xh).text = deviceData.device.dev_model
        findViewById<TextView>(R.id.tv_lock_xlh).text = deviceData.device.dev_sn
        findViewById<TextView>(R.id.tv_lock_name).text = deviceData.roomDevice.device_name
        findViewById<TextView>(R.id.tv_lock_area).text = deviceData.room.room_name
        findViewById<TextView>(R.id.tv_lock_ld_mac).text = deviceData.device.link_dev_sn

        findViewById<TextView>(R.id.tv_lock_battery).text = deviceData.device.battery
        findViewById<TextView>(R.id.tv_lock_nb_imei).text = deviceData.device.nb_imei
        findViewById<TextView>(R.id.tv_lock_nb_sn).text = deviceData.device.nb_sn
        findViewById<TextView>(R.id.tv_lock_nb_rssi).text =deviceData.device.nb_rssi

        findViewById<TextView>(R.id.tv_lock_bluetooth_mac).text =deviceData.device.ble_mac
        findViewById<TextView>(R.id.tv_lock_yj_version).text = deviceData.device.hardware_ver
        findViewById<TextView>(R.id.tv_lock_gj_version).text = deviceData.device.soft_ver
        Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
        findViewById<TextView>(R.id.tv_lock_details_edit).setClickable(false)
    }

    /**
     * Only closes the dialog and shows the message; the views are left as they were.
     */
    override fun expiredToken(msg: String) {
        dissMissLoadingDialog()
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

}
