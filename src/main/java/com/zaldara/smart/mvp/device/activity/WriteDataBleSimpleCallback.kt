/*
 * Write callback for single writes. Every successful write starts the activity's countDownTimer,
 * with no chunk counting. A failed write switches the update banner to the failure look on the UI
 * thread, leaving the connection open and sending nothing again.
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

class WriteDataBleSimpleCallback(private val activity: FirmwareManagerActivity) : BleWriteCallback() {
    override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray) {
        Log.e("yyy", "onWriteSuccess")
        if (activity.countDownTimer != null) {
            activity.countDownTimer.start()
        }
    }

    /**
     * A failure only changes the views; isConnected and the upload fields keep their values.
     */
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
