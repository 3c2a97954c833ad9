/*
 * Adds a disposable to this composite so it is disposed along with the rest.
 */
package com.telrivik.skitracks.extensions

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

fun CompositeDisposable.addTo(disposable: Disposable) {
    this.add(disposable)
}
