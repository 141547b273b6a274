package com.zaldara.smart.api

import com.zaldara.smart.constant.SERVER

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The Retrofit ApiService on the server of the SERVER setting ("$SERVER/"). It is built on first
 * use and built again when the setting has changed since. The app's models reach it both as
 * Network.service and as Network.getService().
 */
object Network {
    private var baseUrl = ""
    private var api: ApiService? = null

    @get:JvmName("serviceInstance")
    val service: ApiService
        /**
         * Synchronized so two threads calling this at the same time never build two services.
         */
        @Synchronized get() {
            val url = "$SERVER/"
            // SERVER is read on every access. A changed setting gives a new service on the next
            // call; the same URL keeps the one already built.
            if (api == null || url != baseUrl) {
                api = Retrofit.Builder()
                    .baseUrl(url)
                    .client(OkHttpClient())
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build()
                    .create(ApiService::class.java)
                baseUrl = url
            }
            return api!!
        }

    fun getService(): ApiService = service
}
