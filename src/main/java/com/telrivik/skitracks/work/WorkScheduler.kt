package com.telrivik.skitracks.work

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager

class WorkScheduler(private val context: Context) {

    companion object WorkSchedulerCompanion {
        private const val SYNC_WORKER = "sync_worker"
    }

    /**
     * Each call enqueues a separate request, so uploading the same track twice queues two workers.
     */
    fun enqueueTrackUpload(trackId: Int) {
        val workRequest = OneTimeWorkRequestBuilder<TrackUploadWorker>()
            .setInputData(TrackUploadWorker.inputDataFor(trackId))
            .setConstraints(Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build())
            .build()

        WorkManager.getInstance(context).enqueue(workRequest)
    }

    fun enqueueSync() {
        val workRequest = OneTimeWorkRequestBuilder<SyncWorker>()
            .setConstraints(Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build())
            .build()

        // KEEP leaves a pending or running sync in place and drops this request, so at most one
        // sync is queued at a time.
        WorkManager.getInstance(context).enqueueUniqueWork(SYNC_WORKER, ExistingWorkPolicy.KEEP, workRequest)
    }

    fun isSyncRunning(): Boolean {
        // The work infos are read synchronously from WorkManager, blocking until they are available.
        val workInfos: List<WorkInfo> = WorkManager.getInstance(context).getWorkInfosForUniqueWork(SYNC_WORKER).get()
        // An empty list gives false, and only RUNNING counts; an enqueued sync waiting for
        // network is reported as not running.
        return workInfos.map { it.state }.contains(WorkInfo.State.RUNNING)

    }
}
