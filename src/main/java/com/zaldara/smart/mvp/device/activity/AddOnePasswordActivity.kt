/*
 * Lets the user pick a start time, request a temporary lock password for one device from the
 * server, show it, and copy it to the clipboard inside a message. initView reads the device from
 * the intent and restores any password and time cached for that device's serial number. Commit
 * checks that a time is set, shows the loading dialog and posts the request. On code 100 the HTTP
 * callback caches the raw response and the chosen time, then displays the password.
 */
package com.zaldara.smart.mvp.device.activity

import android.content.ClipboardManager
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import com.bigkoo.pickerview.view.TimePickerView
import com.google.gson.Gson
import com.zaldara.smart.R
import com.zaldara.smart.constant.SERVER
import com.zaldara.smart.mvp.device.contract.DeviceContract
import com.zaldara.smart.mvp.device.model.dto.DeviceDataDto
import com.zaldara.smart.mvp.device.model.dto.LockPwdDto
import com.zaldara.smart.ui.BaseActivity
import com.zaldara.smart.utils.SharedPreferencesUtils
import com.zaldara.smart.utils.Sharedpreference
import com.zaldara.smart.utils.TimeUtil

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import net.tsz.afinal.FinalHttp
import net.tsz.afinal.http.AjaxCallBack
import net.tsz.afinal.http.AjaxParams

import org.json.JSONObject

/**
 * 添加临时密码
 */
class AddOnePasswordActivity : BaseActivity(), View.OnClickListener, DeviceContract.IView {
    private lateinit var deviceData: DeviceDataDto.DeviceData
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_one_password_layout)
        initView()
    }

    private fun initView() {
        findViewById<ImageView>(R.id.iv_add_manager_password_back).setOnClickListener(this)
        findViewById<TextView>(R.id.one_pwd_commit).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rl_add_manager_psd_star_time).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_add_manager_psd_star_time).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_add_manager_psd_star_time).setOnClickListener(this)
        findViewById<TextView>(R.id.copypwd).setOnClickListener(this)
        // The non-null cast throws if "device_obj" is missing or of another type, so the launching
        // screen must pass a DeviceDataDto.DeviceData.
        deviceData =
            intent.getSerializableExtra("device_obj") as DeviceDataDto.DeviceData
        // Two entries per device make up the cache: "one_pwd_obj"+DEV_SN holds the whole response
        // JSON and "one_pwd_value"+DEV_SN holds the start-time text; only a non-empty stored
        // response triggers the restore.
        var cachedPwd = Sharedpreference.getInstance(this).getstring("one_pwd_obj" + deviceData.DEV_SN)
        if (cachedPwd.length > 0) {
            var pwdDto = Gson().fromJson<LockPwdDto>(cachedPwd, LockPwdDto::class.java)
            findViewById<TextView>(R.id.oneTime).setText(pwdDto!!.data.PWD)
            findViewById<TextView>(R.id.copypwd).setVisibility(View.VISIBLE)
            var pwdTime = Sharedpreference.getInstance(this).getstring("one_pwd_value" + deviceData.DEV_SN)
            findViewById<TextView>(R.id.tv_add_manager_psd_star_time).setText(pwdTime)
        }
    }

    /**
     * Sends the lock serial, the chosen time as a timestamp and the user's token as one JSON
     * string in the form field "param". The caller has already shown the loading dialog, and both
     * callbacks dismiss it.
     */
    private fun GetlockerTempPwds() {
        var finalHttp = FinalHttp()
        var ajaxParams = AjaxParams()
        var jsonObject = JSONObject()
        jsonObject.put("LOCKER_SN", deviceData.DEV_SN)
        var time = TimeUtil.dateToStamp(findViewById<TextView>(R.id.tv_add_manager_psd_star_time).text.toString())
        // 转为秒并加上8小时时差
        jsonObject.put("TIMESTAMP", (time.toLong()/1000+28800).toString())
        // The stored user name is itself the key under which the token is stored.
        jsonObject.put("TOKEN", SharedPreferencesUtils.getString(SharedPreferencesUtils.getString("USER_NAME")))
        ajaxParams.put("param",jsonObject.toString())
        finalHttp.post("$SERVER/gYXSTON_SMART/blelocker/GetlockerTempPwds.do?", ajaxParams,object : AjaxCallBack<Any?>(){
            override fun onSuccess(t: Any?) {
                super.onSuccess(t)

                dissMissLoadingDialog()

                var pwdDto = Gson().fromJson<LockPwdDto>(t.toString(), LockPwdDto::class.java)
                // Only code 100 counts as success; any other code shows the server's msg and
                // leaves the cache and the displayed password unchanged.
                if (pwdDto.code == 100) {
                    // Both entries are written together, so a later initView restores the password
                    // with the time it was requested for.
                    Sharedpreference.getInstance(this@AddOnePasswordActivity).setstring("one_pwd_obj" + deviceData.DEV_SN, t.toString())
                    Sharedpreference.getInstance(this@AddOnePasswordActivity).setstring("one_pwd_value" + deviceData.DEV_SN, findViewById<TextView>(R.id.tv_add_manager_psd_star_time).text.toString())
                    Toast.makeText(this@AddOnePasswordActivity,"添加成功",Toast.LENGTH_SHORT).show()
                    findViewById<TextView>(R.id.oneTime).setText(pwdDto!!.data.PWD)
                    findViewById<TextView>(R.id.copypwd).setVisibility(View.VISIBLE)

                } else {
                    Toast.makeText(this@AddOnePasswordActivity, pwdDto.msg, Toast.LENGTH_SHORT).show()
                }
            }

            override fun onFailure(t: Throwable, errorNo: Int, strMsg: String) {
                super.onFailure(t, errorNo, strMsg)
                // A network failure also leaves the cache untouched.
                Log.e("yyyy-f---", strMsg)
                dissMissLoadingDialog()
                Toast.makeText(this@AddOnePasswordActivity,"添加失败,请稍候再试!",Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Dispatches by comparing the clicked view with each looked-up view; the row, text and arrow
     * of the start time all open the same picker.
     */
    override fun onClick(v: View) {
        if (v == findViewById<ImageView>(R.id.iv_add_manager_password_back)) {
            finish()
        } else if (v == findViewById<TextView>(R.id.one_pwd_commit)) {
            //申请一次性密码
            var startTime = findViewById<TextView>(R.id.tv_add_manager_psd_star_time).text
            // The time text stays empty until it is chosen in the picker or restored from the
            // cache, so this guard keeps blank text away from TimeUtil.dateToStamp.
            if (startTime == null || startTime.length == 0) {
                Toast.makeText(this, "请选择时间", Toast.LENGTH_SHORT).show()
                return
            }
            showLoadingDialog()
            GetlockerTempPwds()
        } else if (v == findViewById<RelativeLayout>(R.id.rl_add_manager_psd_star_time) ||
            v == findViewById<TextView>(R.id.tv_add_manager_psd_star_time) ||
            v == findViewById<ImageView>(R.id.iv_add_manager_psd_star_time)
        ) {
            showTimeSelector(findViewById<TextView>(R.id.tv_add_manager_psd_star_time))

        } else if (v == findViewById<TextView>(R.id.copypwd)) {
            var clipboardManager = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            clipboardManager.setText("【示例科技】尊敬的用户，您的临时密码：[${findViewById<TextView>(R.id.oneTime).text}],请注意密码安全！");
            Toast.makeText(this, "复制成功!", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Opens a picker preset to now; on confirm it writes the choice as "yyyy-MM-dd HH:mm:ss", the
     * text that GetlockerTempPwds later converts and caches.
     */
    private fun showTimeSelector(tvTimeShow: TextView) {
        val timePickerView: TimePickerView =
            TimePickerBuilder(this,
                object : OnTimeSelectListener {
                    override fun onTimeSelect(date: Date?, v: View?) {
                        val calendar: Calendar = Calendar.getInstance()
                        calendar.setTime(date)
                        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
                        tvTimeShow.text = sdf.format(date)
                        var time = TimeUtil.dateToStamp(tvTimeShow.text.toString());
                        Log.e("yyy","时间转换：" + (time.toLong() / 1000).toString())
                    }
                })
                .setTitleText("")
                .setTitleBgColor(ContextCompat.getColor(this, R.color.color_f7))
                .setTitleColor(ContextCompat.getColor(this, R.color.color_f))
                .setSubmitColor(ContextCompat.getColor(this, R.color.color_12b3f1))
                .setCancelColor(ContextCompat.getColor(this, R.color.color_12b3f1))
                .setType(booleanArrayOf(true, true, true, true, true, true))
                .build()
        timePickerView.setDate(Calendar.getInstance())
        timePickerView.show()
    }

    /**
     * Both IView callbacks dismiss the loading dialog; onSuccess also closes the screen.
     */
    override fun onFailMsg(errorMsg: String) {
        dissMissLoadingDialog()
        Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show()
    }

    override fun onSuccess(successMsg: String) {
        dissMissLoadingDialog()
        Toast.makeText(this, successMsg, Toast.LENGTH_SHORT).show()
        finish()
    }
}
