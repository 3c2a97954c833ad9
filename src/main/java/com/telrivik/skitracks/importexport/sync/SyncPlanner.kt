/*
 * Works out which tracks must move between the local store and the cloud activities, and runs one
 * sync task for each. buildSyncTasks fetches the remote activity objects and the local history
 * tracks, including hidden ones. It zips the two lists into a SyncPlan through createSyncPlan and
 * turns the plan into upload, upload-update, download and download-update tasks. TaskExecutor and
 * TaskSubscriber then run those tasks and gather one SyncResult per task. Local tracks are matched
 * to remote objects by parseId against objectId, and the direction of an update is chosen by
 * comparing syncVersion numbers.
 */
package com.telrivik.skitracks.importexport.sync

import com.telrivik.skitracks.analysis.TrackReprocessor
import com.telrivik.skitracks.dataobjects.CCTrack
import com.telrivik.skitracks.importexport.sync.parse.CurrentUserProvider
import com.telrivik.skitracks.importexport.sync.parse.ParseActivitySync
import com.telrivik.skitracks.importexport.sync.parse.PhotoDownloader
import com.telrivik.skitracks.importexport.sync.parse.mapper.ParseActivityMapper
import com.telrivik.skitracks.importexport.sync.tasks.ExistingTrackUpload
import com.telrivik.skitracks.importexport.sync.tasks.NewActivitySyncTask
import com.telrivik.skitracks.importexport.sync.tasks.NewTrackUpload
import com.telrivik.skitracks.importexport.sync.tasks.SyncResult
import com.telrivik.skitracks.importexport.sync.tasks.SyncTask
import com.telrivik.skitracks.importexport.sync.tasks.UpdateActivitySyncTask
import com.telrivik.skitracks.extensions.isNetworkError
import com.parse.ParseObject
import timber.log.Timber
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Function

class SyncPlanner(private val localTrackStorage: LocalTrackStorage,
                  private val cloudRepository: ParseActivitySync,
                  private val activityReprocessor: TrackReprocessor,
                  private val parseUserWrapper: CurrentUserProvider,
                  private val parseMapper: ParseActivityMapper,
                  private val parseActivityDataJSONHandler: TrackJsonMapper,
                  private val parseMediaDownloader: PhotoDownloader) {

    fun buildSyncTasks(): Single<List<SyncResult>> {

        // Any result other than Success is taken to be Failure, and its error is thrown so that the
        // whole Single fails and no tasks are built.
        val loadOnlineActivities = Single.fromCallable<List<ParseObject>> {
            val syncResult = cloudRepository.getActivities()
            if (syncResult is ParseActivitySync.SyncResult.Success) {
                syncResult.activities
            } else {
                throw (syncResult as ParseActivitySync.SyncResult.Failure).error
            }
        }

        // Single.just reads the history tracks at once, when buildSyncTasks is called, not when
        // the Single is subscribed. Hidden tracks are included so that createSyncPlan can match
        // them and compare their versions too.
        val loadLocalActivities = Single.just(localTrackStorage.getHistoryTracks(true))


        // The chain goes from both lists to the plan, then to a task list, then to one list of
        // results, so the returned Single emits every task's result together.
        return loadOnlineActivities.zipWith<List<CCTrack>, SyncPlan>(loadLocalActivities,
                BiFunction { onlineActivities: List<ParseObject>, allHistoryTracks: List<CCTrack> ->
                    createSyncPlan(onlineActivities, allHistoryTracks) })
                .toSyncItemTasks()
                .toObservable()
                .executeTasks()
    }

    /**
     * Tasks are listed in the plan's order: new uploads, upload updates, new downloads, then
     * download updates. Only the download tasks get the JSON mapper and the photo downloader, and
     * only NewActivitySyncTask gets the reprocessor.
     */
    private fun Single<SyncPlan>.toSyncItemTasks(): Single<List<SyncTask>> {
        return map { syncPlan ->
            val actions = mutableListOf<SyncTask>()

            val newLocalUploads = syncPlan.toUpload.map { track ->
                NewTrackUpload(localTrackStorage, cloudRepository, parseUserWrapper, parseMapper, track)
            }
            actions.addAll(newLocalUploads)

            val existingTrackUpdateUploads = syncPlan.toUploadUpdate.map { trackAndRemoteActivity ->
                ExistingTrackUpload(localTrackStorage, cloudRepository, parseUserWrapper, parseMapper, trackAndRemoteActivity.first, trackAndRemoteActivity.second)
            }
            actions.addAll(existingTrackUpdateUploads)

            val newLocalDownloads = syncPlan.toDownload.map { remote ->
                NewActivitySyncTask(localTrackStorage,
                        cloudRepository,
                        parseUserWrapper,
                        parseMapper,
                        parseActivityDataJSONHandler,
                        activityReprocessor,
                        parseMediaDownloader,
                        remote)
            }
            actions.addAll(newLocalDownloads)

            // The pair is destructured as (track, remote) but handed to the constructor in the
            // order remote, track.
            val existingTrackUpdateSyncTasks = syncPlan.toDownloadUpdate.map { (track, remote) ->
                UpdateActivitySyncTask(localTrackStorage, cloudRepository, parseUserWrapper, parseMapper, parseActivityDataJSONHandler, parseMediaDownloader, remote, track)
            }
            actions.addAll(existingTrackUpdateSyncTasks)

            actions
        }
    }

    /**
     * The Observable carries the one task list. flatMapSingle runs it through TaskExecutor, and
     * firstOrError returns the resulting list, or an error if nothing is emitted.
     */
    private fun Observable<List<SyncTask>>.executeTasks(): Single<List<SyncResult>> {
        return flatMapSingle(TaskExecutor)
                .firstOrError()
    }


    fun createSyncPlan(onlineActivities: List<ParseObject>, localTracks: List<CCTrack>): SyncPlan {

        // Tracks never synced are those with no parseId that are still visible; these become new
        // uploads.
        val localTracksWithoutSync = localTracks.filter { it.parseId == null && it.visible }.toMutableList()

        val onlyReferencedLocalTracks = localTracks - localTracksWithoutSync

        // After the subtraction, hidden tracks without a parseId remain; this filter drops them,
        // so they are neither uploaded nor matched.
        val referencedUnsyncedTracks = onlyReferencedLocalTracks.filter { it.parseId != null }

        //build maps of id -> track / remote activity
        val localTracksMap = mutableMapOf<String?, CCTrack>()
        // Keyed by parseId: if two tracks share one, the later in the list replaces the earlier,
        // and only it is planned.
        referencedUnsyncedTracks.forEach { localTracksMap[it.parseId] = it }

        val onlineActivitiesMap = mutableMapOf<String?, ParseObject>()
        onlineActivities.forEach { onlineActivitiesMap[it.objectId] = it }


        val localUploadUpdates = mutableListOf<Pair<CCTrack, ParseObject>>()
        val localDownloadUpdates = mutableListOf<Pair<CCTrack, ParseObject>>()

        //find tracks have remotes and if they need updates
        for (localTrack in localTracksMap.values) {
            val remote = onlineActivitiesMap[localTrack.parseId]

            if (remote != null) {

                // Example: a local syncVersion of 3 against a remote 2 gives an upload update, 1
                // against 4 gives a download update, and equal numbers give no task. A visible
                // track whose parseId has no remote object is uploaded as new, while a hidden one
                // is left alone.
                val remoteVersion = remote.getInt("syncVersion")
                //compare version to see if we need to upload or download update. we should never need both
                if (localTrack.syncVersion > remoteVersion) {
                    localUploadUpdates.add(Pair(localTrack, remote))
                } else if (localTrack.syncVersion < remoteVersion){
                    localDownloadUpdates.add(Pair(localTrack, remote))
                }
            }  else if (localTrack.visible) {
                //if the track doesn't exist remote, but it's visible locally, we need to upload it
                localTracksWithoutSync.add(localTrack)
            }
        }



        //now find remotes that are new and need to be downloaded
        val onlineActivitiesWithoutRefrenceToLocalTrack = mutableMapOf<String?, ParseObject>()
        // Remote objects whose objectId matches no local parseId are new to this device and become
        // download candidates.
        onlineActivitiesMap.entries.forEach {
            if (!localTracksMap.keys.contains(it.key)) {
                onlineActivitiesWithoutRefrenceToLocalTrack[it.key] = it.value
            }
        }

        //ignore hidden online tracks that need to download
        val remotesToDownload = mutableListOf<ParseObject>()
        onlineActivitiesWithoutRefrenceToLocalTrack.values.forEach {
            if (!it.getBoolean("hidden")) {
                remotesToDownload.add(it)
            }
        }


        return SyncPlan(localTracksWithoutSync, remotesToDownload, localUploadUpdates, localDownloadUpdates)
    }

    /**
     * Holds the four lists the plan yields; the two update lists pair a local track with its
     * matching remote object.
     */
    class SyncPlan(val toUpload: List<CCTrack>, val toDownload: List<ParseObject>, val toUploadUpdate: List<Pair<CCTrack, ParseObject>>, val toDownloadUpdate: List<Pair<CCTrack, ParseObject>>)

    /**
     * Logs the kind of task with its ids and names, runs it, and wraps the result in a Flowable as
     * ParallelFlowable.flatMap needs. A task of any other SyncTask type runs with no log line.
     */
    private object TaskSubscriber : Function<SyncTask, Flowable<SyncResult>> {
        override fun apply(task: SyncTask): Flowable<SyncResult> {
            return Single.fromCallable {
                when (task) {
                    is NewTrackUpload -> {
                        val track = task.track
                        Timber.i("Sync [UPLOAD] (%d)\"%s\"", track.id, track.name)
                    }
                    is ExistingTrackUpload -> {
                        val track = task.track
                        val remoteActivity = task.remoteActivity
                        Timber.i("Sync [UPLOAD UPDATE] (%d)\"%s\" >> (%s)\"%s\"", track.id, track.name, remoteActivity.objectId, remoteActivity.getString("name"))
                    }
                    is NewActivitySyncTask -> {
                        val remote = task.remote
                        Timber.i("Sync [DOWNLOAD] (%s)\"%s\"", remote.objectId, remote.getString("name"))
                    }
                    is UpdateActivitySyncTask -> {
                        val track = task.localTrack
                        val remote = task.remote
                        Timber.i("Sync [DOWNLOAD UPDATE] (%s)\"%s\" >> (%d)\"%s\"", remote.objectId, remote.getString("name"), track.id, track.name)
                    }
                }

                // run executes synchronously inside the callable. An exception thrown from it,
                // rather than returned as a Failure, errors the whole sync Single and loses the
                // other results.
                val result = task.run()

                if (result is SyncResult.Failure) {
                    // Failures whose cause is a network error are not reported; every other
                    // failure is logged.
                    if (!isNetworkError(result.exception.cause)) {
                        Timber.e(result.exception)
                    }
                }
                result
            }.toFlowable()
        }
    }

    //TODO multithread?
    private object TaskExecutor : Function<List<SyncTask>, Single<List<SyncResult>>> {
        /**
         * parallel() spreads the tasks over rails, but with no runOn the rails do not switch
         * threads, so the tasks run on the subscribing thread. sequential merges the rails back,
         * and toList gathers every result into one list.
         */
        override fun apply(syncItemTasks: List<SyncTask>): Single<List<SyncResult>> {
            return Flowable.fromIterable(syncItemTasks)
                    .parallel()
                    .flatMap(TaskSubscriber)
                    .sequential()
                    .toList()
        }
    }
}
