/*
 * Supplies the four fixed pages of the track screen: statistics at position 0, then map, analysis
 * sections, and a recording-mode profile for the recorder's current track. getItem builds new
 * fragments, while instantiateItem keeps the map and profile instances that the pager actually
 * attaches. Those instances are exposed through getters so that TrackViewPager can refresh them.
 * Each getter returns null until its page has been instantiated.
 */
package com.telrivik.skitracks.ui.main.track

import android.content.Context
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.telrivik.skitracks.R
import com.telrivik.skitracks.analysismarkers.TrackMapFragment as MapFragment
import com.telrivik.skitracks.profile.ProfileFragment
import com.telrivik.skitracks.recording.RecordingController
import com.telrivik.skitracks.ui.analysis.sections.AnalysisSectionsFragment
import com.telrivik.skitracks.ui.main.track.statistics.StatisticsFragment

class TrackPagerAdapter(
        manager: FragmentManager,
        private val context: Context,
        private val activityRecorder: RecordingController
) : FragmentPagerAdapter(manager) {

    /**
     * Positions 0 to 3 are the only ones handled by getPageTitle, getItem and instantiateItem, so
     * this count must stay in step with them.
     */
    override fun getCount() = 4

    /**
     * Position 0 and any unlisted position fall through to the track title, which matches the else
     * branch of getItem.
     */
    override fun getPageTitle(position: Int): CharSequence? {
        return when (position) {
            1 -> context.getString(R.string.map_tab)
            2 -> context.getString(R.string.analysis_tab)
            3 -> context.getString(R.string.profile_tab)
            else -> context.getString(R.string.track_tab)
        }
    }

    override fun getItem(position: Int): Fragment {
        return when (position) {
            1 -> MapFragment()
            2 -> AnalysisSectionsFragment.newInstance()
            3 -> {
                // The track id is read when the fragment is created, so the profile page is bound
                // to whichever track was current at that moment.
                ProfileFragment.newInstance(
                    ProfileFragment.ProfileMode.RECORDING,
                        activityRecorder.currentTrack.id
                )
            }
            else -> StatisticsFragment.newInstance()
        }
    }

    /**
     * These are null until instantiateItem has seen the page, which is why the callers in
     * TrackViewPager use ?. to read them.
     */
    private var profileFragment: ProfileFragment? = null
    private var mapFragment: MapFragment? = null

    fun getProfileFragment() = profileFragment
    fun getMapFragment() = mapFragment

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // The base class may return a fragment that the manager already holds instead of a new one
        // from getItem, so caching the result here keeps references to the attached instances.
        val item = super.instantiateItem(container, position)

        when (position) {
            1 -> mapFragment = item as MapFragment
            2 -> item as AnalysisSectionsFragment
            3 -> profileFragment = item as ProfileFragment
        }

        return item
    }
}
