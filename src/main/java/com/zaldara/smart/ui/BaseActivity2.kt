/*
 * Builds three dialogs in onCreate and shares them with subclasses through show and dismiss
 * helpers. The success and fail dialogs close after 2000 ms through messages on a main-looper
 * Handler. onDestroy drops pending messages and closes any dialog still showing. The helpers must
 * only be called after onCreate, because the dialog fields are set there.
 */
package com.zaldara.smart.ui

import android.app.Dialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.zaldara.smart.R

import common.StatusBarUtil

/**
 * Base of the login, register and forget-password screens: the status bar and the loading,
 * success and fail dialogs of BaseActivity, without its BLE and device parts. The success and
 * fail dialogs close by themselves after a moment.
 */
open class BaseActivity2 : AppCompatActivity() {
    private lateinit var loadingDialog: Dialog
    private lateinit var commonSuccessDialog: Dialog
    private lateinit var commonFailDialog: Dialog
    private lateinit var tv_dialog_success_desc: TextView
    private lateinit var tv_dialog_fail_desc: TextView

    // what 0 closes the success dialog, 1 the fail dialog.
    private val dialogHandler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            // A close message that arrives after the page is destroyed is ignored.
            if (isDestroyed) return
            when (msg.what) {
                0 -> dismiss(commonSuccessDialog)
                1 -> dismiss(commonFailDialog)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtil.transparencyBar(this)
        StatusBarUtil.StatusBarLightMode(this)

        loadingDialog = Dialog(this)
        loadingDialog.setContentView(R.layout.common_loading_layout)
        loadingDialog.setCanceledOnTouchOutside(false)

        commonSuccessDialog = Dialog(this)
        commonSuccessDialog.setContentView(R.layout.dialog_success_layout)
        tv_dialog_success_desc = commonSuccessDialog.findViewById(R.id.tv_dialog_success_desc)

        commonFailDialog = Dialog(this)
        commonFailDialog.setContentView(R.layout.dialog_fail_layout)
        tv_dialog_fail_desc = commonFailDialog.findViewById(R.id.tv_common_fail_desc)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pending closes are removed first, so none runs after the dialogs are gone.
        dialogHandler.removeCallbacksAndMessages(null)
        dismiss(loadingDialog)
        dismiss(commonSuccessDialog)
        dismiss(commonFailDialog)
    }

    fun showLoadingDialog() {
        // Showing again while already shown, or on a destroyed page, does nothing.
        if (!isDestroyed && !loadingDialog.isShowing) {
            loadingDialog.show()
        }
    }

    fun dissMissLoadingDialog() {
        dismiss(loadingDialog)
    }

    fun showCommonSuccessDialog(msg: String) {
        // The text is set before showing, so a dialog that is already open just changes its text
        // and restarts its timer.
        tv_dialog_success_desc.text = msg
        showForAMoment(commonSuccessDialog, 0)
    }

    fun showCommonFailDialog(msg: String) {
        tv_dialog_fail_desc.text = msg
        showForAMoment(commonFailDialog, 1)
    }

    private fun showForAMoment(dialog: Dialog, what: Int) {
        if (isDestroyed) return
        dialog.show()
        // Dropping the earlier close restarts the timer. For example, shown at 0 ms and again at
        // 1500 ms, the dialog closes at 3500 ms rather than 2000.
        dialogHandler.removeMessages(what)
        dialogHandler.sendEmptyMessageDelayed(what, 2000)
    }

    /**
     * A dialog that is not showing is skipped, so the helpers can be called any number of times.
     */
    private fun dismiss(dialog: Dialog) {
        if (dialog.isShowing) {
            dialog.dismiss()
        }
    }
}
