package com.zaldara.smart.utils

import android.content.Context
import android.content.res.Resources

/**
 * dp/px conversion with the screen density, rounded to the nearest whole pixel or dp. A null
 * context (a fragment not attached) falls back to the system display metrics.
 */
object ScreenUtils {
    /**
     * Adding 0.5 before toInt rounds half up: 10 dp at density 2.75 gives 27.5 + 0.5, which is 28
     * px.
     */
    fun dp2px(context: Context?, dpValue: Float): Int = (dpValue * density(context) + 0.5f).toInt()

    fun px2dp(context: Context?, pxValue: Float): Int = (pxValue / density(context) + 0.5f).toInt()

    private fun density(context: Context?): Float =
        (context?.resources ?: Resources.getSystem()).displayMetrics.density
}
