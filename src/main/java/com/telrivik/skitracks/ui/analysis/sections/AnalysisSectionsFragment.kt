/*
 * Shows a track's sections in three tabs (ascent/descent, time and distance), each a swipe-refresh
 * layout wrapping a vertical RecyclerView fed by a SectionsAdapter. onCreate injects dependencies
 * through a Dagger component whose module builds the view model factory for the configured track
 * id, then creates the view model in the hosting activity's scope. onViewCreated wires the lists
 * and observes the view model's LiveData streams: loading states drive the refresh spinners, and
 * success states replace adapter contents. Switching tabs shows one layout, hides the other two
 * and asks the view model to load time or distance sections. Pulling the ascent/descent list asks
 * for confirmation before recalculating.
 */
package com.telrivik.skitracks.ui.analysis.sections

import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import app.scheduling.SchedulerProvider
import app.timer.DelayedAction
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.callbacks.onCancel
import com.afollestad.materialdialogs.lifecycle.lifecycleOwner
import com.telrivik.skitracks.CoreApplication
import com.telrivik.skitracks.R
import com.telrivik.skitracks.SkiTracksApplication
import com.telrivik.skitracks.analysis.TrackReprocessor
import com.telrivik.skitracks.analysis.sections.AnalysisSectionItem
import com.telrivik.skitracks.analysis.sections.DistanceSectionAnalysis
import com.telrivik.skitracks.analysis.sections.SectionLabelFormatter
import com.telrivik.skitracks.analysis.sections.TimeSectionAnalysis
import com.telrivik.skitracks.di.component.AppComponent
import com.telrivik.skitracks.extensions.setInvisible
import com.telrivik.skitracks.extensions.show
import com.telrivik.skitracks.importexport.sync.LocalTrackStorage
import com.telrivik.skitracks.recording.RecordingController
import com.telrivik.skitracks.ui.history.analysis.HistoryAnalysisActivity
import javax.inject.Inject
import kotlinx.android.parcel.Parcelize
import kotlinx.android.synthetic.main.fragment_analysis_sections.*

class AnalysisSectionsFragment : Fragment() {

    // Arguments for this fragment; trackId defaults to null and is handed unchanged to
    // FactoryProvider when the view model factory is built.
    @Parcelize
    data class Configuration(
        val trackId: Int? = null
    ) : Parcelable

    interface Injector {
        fun inject(fragment: AnalysisSectionsFragment)
    }

    // Set by injectComponent in onCreate; it must be set before viewModel is first read, because
    // that lazy passes it to ViewModelProviders.
    @Inject
    lateinit var factory: SectionsViewModel.SectionsViewModelFactory

    // Read from the bundle that newInstance stores; it throws if the fragment was created without
    // that argument.
    private val configuration by lazy { arguments!!.getParcelable<Configuration>(ARG_CONFIG)!! }

    // Obtained from the activity's ViewModelProviders rather than the fragment's, so the instance
    // is kept by the activity and outlives this fragment's view.
    private val viewModel: SectionsViewModel by lazy {
        ViewModelProviders.of(activity!!, factory)
            .get(SectionsViewModel::class.java)
    }

    // The launched activity's configuration gets copies of the tapped section and of its metrics,
    // not the objects the adapter holds.
    private val sectionClickHandler: (AnalysisSectionItem) -> Unit = { item ->
        startActivity(AnalysisSectionDisplayActivity.createIntent(
            context!!, AnalysisSectionDisplayActivity.Configuration(
                item.section.copy(metrics = item.section.metrics.copy()), item.activity, item.timezone)))
    }

    // All three adapters are built with the fragment and share one click handler; each differs
    // only in its Mode.
    private val ascentDescentAdapter = SectionsAdapter(SectionsAdapter.Mode.ASCENT_DESCENT, sectionClickHandler)
    private val timeAdapter = SectionsAdapter(SectionsAdapter.Mode.TIME, sectionClickHandler)
    private val distanceAdapter = SectionsAdapter(SectionsAdapter.Mode.DISTANCE, sectionClickHandler)

    // schedule() is called on each Loading state and cancel() on any other; the predicate skips
    // turning the spinner on when it is already refreshing, and the cancel action turns it off.
    private val distanceRefresher = DelayedAction(action = { srl_fas_distance.isRefreshing = true },
        cancelAction = { srl_fas_distance.isRefreshing = false },
        actionPredicate = { !srl_fas_distance.isRefreshing })

    private val timeRefresher = DelayedAction(action = { srl_fas_time.isRefreshing = true },
        cancelAction = { srl_fas_time.isRefreshing = false },
        actionPredicate = { !srl_fas_time.isRefreshing })

    // Starts on ascent/descent to match the button selected in onViewCreated; updateTabs compares
    // against it to ignore repeat selections.
    private var selectedTab = SectionsViewModel.SectionType.ASCENTDESCENT

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Injection has to come before the viewModel access below, since the lazy needs factory.
        injectComponent((CoreApplication.getAppContext() as SkiTracksApplication).appComponent)

        // Forces the lazy view model to be created now
        viewModel.toString()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_analysis_sections, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Only the ascent/descent layout responds to the pull gesture; time and distance spinners
        // are switched only from code through the refreshers.
        srl_fas_time.setEnabled(false)
        srl_fas_distance.setEnabled(false)
        srl_fas_ascent_descent.setEnabled(true)

        btn_fas_ascents_descents.setSelected(true)

        srl_fas_ascent_descent.setOnRefreshListener { showUpdateConfirmation() }

        rv_fas_ascent_descent_sections.setLayoutManager(LinearLayoutManager(context!!, androidx.recyclerview.widget.RecyclerView.VERTICAL, false))
        rv_fas_ascent_descent_sections.addItemDecoration(DividerItemDecoration(context!!, androidx.recyclerview.widget.RecyclerView.VERTICAL))
        rv_fas_ascent_descent_sections.setAdapter(ascentDescentAdapter)

        rv_fas_time_sections.setLayoutManager(LinearLayoutManager(context!!, androidx.recyclerview.widget.RecyclerView.VERTICAL, false))
        rv_fas_time_sections.addItemDecoration(DividerItemDecoration(context!!, androidx.recyclerview.widget.RecyclerView.VERTICAL))
        rv_fas_time_sections.setAdapter(timeAdapter)

        rv_fas_distance_sections.setLayoutManager(LinearLayoutManager(context!!, androidx.recyclerview.widget.RecyclerView.VERTICAL, false))
        rv_fas_distance_sections.addItemDecoration(DividerItemDecoration(context!!, androidx.recyclerview.widget.RecyclerView.VERTICAL))
        rv_fas_distance_sections.setAdapter(distanceAdapter)

        // The distanceSections stream fills the ascent/descent adapter, and pull-to-refresh is
        // enabled only while viewModel.isHistory is true.
        viewModel.distanceSections.observe(viewLifecycleOwner, Observer { items ->
            ascentDescentAdapter.updateSections(items)

            srl_fas_ascent_descent.isEnabled = viewModel.isHistory
        })

        viewModel.timeSections.observe(viewLifecycleOwner, Observer { state ->
            if (state is SectionsViewModel.TimeState.Loading) {
                timeRefresher.schedule()
            }
            else {
                timeRefresher.cancel()
            }

            // Idle clears the list; any state other than Idle or Success leaves the current rows
            // in place.
            if (state is SectionsViewModel.TimeState.Idle) {
                timeAdapter.updateSections(listOf())
            }
            else if (state is SectionsViewModel.TimeState.Success) {
                timeAdapter.updateSections(state.sections)
            }
        })

        viewModel.distanceState.observe(viewLifecycleOwner, Observer { state ->
            if (state is SectionsViewModel.DistanceSectionsState.Loading) {
                distanceRefresher.schedule()
            }
            else {
                distanceRefresher.cancel()
            }

            // Same handling as the time tab: Idle empties the list, Success replaces it, other
            // states keep it.
            if (state is SectionsViewModel.DistanceSectionsState.Idle) {
                distanceAdapter.updateSections(listOf())
            }
            else if (state is SectionsViewModel.DistanceSectionsState.Success) {
                distanceAdapter.updateSections(state.sections)
            }
        })

        // While a recalculation is loading, the time and distance buttons are disabled so neither
        // tab can be opened until it ends.
        viewModel.recalculateState.observe(viewLifecycleOwner, Observer { state ->
            btn_fas_time.isEnabled = state !is SectionsViewModel.RecalculateState.Loading
            btn_fas_distance.isEnabled = state !is SectionsViewModel.RecalculateState.Loading

            // Success replaces the ascent/descent rows and stops the spinner that the confirmed
            // pull left running, then tells a HistoryAnalysisActivity host about the
            // recalculation.
            if (state is SectionsViewModel.RecalculateState.Success) {
                ascentDescentAdapter.updateSections(state.sections)
                srl_fas_ascent_descent.isRefreshing = false

                if (activity is HistoryAnalysisActivity) {
                    (activity as? HistoryAnalysisActivity)?.notifyRecalculated()
                }
            }
            else if (state is SectionsViewModel.RecalculateState.Error) {
                // On failure the spinner is stopped as well, so the list can be pulled again.
                showErrorDialog()
                srl_fas_ascent_descent.isRefreshing = false
            }
        })

        // Clicks on the tab that is already selected do nothing; updateTabs repeats this check
        // against selectedTab.
        btn_fas_time.setOnClickListener {
            if (!btn_fas_time.isSelected) {
                updateTabs(SectionsViewModel.SectionType.TIME)
            }
        }

        btn_fas_distance.setOnClickListener {
            if (!btn_fas_distance.isSelected) {
                updateTabs(SectionsViewModel.SectionType.DISTANCE)
            }
        }

        btn_fas_ascents_descents.setOnClickListener {
            if (!btn_fas_ascents_descents.isSelected) {
                updateTabs(SectionsViewModel.SectionType.ASCENTDESCENT)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    // For example, moving from ASCENTDESCENT to TIME hides the ascent/descent and distance
    // layouts, shows the time layout and calls loadTimeSections. Each switch to time or distance
    // asks for a load again, and selectedTab is updated last.
    private fun updateTabs(type: SectionsViewModel.SectionType) {
        if (type == selectedTab) return

        btn_fas_ascents_descents.setSelected(type == SectionsViewModel.SectionType.ASCENTDESCENT)
        btn_fas_distance.setSelected(type == SectionsViewModel.SectionType.DISTANCE)
        btn_fas_time.setSelected(type == SectionsViewModel.SectionType.TIME)

        if (type == SectionsViewModel.SectionType.ASCENTDESCENT) {
            srl_fas_ascent_descent.show()
        }
        else {
            srl_fas_ascent_descent.setInvisible()
        }

        if (type == SectionsViewModel.SectionType.TIME) {
            srl_fas_time.show()
            viewModel.loadTimeSections()
        }
        else {
            srl_fas_time.setInvisible()
        }

        if (type == SectionsViewModel.SectionType.DISTANCE) {
            srl_fas_distance.show()
            viewModel.loadDistanceSections()
        }
        else {
            srl_fas_distance.setInvisible()
        }

        selectedTab = type
    }

    // Reading configuration here means arguments must already be set when onCreate runs; the
    // module carries the track id into the factory.
    private fun injectComponent(component: AppComponent) {
        DaggerAnalysisSectionsFragmentComponent.builder()
            .setAppComponent(component)
            .setModule(FactoryProvider(configuration.trackId))
            .build()
            .inject(this)
    }

    // Inner so that createFactory can use the fragment's context for the SectionLabelFormatter,
    // which the two section analyses share; it therefore needs the fragment attached.
    inner class FactoryProvider(private val trackId: Int?){
        fun createFactory(schedulerProvider: SchedulerProvider,
                          activityRecorder: RecordingController,
                          localTrackStorage: LocalTrackStorage,
                          activityReprocessor: TrackReprocessor): SectionsViewModel.SectionsViewModelFactory {
            val formatter = SectionLabelFormatter(context!!)

            return SectionsViewModel.SectionsViewModelFactory(trackId,
                schedulerProvider,
                activityRecorder,
                localTrackStorage,
                activityReprocessor,
                DistanceSectionAnalysis(formatter),
                TimeSectionAnalysis(formatter))
        }
    }

    private fun showErrorDialog() {
        MaterialDialog(context!!)
            .title(R.string.error)
            .message(R.string.generic_error_message)
            .positiveButton(R.string.ok)
            .show()
    }

    // The spinner stays on after confirming until recalculateState reports Success or Error;
    // choosing cancel or dismissing the dialog turns it off at once. The dialog is tied to this
    // fragment's lifecycle.
    private fun showUpdateConfirmation() {
        MaterialDialog(context!!)
            .title(R.string.update_sections_confirmation_title)
            .message(R.string.update_sections_confirmation_message)
            .positiveButton(R.string.update_sections_confirmation_confirm) {
                viewModel.recalculateSections()
            }
            .negativeButton(R.string.cancel) {
                srl_fas_ascent_descent.isRefreshing = false
            }
            .onCancel {
                srl_fas_ascent_descent.isRefreshing = false
            }
            .lifecycleOwner(this)
            .show()
    }

    companion object {
        /**
         * Bundle key under which newInstance stores the configuration and the configuration lazy
         * reads it back.
         */
        private const val ARG_CONFIG = "arg.analysissections.config"

        /**
         * With no argument, the fragment gets a Configuration whose trackId is null.
         */
        fun newInstance(configuration: Configuration = Configuration()) : AnalysisSectionsFragment {
            val args = Bundle().apply {
                putParcelable(ARG_CONFIG, configuration)
            }
            return AnalysisSectionsFragment().apply {
                arguments = args
            }
        }
    }
}
