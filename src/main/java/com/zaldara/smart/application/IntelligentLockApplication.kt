package com.zaldara.smart.application

import android.app.Application
import android.content.Intent
import android.util.Log

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.alibaba.sdk.android.push.CommonCallback
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory
import com.clj.fastble.BleManager
import com.clj.fastble.data.BleDevice
import com.zaldara.smart.ui.BaseActivity

/**
 * The app's Application. It sets up the BLE manager and the push service and holds the state the
 * pages share: the page that receives BLE events, the lock link and the push device id. It is also
 * the Context of the preference helpers.
 */
class IntelligentLockApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // Set first, so the preference helpers have their Context before anything else runs.
        instance = this
        // A new process starts with no page, no lock link and no push id.
        mBleBack = null
        isBleConnect = false
        bleDevice = null
        pushDevId = null
        // The BLE manager is set up here, before any page can start a scan.
        BleManager.getInstance().init(this)
        registerPush()
    }

    /**
     * Once the push service has registered, its device id is kept in pushDevId and the
     * "setPushId" broadcast tells HomeActivity to send it to the server.
     */
    private fun registerPush() {
        PushServiceFactory.init(this)
        val pushService = PushServiceFactory.getCloudPushService()
        pushService.register(this, object : CommonCallback {
            override fun onSuccess(response: String?) {
                // Read inside the callback because the device id exists only once registration has
                // succeeded.
                pushDevId = pushService.deviceId
                LocalBroadcastManager.getInstance(this@IntelligentLockApplication)
                    .sendBroadcast(Intent("setPushId"))
            }

            override fun onFailed(errorCode: String?, errorMessage: String?) {
                // On failure pushDevId stays null and no broadcast is sent, so the server is never
                // given a push id.
                Log.e("push", "register failed: $errorCode $errorMessage")
            }
        })
    }

    companion object {
        lateinit var instance: IntelligentLockApplication
        var mBleBack: BaseActivity.BleBack? = null
        var isBleConnect = false
        var bleDevice: BleDevice? = null
        var pushDevId: String? = null
    }
}
