/*
 * Returns the Android main-thread, I/O and computation RxJava schedulers through instance methods
 * of one object.
 */
package app.scheduling

import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class SchedulerProvider {

    fun mainThread(): Scheduler =
        AndroidSchedulers.mainThread()

    fun io(): Scheduler =
        Schedulers.io()

    fun computation(): Scheduler =
        Schedulers.computation()
}
