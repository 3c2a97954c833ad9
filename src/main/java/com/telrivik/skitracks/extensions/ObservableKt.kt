package com.telrivik.skitracks.extensions

import androidx.lifecycle.MutableLiveData
import io.reactivex.Observable
import io.reactivex.disposables.Disposable

fun <T> Observable<T>.toLiveData(liveData: MutableLiveData<T>): Disposable =
    subscribe {
        liveData.postValue(it)
    }
