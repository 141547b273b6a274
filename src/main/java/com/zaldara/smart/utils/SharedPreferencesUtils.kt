package com.zaldara.smart.utils

import android.content.Context
import android.content.SharedPreferences

import com.zaldara.smart.application.IntelligentLockApplication

/**
 * The user's own settings (login name, user id, ISPRO, the token stored under the user name as
 * key, cached card/password objects). One preference file for the whole app, reached
 * through the application, so callers pass no Context. A missing String reads as "" and a missing
 * Int as 0.
 */
object SharedPreferencesUtils {
    private const val FILE_NAME = "smart_user"

    /**
     * This is a getter rather than a stored field, so the application instance is read only when a
     * value is asked for.
     */
    private val preferences: SharedPreferences
        get() = IntelligentLockApplication.instance.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    fun getString(key: String): String = preferences.getString(key, "") ?: ""

    fun putString(key: String, value: String) {
        // apply() writes to disk in the background. The new value can be read back at once.
        preferences.edit().putString(key, value).apply()
    }

    fun getInt(key: String): Int = preferences.getInt(key, 0)

    fun putInt(key: String, value: Int) {
        preferences.edit().putInt(key, value).apply()
    }
}
