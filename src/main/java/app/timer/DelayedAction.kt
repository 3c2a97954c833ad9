package app.timer

import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

/**
 * A runnable that is performed after a delay and can be cancelled.
 */
class DelayedAction(

    private var delayMillis: Long = 300L,

    private val timerScheduler: Scheduler = Schedulers.computation(),

    private val actionScheduler: Scheduler = AndroidSchedulers.mainThread(),

    private val action: () -> Unit,

    private val cancelAction: () -> Unit,

    private val actionPredicate: () -> Boolean = { true }
) {

    // Stays set after cancel(), disposed; a later schedule() sees it as not pending and
    // starts a new timer.
    private var disposable: Disposable? = null

    fun cancel() {
        // cancelAction runs even when no timer was ever scheduled.
        disposable?.dispose()
        cancelAction()
    }

    fun schedule() {
        // A new timer starts when none is pending, or replaces the pending one when the predicate allows it.
        if (disposable?.isDisposed != false || actionPredicate()) {
            disposable?.dispose()
            // The timer fires on the io scheduler given to timer(); only the action is moved to
            // actionScheduler.
            disposable = Single
                .timer(delayMillis, TimeUnit.MILLISECONDS, Schedulers.io())
                .subscribeOn(timerScheduler)
                .observeOn(actionScheduler)
                .subscribeBy {
                    action()
                }
        }
    }
}
