/*
 * Gives ViewModels a CompositeDisposable whose subscriptions are disposed by clear() when the
 * ViewModel is cleared.
 */
package com.telrivik.skitracks.viewmodel

import androidx.lifecycle.ViewModel
import io.reactivex.disposables.CompositeDisposable

abstract class BaseViewModel : ViewModel() {

    protected val disposables = CompositeDisposable()

    override fun onCleared() {
        super.onCleared()
        disposables.clear()
    }
}
