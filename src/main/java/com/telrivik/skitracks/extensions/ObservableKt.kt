/*
 * Posts every emission to the LiveData, but errors are only logged; the caller must dispose the
 * returned subscription.
 */
package com.telrivik.skitracks.extensions

import android.util.Log
import androidx.lifecycle.MutableLiveData
import io.reactivex.Observable
import io.reactivex.disposables.Disposable

fun <T> Observable<T>.toLiveData(liveData: MutableLiveData<T>): Disposable =
    subscribe({
        liveData.postValue(it)
    }, {
        Log.e("toLiveData", "Source observable failed", it)
    })
