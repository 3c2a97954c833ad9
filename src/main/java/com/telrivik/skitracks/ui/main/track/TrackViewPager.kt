/*
 * Pager for the track screen that keeps every page alive and reacts to paging. When the profile
 * page is selected, it refreshes the profile, and when a drag starts, it reloads the map's stats.
 * Its listener casts the adapter to TrackPagerAdapter, so that adapter type must be set before any
 * paging event occurs.
 */
package com.telrivik.skitracks.ui.main.track

import android.content.Context
import android.util.AttributeSet
import androidx.viewpager.widget.ViewPager

class TrackViewPager : ViewPager {
    constructor(context: Context) : super(context) {
        // With four pages, a limit of 3 keeps all pages created from any position, so the cached
        // map and profile fragments stay in place once they are built.
        offscreenPageLimit = 3
        addOnPageChangeListener(PageChangeListener(this))
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        offscreenPageLimit = 3
        addOnPageChangeListener(PageChangeListener(this))
    }

    class PageChangeListener(private val pager: TrackViewPager) : ViewPager.OnPageChangeListener {
        override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
        ) {
        }

        // Page 3 is the profile: it redraws the recording track each time it is shown.
        override fun onPageSelected(position: Int) {
            if (position == 3) (pager.adapter as TrackPagerAdapter).getProfileFragment()?.showRecordingTrack()
        }

        override fun onPageScrollStateChanged(state: Int) {
            // The map stats are reloaded as soon as any drag begins, whatever its direction, so
            // they are fresh before the map page can come into view.
            when (state) {
                ViewPager.SCROLL_STATE_DRAGGING -> {
                    (pager.adapter as TrackPagerAdapter).getMapFragment()?.apply {
                        reloadStats()
                    }
                }
                ViewPager.SCROLL_STATE_SETTLING -> {
                }
            }
        }
    }
}
