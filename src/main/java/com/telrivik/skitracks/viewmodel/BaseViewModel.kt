package com.telrivik.skitracks.viewmodel

import androidx.lifecycle.x

abstract class BaseViewModel : x() {

    /**
     * Subscriptions added here are cleared together when the view model is torn down.
     */
    protected val disposables = d.a.t.a_2()

    override fun b() {
        super.b()
        disposables.c()
    }
}
