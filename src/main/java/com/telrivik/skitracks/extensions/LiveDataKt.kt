/*
 * Posts a new value only when it differs from the value currently held.
 */
package com.telrivik.skitracks.extensions

import androidx.lifecycle.MutableLiveData

fun <T> MutableLiveData<T>.setIfChanged(newValue: T) {
    if (this.value != newValue) {
        this.postValue(newValue)
    }
}
