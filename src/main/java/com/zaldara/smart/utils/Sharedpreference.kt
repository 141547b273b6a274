package com.zaldara.smart.utils

import android.content.Context
import android.content.SharedPreferences

import com.zaldara.smart.application.IntelligentLockApplication

/**
 * Device-side cache (house and device JSON, selected house, scanned MAC/SN, server address, saved
 * Wi-Fi passwords keyed by SSID...). Its own preference file, kept apart from
 * SharedPreferencesUtils. A missing String reads as "" and a missing Int as 0.
 */
class Sharedpreference private constructor(context: Context) {
    /**
     * Every instance comes from getInstance, so the context here is always the application's. Each
     * call builds a new wrapper, but all of them share one file.
     */
    private val preferences: SharedPreferences =
        context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    fun getstring(key: String?): String = preferences.getString(key, "") ?: ""

    fun setstring(key: String, value: String) {
        preferences.edit().putString(key, value).apply()
    }

    fun getint(key: String): Int = preferences.getInt(key, 0)

    fun setint(key: String, value: Int) {
        preferences.edit().putInt(key, value).apply()
    }

    companion object {
        /**
         * This differs from SharedPreferencesUtils' "smart_user", so device cache and user
         * settings never share keys.
         */
        private const val FILE_NAME = "smart_device"

        /**
         * Always works on the application context; a fragment that is not attached passes null,
         * and then the application itself is used.
         */
        @JvmStatic
        fun getInstance(context: Context?): Sharedpreference =
            Sharedpreference(context?.applicationContext ?: IntelligentLockApplication.instance)
    }
}
