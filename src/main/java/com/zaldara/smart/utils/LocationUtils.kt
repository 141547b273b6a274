package com.zaldara.smart.utils

import android.content.Context
import android.location.LocationListener
import android.location.LocationManager

/**
 * Holds the app's LocationManager and the listener registered on it, so a page can stop location
 * updates when it closes.
 */
class LocationUtils private constructor(context: Context) {
    /**
     * Taken from the application context, so this process-wide holder never keeps a page alive.
     */
    private val locationManager =
        context.applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private var listener: LocationListener? = null

    /** Unregisters the listener; nothing happens when none is registered. */
    fun removeLocationUpdatesListener() {
        listener?.let { locationManager.removeUpdates(it) }
        listener = null
    }

    companion object {
        /**
         * The first call creates it. Later calls return that same instance, whatever context they
         * pass.
         */
        private var instance: LocationUtils? = null

        @JvmStatic
        fun getInstance(context: Context): LocationUtils =
            instance ?: LocationUtils(context).also { instance = it }
    }
}
