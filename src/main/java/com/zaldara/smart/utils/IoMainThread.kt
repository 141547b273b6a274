package com.zaldara.smart.utils

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Runs the request on the io scheduler and delivers the result on the main thread, so subscribers
 * may touch views.
 */
fun <T> Observable<T>.ioMainThread(): Observable<T> =
    subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
