/*
 * Home screen that swaps a device fragment and a "mine" fragment into one container as the bottom
 * bar's two tabs are selected. On creation it registers a local "setPushId" broadcast receiver and
 * uploads the push id at once if one is already known. After 3 seconds it starts a Bluetooth LE
 * scan whose results are only logged. Each resume asks for the Bluetooth and location permissions,
 * except the resume that follows the permission answer. onDestroy unregisters the receiver and
 * cancels a running scan, and pressing back twice within 2 seconds finishes the activity.
 */
package com.zaldara.smart.ui

import android.Manifest
import android.annotation.TargetApi
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.KeyEvent
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.ashokvarma.bottomnavigation.BottomNavigationBar
import com.ashokvarma.bottomnavigation.BottomNavigationItem
import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleScanCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.data.BleScanState
import com.zaldara.smart.R
import com.zaldara.smart.application.IntelligentLockApplication
import com.zaldara.smart.constant.SERVER
import com.zaldara.smart.utils.ScreenUtils
import com.zaldara.smart.utils.SharedPreferencesUtils

import common.StatusBarUtil

import net.tsz.afinal.FinalHttp
import net.tsz.afinal.http.AjaxCallBack
import net.tsz.afinal.http.AjaxParams

import org.json.JSONObject

import pub.devrel.easypermissions.EasyPermissions

import utils.SystemBarTintManager

class HomeActivity : BaseActivity(), BottomNavigationBar.OnTabSelectedListener {
    /**
     * Both fragments are built once with the activity and reused, so switching tabs swaps these
     * same instances rather than creating new ones.
     */
    private val mineFragment = MineFragment() // 我的Fragment
    private val deviceFragment = DeviceFragment() // 设备Fragment

    /**
     * Starts at 0, so the first back press always shows the toast, because the current time minus
     * 0 is far above 2000.
     */
    private var exitTime: Long = 0 // 上次按返回键的时间

    /**
     * Kept nullable so onDestroy unregisters only a receiver that was actually assigned.
     */
    var receiver: BroadcastReceiver? = null // 广播接收器

    // Set by the answer to the permission request, so the resume that closing the prompt brings
    // does not ask again.
    private var permissionsAnswered = false

    /**
     * These are requested with request code 10, and onRequestPermissionsResult inspects only the
     * first result, which is BLUETOOTH.
     */
    var permissions = arrayOf(Manifest.permission.BLUETOOTH,
        Manifest.permission.BLUETOOTH_ADMIN,
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION
    )
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home_layout)

        // 底部Tab监听
        findViewById<BottomNavigationBar>(R.id.bottomBar).setTabSelectedListener(this)
        // 设置样式
        findViewById<BottomNavigationBar>(R.id.bottomBar).setBackgroundStyle(BottomNavigationBar.BACKGROUND_STYLE_STATIC)
        //设置模式
        findViewById<BottomNavigationBar>(R.id.bottomBar).setMode(BottomNavigationBar.MODE_FIXED)
        //添加元素
        findViewById<BottomNavigationBar>(R.id.bottomBar).addItem(BottomNavigationItem(R.mipmap.icon_device_normal, "设备")
            .setActiveColorResource(R.color.color_12b3f1))
            .addItem(BottomNavigationItem(R.mipmap.icon_mine_normal, "我的")
                .setActiveColorResource(R.color.color_12b3f1))
            .initialise()

        // The true argument makes the bar call onTabSelected(0), which loads the device fragment
        // and applies the status bar styling at start.
        findViewById<BottomNavigationBar>(R.id.bottomBar).selectTab(0,true)

        // 注册广播接收器
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // Only the "setPushId" action triggers an upload, and the !! operators throw if
                // the intent or its action is null.
                when (intent!!.action!!.toString()) {
                    "setPushId" -> { // 上传
                        updatePushId()
                    }
                }
            }
        }
        // A local manager delivers only broadcasts sent inside this app's process to the receiver.
        val localBroadcastManager = LocalBroadcastManager.getInstance(this)
        val filter = IntentFilter()
        filter.addAction("setPushId")
        localBroadcastManager.registerReceiver(receiver!!, filter)

        //本地有pushDevID上传到服务器
        if (IntelligentLockApplication.pushDevId != null){
            updatePushId()
        }
        // A no-argument Handler posts to the current thread's looper, so the scan starts on the
        // main thread 3000 ms after onCreate.
        Handler().postDelayed({
            BleManager.getInstance().scan(object: BleScanCallback(){
                override fun onScanStarted(success: Boolean) {
                    Log.e("yyy", "onScanStarted---$success")
                }

                override fun onScanning(bleDevice: BleDevice?) {
                    // The !! throws if the callback ever passes a null device.
                    Log.e("yyy", "onScanning---${bleDevice!!.device.address}")
                }

                override fun onScanFinished(scanResultList: MutableList<BleDevice>?) {
                    Log.e("yyy", "onScanFinished---${scanResultList!!.size}")
                }
            })
        },3000)
    }

    override fun onDestroy() {
        super.onDestroy()
        if (receiver != null) {
            val localBroadcastManager = LocalBroadcastManager.getInstance(this)
            localBroadcastManager.unregisterReceiver(receiver!!)
        }
        // The scan is cancelled only while it is still running; a finished scan needs no cleanup.
        if (BleManager.getInstance().scanSate == BleScanState.STATE_SCANNING){
            BleManager.getInstance().cancelScan();
        }
    }

    override fun onResume() {
        super.onResume()
        // The flag is consumed once. After a denial the flag is true, so the next resume only
        // resets it, and the resume after that prompts again.
        if (permissionsAnswered) {
            permissionsAnswered = false
        } else if (!EasyPermissions.hasPermissions(this, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)) {
            ActivityCompat.requestPermissions(this, permissions,10)
        }

    }
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {

        if (requestCode == 10) {
            permissionsAnswered = true
            // A denial is only logged and nothing else in the activity is disabled; an empty
            // result array, as when the request is interrupted, is skipped.
            if (grantResults.isNotEmpty() && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Log.e("123", "onRequestPermissionsResult: 申请权限已拒绝")
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onTabReselected(position: Int) {

    }

    override fun onTabUnselected(position: Int) {

    }

    /**
     * Both buttons only dismiss the dialog, so it shows the message and takes no action.
     */
    private fun showConfirmDialog(commonMsg: String) {
        val dialog = Dialog(this@HomeActivity)
        val view = layoutInflater.inflate(R.layout.dialog_confim_layout, null)

        val tv_cancel = view.findViewById<TextView>(R.id.tv_cancel)
        val tv_ok = view.findViewById<TextView>(R.id.tv_ok)
        val tv_desc = view.findViewById<TextView>(R.id.tv_desc)

        tv_desc.text = commonMsg
        tv_cancel.setOnClickListener {
            dialog.dismiss()
        }

        tv_ok.setOnClickListener {
            dialog.dismiss()
        }
        dialog.setContentView(view)
        val window = dialog.window
        // dialog.window is nullable, and the transparent drawable lets only the inflated layout's
        // own background show.
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val lp = window.attributes
        // The width comes from 690 passed through ScreenUtils px2dp and then dp2px.
        lp.width = ScreenUtils.dp2px(this@HomeActivity, ScreenUtils.px2dp(this@HomeActivity, 690f).toFloat())
        window.attributes = lp
        dialog.show()
    }

    /**
     * 监听返回键
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Example: a press at 10000 ms stores exitTime 10000. A press at 11500 is 1500 ms later,
        // at most 2000, so the activity finishes. A press at 12500 instead shows the toast again
        // and resets exitTime.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event != null) {
                // Only ACTION_DOWN of the back key is consumed here; every other key or action
                // falls through to the default handling.
                if (event?.action == KeyEvent.ACTION_DOWN) {
                    if (System.currentTimeMillis() - exitTime > 2000) {
                        Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show()
                        exitTime = System.currentTimeMillis()
                    } else {
                        finish()
                    }
                    return true
                }
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onTabSelected(position: Int) {
        // The status bar styling is reapplied on every tab selection, before the fragment swap.
        setBackground()
        replaceFragments(position)
    }

    /**
     * 替换fragment
     */
    private fun replaceFragments(position: Int) {
        val supportFragmentManager = supportFragmentManager
        val beginTransaction = supportFragmentManager.beginTransaction()
        // A position other than 0 or 1 commits an empty transaction and leaves the container
        // unchanged.
        when (position) {
            0 -> {// 设备
                beginTransaction.replace(R.id.home_activity_fragment_container, deviceFragment)
            }
            1 -> {// 我的
                beginTransaction.replace(R.id.home_activity_fragment_container, mineFragment)
            }
        }
        // This commit does not throw after the activity state has been saved, but the swap can
        // then be lost if the state is restored.
        beginTransaction.commitAllowingStateLoss()
    }

    private fun setBackground() {
        // KITKAT is API 19, matching @TargetApi(19) on setTranslucentStatus.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setTranslucentStatus(true)
        }
        val tintManager = SystemBarTintManager(this)
        tintManager.setStatusBarTintEnabled(true)
        tintManager.setStatusBarTintResource(R.color.color_f)//通知栏所需颜色
        StatusBarUtil.transparencyBar(this)
        StatusBarUtil.StatusBarLightMode(this)
    }

    /**
     * Toggles only the translucent status flag, and reassigns the attributes so the window applies
     * the change.
     */
    @TargetApi(19)
    private fun setTranslucentStatus(on: Boolean) {
        val win = window
        val winParams = win.attributes
        val bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
        if (on) {
            winParams.flags = winParams.flags or bits
        } else {
            // ANDing with the inverted mask clears this one bit and keeps all the other flags.
            winParams.flags = winParams.flags and bits.inv()
        }
        win.attributes = winParams
    }


    /**
     * 上传推送ID
     */
    private fun updatePushId() {
        // A new client is built for each upload.
        val finalHttp = FinalHttp()
        val ajaxParams = AjaxParams()
        val paramJo = JSONObject()
        // The JSON object is sent as a string in the single form field "param".
        paramJo.put("TYPE", "ANDROID")
        paramJo.put("PUSH_ID", IntelligentLockApplication.pushDevId)
        paramJo.put("USER_NAME", SharedPreferencesUtils.getString("USER_NAME"))
        // TOKEN is read from preferences under a key equal to the stored user name's value, so it
        // takes two lookups.
        paramJo.put("TOKEN",
            SharedPreferencesUtils.getString(SharedPreferencesUtils.getString("USER_NAME"))
        )
        ajaxParams.put("param", paramJo.toString())

        // Success and failure are only logged, and no retry follows a failure.
        finalHttp.post(
            "$SERVER/app_service/appuser/UpdatePushId.do?",
            ajaxParams,
            object : AjaxCallBack<Any>() {
                override fun onSuccess(t: Any?) {
                    super.onSuccess(t)
                    Log.e("yyyy-ts---",t.toString())
                }

                override fun onFailure(t: Throwable, errorNo: Int, strMsg: String) {
                    super.onFailure(t, errorNo, strMsg)
                    Log.e("yyyy-tf---",strMsg.toString())
                }
            })
    }

}
