/*
 * Acts as a location source that replays a fixed list of track locations to the listener, one
 * every 30 ms on the computation scheduler, so delivery happens off the calling thread. start
 * subscribes to a fresh interval, and stop disposes it.
 */
package com.telrivik.skitracks.recording.replay

import com.telrivik.skitracks.dataobjects.CCTrackLocation
import com.telrivik.skitracks.recording.location.LocationSource
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class LocationReplayer (listener: LocationSource.LocationSourceListener, private val locations: List<CCTrackLocation>) : LocationSource(listener) {

    private var subscription: Disposable? = null

    override fun start(source: Int?) {
        super.start(source)

        // Tick numbers start at 0 and serve as list indexes, so a 100-item list finishes after
        // about 3 seconds.
        subscription = Observable.interval(30L, TimeUnit.MILLISECONDS, Schedulers.computation()).subscribeBy(
                onNext = {
                    if (it.toInt() >= locations.lastIndex) {
                        // Disposes at the last index and still delivers that location; an empty
                        // list delivers nothing.
                        subscription?.dispose()
                    }
                    if (it.toInt() <= locations.lastIndex) listener.onLocation(locations[it.toInt()])
                }
        )
    }

    override fun stop() {
        super.stop()
        subscription?.dispose()
    }

}
