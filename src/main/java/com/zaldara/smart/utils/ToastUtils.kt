package com.zaldara.smart.utils

import android.content.Context

object ToastUtils {
    /**
     * Shown through the library's utils.ToastUtils, so all plain toasts of the app look the same.
     */
    fun show(context: Context, message: String, duration: Int) {
        // The library class has the same simple name, hence the fully qualified call.
        utils.ToastUtils.ShowCommon(context, message, duration)
    }
}
