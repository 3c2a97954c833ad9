package com.telrivik.skitracks.utils.livedata

import androidx.annotation.MainThread
import androidx.lifecycle.MutableLiveData

/**
 * This skips the update when the new value equals the current one, so observers are not notified
 * again for a repeated value. A post is compared when it is applied, here, so one that brings back
 * the current value is not dropped while an earlier post is still waiting.
 */
class DistinctLiveData<T> : MutableLiveData<T>() {

    @MainThread
    override fun setValue(value: T?) {
        if (value != getValue()) {
            super.setValue(value)
        }
    }
}
