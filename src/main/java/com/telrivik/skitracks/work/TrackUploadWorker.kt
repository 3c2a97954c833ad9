/*
 * Uploads one stored track in the background. The track id travels through the worker's input
 * Data, and the track is loaded from LocalTrackStorage. It is then handed, with the injected sync,
 * user and mapper objects, to a NewTrackUpload task, whose result TrackUploadResultMapper turns
 * into success or failure.
 */
package com.telrivik.skitracks.work

import android.content.Context
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.RxWorker
import androidx.work.WorkerParameters
import com.telrivik.skitracks.SkiTracksApplication
import com.telrivik.skitracks.di.component.AppComponent
import com.telrivik.skitracks.importexport.sync.LocalTrackStorage
import com.telrivik.skitracks.importexport.sync.parse.CurrentUserProvider
import com.telrivik.skitracks.importexport.sync.parse.ParseActivitySync
import com.telrivik.skitracks.importexport.sync.parse.mapper.ParseActivityMapper
import com.telrivik.skitracks.importexport.sync.tasks.NewTrackUpload
import io.reactivex.Single
import javax.inject.Inject

class TrackUploadWorker(context: Context, workerParams: WorkerParameters) : RxWorker(context, workerParams) {

    companion object TrackUploadWorkerCompanion {

        /**
         * The key must match the one read in createWork; WorkScheduler builds upload requests with
         * this data.
         */
        fun inputDataFor(trackId: Int): Data {
            return Data.Builder().putInt("upload-track-id", trackId).build()
        }
    }

    @Inject
    lateinit var cloudRepository: ParseActivitySync
    @Inject
    lateinit var parseMapper: ParseActivityMapper
    @Inject
    lateinit var parseUserWrapper: CurrentUserProvider
    @Inject
    lateinit var localTrackStorage: LocalTrackStorage

    override fun createWork(): Single<ListenableWorker.Result> {
        injectDependencies((applicationContext as SkiTracksApplication).component)

        // -1 is the default when no id was given, so such a request fails at once without touching
        // storage.
        val trackId = this.inputData.getInt("upload-track-id", -1)
        return if (trackId == -1) Single.just(ListenableWorker.Result.failure())
            else Single.fromCallable { localTrackStorage.getTrackById(trackId) }
                .flatMap {
                    // Loading and uploading both run inside fromCallable, so work starts only on
                    // subscription, and a thrown exception becomes an error of the returned Single
                    // rather than a Result.
                    Single.fromCallable { NewTrackUpload(localTrackStorage, cloudRepository, parseUserWrapper, parseMapper, it).run() }
                        .map(TrackUploadResultMapper)
                }
    }

    private fun injectDependencies(appComponent: AppComponent) {
        DaggerTrackUploadWorkerComponentHolder.builder()
            .appComponent(appComponent)
            .build()
            .inject(this)
    }

    interface TrackUploadWorkerInjector {
        fun inject(worker: TrackUploadWorker)
    }
}
