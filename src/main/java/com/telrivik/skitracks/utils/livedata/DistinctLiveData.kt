package com.telrivik.skitracks.utils.livedata

import androidx.annotation.MainThread
import androidx.lifecycle.MutableLiveData

/**
 * This skips the update when the new value equals the current one, so observers are not notified
 * again for a repeated value.
 */
class DistinctLiveData<T> : MutableLiveData<T>() {

    @MainThread
    override fun setValue(value: T?) {
        if (value != getValue()) {
            super.setValue(value)
        }
    }

    override fun postValue(value: T?) {
        // postValue compares against the value set now, not against a post still waiting. Two
        // quick posts that differ are both passed on.
        if (value != getValue()) {
            super.postValue(value)
        }
    }
}
