/*
 * Shows live recording figures: latitude, longitude, altitude, elapsed duration and a GPS bar
 * indicator. Recording state and location come from a RecordingViewModel scoped to the activity,
 * while the duration comes from this fragment's own TrackViewModel. A state observer switches the
 * indicator and starts or stops a one-second duration ticker, and a location observer fills in the
 * coordinates and altitude. onPause and onResume stop and restart the ticker, and they carry the
 * indicator's animation across the pause through TrackViewModel.isRecordingActive.
 */
package com.telrivik.skitracks.ui.main.track.statistics

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.telrivik.skitracks.ViewIds
import com.telrivik.skitracks.dataobjects.CCTrackLocation
import com.telrivik.skitracks.di.component.AppComponent
import com.telrivik.skitracks.utils.DurationFormatter.formatDuration
import com.telrivik.skitracks.extensions.formatLatitudeLongitude
import com.telrivik.skitracks.extensions.formatLongitude
import com.telrivik.skitracks.utils.UnitConverter.metersToFeet
import com.telrivik.skitracks.recording.RecordingState
import com.telrivik.skitracks.recording.location.LocationSourceManager
import com.telrivik.skitracks.ui.main.RecordingViewModel
import com.stustirling.connectionindicator.ConnectionIndicatorView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import javax.inject.Inject

class StatisticsFragment : StatisticsFragment2() {

    override fun alpineLiveData(): LiveData<Boolean> {
        // The alpine flag is taken from the activity-scoped model, so every fragment of the
        // activity that reads it sees the same value.
        return recordingViewModel.alpine
    }

    companion object {
        fun newInstance() = StatisticsFragment()
    }

    interface Injector {
        fun inject(fragment: StatisticsFragment)
    }

    @Inject
    lateinit var viewModelFactory: TrackViewModel.TrackViewModelFactory
    @Inject
    lateinit var recordingViewModelFactory: RecordingViewModel.ViewModelFactory

    private val recordingViewModel: RecordingViewModel by lazy {
        // Because this is lazy, the first access must happen while the fragment is attached,
        // otherwise activity!! throws.
        ViewModelProviders.of(activity!!, recordingViewModelFactory)
                .get(RecordingViewModel::class.java)
    }
    /**
     * Holds the running duration ticker; startDurationTimer allows only one undisposed ticker at a
     * time.
     */
    private var timerDisposable: Disposable? = null

    /**
     * Paused zeroes the bars and halts the ticker but leaves the last duration on screen.
     */
    private fun showPausedIndicator() {
        requireView().apply {
            (findViewById<View>(ViewIds.civ_fs_gps_indicator) as ConnectionIndicatorView).connectionLevel = 0
            stopDurationTimer()
        }
    }

    private fun showRecordingIndicator() {
        requireView().apply {
            startDurationTimer()
            (findViewById<View>(ViewIds.civ_fs_gps_indicator) as ConnectionIndicatorView).startGpsAnimation()
        }
    }

    private fun showStoppedIndicator() {
        requireView().apply {
            (findViewById<View>(ViewIds.civ_fs_gps_indicator) as ConnectionIndicatorView).connectionLevel = 0
        }
    }

    private fun observeRecordingState() {
        recordingViewModel.recordingState.observe(viewLifecycleOwner, Observer<RecordingState> { state ->
            if (state != null) {
                when (state) {
                    RecordingState.PAUSED -> showPausedIndicator()
                    RecordingState.RECORDING -> {
                        showRecordingIndicator()
                    }
                    RecordingState.STOPPED -> showStoppedIndicator()
                }
            }
        })
    }

    private fun observeLocation() {
        recordingViewModel.lastLocation.observe(viewLifecycleOwner, Observer<CCTrackLocation> { location ->
            showLocation(location!!)
        })
    }

    /**
     * Sets up the indicator from current values instead of waiting for the next emission. If no
     * location is available, the bars are zeroed. If a fix exists, it is shown. If there is no fix
     * yet, the animation starts when the flag is set or the bars are empty, and the flag is set so
     * that onResume restarts the animation.
     */
    private fun syncGpsIndicator() {
        requireView().apply {
            if (recordingViewModel.isLocationAvailable()) {
                val location = recordingViewModel.getCurrentLocation()
                if (location != null) {
                    showLocation(location)
                } else if ((viewModel as TrackViewModel).isRecordingActive ||
                        ((findViewById<View>(ViewIds.civ_fs_gps_indicator) as ConnectionIndicatorView)
                                .connectionLevel == 0)) {
                    (findViewById<View>(ViewIds.civ_fs_gps_indicator) as ConnectionIndicatorView)
                            .startGpsAnimation()
                    (viewModel as TrackViewModel).isRecordingActive = true
                }
            } else {
                (findViewById<View>(ViewIds.civ_fs_gps_indicator) as ConnectionIndicatorView).connectionLevel = 0
            }
        }
    }

    /**
     * The text is written at once so the field is not stale for the first second. The method then
     * returns if a live ticker exists, so repeated RECORDING emissions or onResume calls never
     * stack extra tickers.
     */
    private fun startDurationTimer() {
        requireView().apply {
            (findViewById<View>(ViewIds.tv_sf_duration_value) as TextView).text = formatDuration(
                viewModel.getTrackLength())

            timerDisposable?.apply {
                if (!isDisposed)
                    return
            }

            // Ticks are produced on the computation scheduler but delivered on the main thread,
            // because the handler writes to a view. requireView throws if a tick arrives with no
            // view, so onPause disposes the ticker first.
            timerDisposable = Observable.interval(1, TimeUnit.SECONDS)
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe {
                        requireView().apply {
                            (findViewById<View>(ViewIds.tv_sf_duration_value) as TextView).text = formatDuration(
                                viewModel.getTrackLength())
                        }
                    }
        }
    }

    private fun stopDurationTimer() {
        // Does nothing if no ticker was started or it has already been disposed.
        timerDisposable?.apply {
            if (!isDisposed) dispose()
        }
    }

    override fun onPause() {
        super.onPause()
        stopDurationTimer()
        requireView().apply {
            // An animation that is still running is remembered in the view model flag and then
            // stopped, so that onResume can restart it.
            if ((findViewById<View>(ViewIds.civ_fs_gps_indicator) as ConnectionIndicatorView).isAnimatingStep) {
                (viewModel as TrackViewModel).isRecordingActive = true
                (findViewById<View>(ViewIds.civ_fs_gps_indicator) as ConnectionIndicatorView)
                        .stopGpsAnimation()
            }
        }

    }

    override fun onResume() {
        super.onResume()
        requireView().apply {
            // The ticker resumes only while recording, so a paused or stopped track keeps its
            // frozen duration.
            if (recordingViewModel.recordingState.value == RecordingState.RECORDING) {
                startDurationTimer()
            }
            if ((viewModel as TrackViewModel).isRecordingActive) {
                (findViewById<View>(ViewIds.civ_fs_gps_indicator) as ConnectionIndicatorView)
                        .startGpsAnimation()
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The observers are tied to the view lifecycle, so each new view gets one pair.
        observeRecordingState()
        observeLocation()
        syncGpsIndicator()
    }

    override fun getMaxAltitudeView(): TextView {
        // Gives the base class the max and min altitude views from this layout.
        return requireView().findViewById(ViewIds.tv_sf_altitude_max_value)
    }

    override fun getMinAltitudeView(): TextView {
        return requireView().findViewById(ViewIds.tv_sf_altitude_min_value)
    }

    override fun createViewModel(): BaseTrackViewModel {
        // Fragment-scoped; the casts of viewModel to TrackViewModel elsewhere in this class rely
        // on this returning a TrackViewModel.
        return ViewModelProviders.of(this, viewModelFactory)
                .get(TrackViewModel::class.java)
    }

    override fun inject(appComponent: AppComponent) {
        // Fills both @Inject factories, so it must run before either view model is first read.
        TrackComponentImpl.builder()
                .setAppComponent(appComponent)
                .build()
                .inject(this)
    }

    override fun refreshUnits(metricUnits: Boolean) {
        super.refreshUnits(metricUnits)

        // After the base class refresh, the current altitude is shown again in the new unit;
        // without a location, the old text stays.
        val location = recordingViewModel.getCurrentLocation()
        if (location != null) showAltitude(location)
    }

    private fun showAltitude(location: CCTrackLocation) {
        // For example, 1000 m with imperial units becomes about 3280.84 ft, which %.0f shows as
        // 3281.
        var altitude = location.altitude
        // metricUnits must already hold a value, or the !! throws.
        if (!viewModel.metricUnits.value!!) {
            altitude = metersToFeet(altitude)
        }

        (requireView().findViewById<View>(ViewIds.tv_sf_altitude_value) as TextView).text = String.format(
                        "%.0f", altitude)
    }

    private fun showLocation(location: CCTrackLocation) {
        (requireView().findViewById<View>(ViewIds.tv_sf_latitude_value) as TextView).text = location.latitude.formatLatitudeLongitude(
            context!!)
        (requireView().findViewById<View>(ViewIds.tv_sf_longitude_value) as TextView).text = location.longitude.formatLongitude(
            context!!)
        showAltitude(location)

        // Coordinates and altitude are always updated, but the bar level is set only while
        // recording. It maps the fix's accuracy onto the indicator's barCount.
        if (recordingViewModel.recordingState.value == RecordingState.RECORDING) {
            (requireView().findViewById<View>(ViewIds.civ_fs_gps_indicator) as ConnectionIndicatorView).connectionLevel = LocationSourceManager.adjustForAccuracy(location,
                    (requireView().findViewById<View>(ViewIds.civ_fs_gps_indicator) as ConnectionIndicatorView).barCount)
        }
    }
}
