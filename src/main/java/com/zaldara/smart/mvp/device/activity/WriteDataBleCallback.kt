/*
 * Write callback for chunked BLE writes, where the caller keeps the counters in shared IntRef
 * holders: index is the chunk position and totalLen is the chunk count. When a successful write
 * finds index equal to totalLen, it starts the activity's countDownTimer and resets index to 0 for
 * the next frame. A failed write only switches the banner to the failure look.
 */
package com.zaldara.smart.mvp.device.activity

import android.graphics.Color
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.clj.fastble.callback.BleWriteCallback
import com.clj.fastble.exception.BleException
import com.zaldara.smart.R
import kotlin.jvm.internal.Ref

class WriteDataBleCallback(private val activity: FirmwareManagerActivity,
                           private val index: Ref.IntRef,
                           private val totalLen: Ref.IntRef) : BleWriteCallback() {

    override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray) {
        Log.e("yyy", "onWriteSuccess--index-" + index.element + "--totalLen-" + totalLen.element)
        // This callback never advances index. The writer must bring it to totalLen before the last
        // chunk's success arrives, or the timer is never started.
        if ((index.element == totalLen.element) && activity.countDownTimer != null) {
            Log.e("yyy", "countDownTimer")
            activity.countDownTimer.start()
            index.element = 0
        }
    }

    override fun onWriteFailure(exception: BleException) {
        Log.e("yyy", "onWriteFailure" + exception)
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
}
