/*
 * Maps one upload result to a worker result: any Failure becomes failure and is logged unless its
 * exception's cause is a network error; everything else is success.
 */
package com.telrivik.skitracks.work

import androidx.work.ListenableWorker
import com.telrivik.skitracks.importexport.sync.tasks.SyncResult
import com.telrivik.skitracks.extensions.isNetworkError
import timber.log.Timber
import io.reactivex.functions.Function

object TrackUploadResultMapper : Function<SyncResult, ListenableWorker.Result> {

    override fun apply(it: SyncResult): ListenableWorker.Result {
        return if (it is SyncResult.Failure) {
            // only failures not caused by the network get logged
            if (!isNetworkError(it.exception.cause))
                Timber.e(it.exception)
            ListenableWorker.Result.failure()
        } else ListenableWorker.Result.success()

    }
}
