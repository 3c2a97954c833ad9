/*
 * Runs a full sync as a background job: it injects its dependencies, subscribes to the sync tasks
 * built by SyncPlanner, and sends started, restore-completed and completed notices through
 * SyncStatusReceiver. A finished run is recorded in SyncPrefs and mapped to success even when
 * single tasks failed. An error in the chain is logged, reported as a failure notice and turned
 * into a failed result instead of propagating.
 */
package com.telrivik.skitracks.work

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.RxWorker
import androidx.work.WorkerParameters
import com.telrivik.skitracks.R
import com.telrivik.skitracks.SkiTracksApplication
import com.telrivik.skitracks.di.component.AppComponent
import com.telrivik.skitracks.importexport.sync.SyncPlanner
import com.telrivik.skitracks.importexport.sync.SyncPrefs
import com.telrivik.skitracks.importexport.sync.SyncStatusReceiver
import com.telrivik.skitracks.importexport.sync.tasks.SyncResult
import com.parse.ParseException
import timber.log.Timber
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import javax.inject.Inject

class SyncWorker(context: Context, workerParams: WorkerParameters) : RxWorker(context, workerParams) {

    @Inject
    lateinit var activitySync: SyncPlanner

    override fun createWork(): Single<ListenableWorker.Result> {
        // Injection must run first, since activitySync is lateinit and reading it before inject()
        // would throw.
        injectDependencies((applicationContext as SkiTracksApplication).component)

        return activitySync.buildSyncTasks()
            .doOnSubscribe { SyncStatusReceiver.notifySyncStarted(applicationContext) }
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSuccess {
                // Because observeOn comes before this, these notices, the sync timestamp and the
                // logging run on the main thread; the restore notice is always sent before the
                // completed one.
                SyncStatusReceiver.notifyRestoreCompleted(applicationContext)
                SyncPrefs.markSyncedNow(applicationContext)
                SyncStatusReceiver.notifySyncCompleted(applicationContext)
                // Per-task failures are only logged here; the list still reaches SyncResultMapper,
                // so the worker result stays success.
                it.filterIsInstance<SyncResult.Failure>().forEach { result ->
                    Timber.e(result.exception, "Failed to sync")
                }
            }
            .map(SyncResultMapper)
            .doOnError { error ->
                Timber.e(error, "Sync Worker failed")
                // A ParseException carries a numeric code that is passed on with the failure
                // notice; other errors send only the message. Sync errors wrap it as their cause.
                val parseError = error as? ParseException ?: error.cause as? ParseException
                if (parseError != null){
                    SyncStatusReceiver.notifySyncFailedWithCode(applicationContext, applicationContext.getString(R.string.sync_failed), parseError.code)
                } else {
                    SyncStatusReceiver.notifySyncFailed(applicationContext, applicationContext.getString(R.string.sync_failed))
                }
            }
            .onErrorReturnItem(ListenableWorker.Result.failure())

    }


    private fun injectDependencies(appComponent: AppComponent) {
        DaggerSyncWorkerComponentHolder.builder()
            .appComponent(appComponent)
            .build()
            .inject(this)
    }

    interface SyncWorkerInjector {
        fun inject(worker: SyncWorker)
    }
}
