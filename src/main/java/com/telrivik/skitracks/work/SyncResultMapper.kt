package com.telrivik.skitracks.work

import androidx.work.ListenableWorker
import com.telrivik.skitracks.importexport.sync.tasks.SyncResult
import io.reactivex.functions.Function

/**
 * Turns a finished sync run into a WorkManager result, whatever the individual task outcomes were.
 */
object SyncResultMapper : Function<List<SyncResult>, ListenableWorker.Result> {

    /**
     * An empty list also maps to success.
     */
    override fun apply(it: List<SyncResult>): ListenableWorker.Result {
        // failed tasks are only logged; the sync run itself counts as done
        return ListenableWorker.Result.success()
    }
}
