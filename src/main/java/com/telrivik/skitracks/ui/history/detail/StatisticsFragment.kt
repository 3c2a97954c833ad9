/*
 * Shows statistics for a stored track on the history screen. It extends a shared statistics
 * fragment with start and end times, an altitude range and a retitled altitude block. Injection
 * builds a component whose ViewModelFactoryProvider creates the view model factory from the
 * "track_id" argument, so the fragment has to be created through newInstance. loadTrack pushes a
 * new track into the same TrackDetailViewModel, and the LiveData observers registered in
 * onViewCreated then redraw the views.
 */
package com.telrivik.skitracks.ui.history.detail

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.telrivik.skitracks.R
import com.telrivik.skitracks.ViewIds
import com.telrivik.skitracks.dataobjects.CCTrack
import com.telrivik.skitracks.di.component.AppComponent
import com.telrivik.skitracks.extensions.DimensionUtils.dpToPx
import com.telrivik.skitracks.extensions.format
import com.telrivik.skitracks.extensions.setGone
import com.telrivik.skitracks.extensions.show
import com.telrivik.skitracks.importexport.sync.LocalTrackStorage
import com.telrivik.skitracks.settings.SettingsManager
import com.telrivik.skitracks.ui.main.track.statistics.BaseTrackViewModel

import javax.inject.Inject

class StatisticsFragment : com.telrivik.skitracks.ui.main.track.statistics.StatisticsFragment2() {

    companion object StatisticsFragmentFactory {
        fun newInstance(trackId: Int): StatisticsFragment {
            return StatisticsFragment().apply {
                arguments = Bundle().apply {
                    putInt("track_id", trackId)
                }
            }
        }
    }

    @Inject
    lateinit var viewModelFactory: TrackDetailViewModel.TrackDetailViewModelFactory

    /**
     * Shows the range in the view that initViews titles as the delta.
     */
    private fun observeProfileChart() {
        (viewModel as TrackDetailViewModel).altitudeRange.observeSmallDistance(
            view!!.findViewById<AppCompatTextView>(ViewIds.tv_sf_altitude_min_value),
            "----"
        )
    }

    private fun observeDuration() {
        (viewModel as TrackDetailViewModel).let {
            // Each pair is formatted as time (second) in zone offset (first). A null value keeps the
            // previous text.
            it.startMarkerData.observe(viewLifecycleOwner, Observer {
                it?.let {
                    view!!.findViewById<TextView>(ViewIds.tv_sf_start).text = it.second.format(it.first)
                }
            })
            it.endMarkerData.observe(viewLifecycleOwner, Observer {
                it?.let {
                    view!!.findViewById<TextView>(ViewIds.tv_sf_end).text = it.second.format(it.first)
                }
            })
        }
    }

    /**
     * Draws the statistics container at its current size into a new bitmap and returns it. The
     * view must already be laid out, since a width or height of 0 makes createBitmap throw.
     */
    fun observeUnitTitles(): Bitmap {
        val snapshotView = view!!.findViewById<ConstraintLayout>(ViewIds.cl_sf_container)

        val bitmap = Bitmap.createBitmap(snapshotView.width, snapshotView.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        with(snapshotView) {
            // Lay the container out at its current bounds before drawing it into the bitmap
            layout(left, top, right, bottom)
            snapshotView.draw(canvas)
        }
        return bitmap
    }

    override fun alpineLiveData(): LiveData<Boolean> {
        // Supplies the auto-trim flag where the base class asks for its alpine LiveData.
        return (viewModel as TrackDetailViewModel).autoTrimEnabled
    }

    /**
     * The activity calls this after the edit, map and analysis screens return, so the view model
     * must exist by then.
     */
    fun loadTrack(track: CCTrack) {
        (viewModel as TrackDetailViewModel).updateTrack(track)
    }

    /**
     * initViews titles this view as max altitude.
     */
    override fun getMaxAltitudeView(): TextView {
        return view!!.findViewById(ViewIds.tv_sf_altitude_value)
    }

    /**
     * The view with "max value" in its id sits under the title that initViews sets to min, so it
     * carries the minimum altitude.
     */
    override fun getMinAltitudeView(): TextView {
        return view!!.findViewById(ViewIds.tv_sf_altitude_max_value)
    }

    override fun createViewModel(): BaseTrackViewModel {
        // Uses the injected factory, so inject has to have run before this.
        return ViewModelProviders.of(this, viewModelFactory)[TrackDetailViewModel::class.java]
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs after super so the base setup is done first; the observers use viewLifecycleOwner
        // and stop when the view is destroyed.
        observeDuration()
        observeProfileChart()
    }

    /**
     * Shows the start/stop group, hides the latitude/longitude group, and renames the three
     * altitude titles to max altitude, min and delta.
     */
    override fun initViews() {
        super.initViews()
        view!!.findViewById<Group>(ViewIds.group_start_stop).show()
        view!!.findViewById<Group>(ViewIds.group_lat_lon).setGone()
        view!!.findViewById<AppCompatTextView>(ViewIds.tv_sf_altitude_title).text =
            getString(R.string.max_altitude_caps)
        view!!.findViewById<AppCompatTextView>(ViewIds.tv_sf_altitude_max_title).text =
            getString(R.string.min_caps)
        view!!.findViewById<AppCompatTextView>(ViewIds.tv_sf_altitude_min_title).text =
            getString(R.string.delta_caps)
    }

    override fun adjustChartHeight() {
        // Anchors the chart's top 4 dp below the start time text before the base class adjusts its
        // height.
        ConstraintSet().apply {
            clone(view!!.findViewById<ConstraintLayout>(ViewIds.cl_sf_container))
            connect(R.id.item_pd_chart, ConstraintSet.TOP, R.id.tv_sf_start, ConstraintSet.BOTTOM,
                dpToPx(4))
            applyTo(view!!.findViewById(ViewIds.cl_sf_container))
        }
        super.adjustChartHeight()
    }

    interface FragmentInjector {
        fun inject(fragment: StatisticsFragment)
    }

    /**
     * Hands over a new ViewModelFactoryProvider as the presenter; its createViewModelFactory
     * builds a factory bound to this fragment's track id.
     */
    override fun inject(appComponent: AppComponent) {
        HistoryComponentImpl.builder()
            .setAppComponent(appComponent)
            .setPresenter(ViewModelFactoryProvider())
            .build()
            .inject(this)
    }

    /**
     * Inner so it can read the fragment's arguments; a missing "track_id" gives 0, and null
     * arguments throw.
     */
    inner class ViewModelFactoryProvider {
        fun createViewModelFactory(
            settingsManager: SettingsManager,
            localTrackStorage: LocalTrackStorage
        ): TrackDetailViewModel.TrackDetailViewModelFactory {
            return TrackDetailViewModel.TrackDetailViewModelFactory(
                settingsManager,
                arguments!!.getInt("track_id"),
                localTrackStorage
            )
        }

    }
}
