/*
 * Binds the ten title TextViews of a TrackFragment and later releases them. inject looks each view
 * up by resource id inside source through ButterKnife's Finder, casts it to TextView and stores it
 * in the matching package-visible field of target. reset sets the same ten fields back to null.
 */
package com.telrivik.skitracks.recording;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife.Finder;

import com.telrivik.skitracks.R;

public class TrackFragment$$ViewInjector {
  /**
   * findRequiredView fails when an id is absent from source, and the quoted field name is what its
   * error reports. Every view found is cast to TextView, so a layout that gives one of these ids
   * another view type fails at that cast.
   */
  public static void inject(Finder finder, final com.telrivik.skitracks.recording.TrackFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tv_t_distance_title, "field 'mTVDistanceTitle'");
    target.mTVDistanceTitle = (TextView) view;
    view = finder.findRequiredView(source, R.id.tv_t_bottom_distance_title, "field 'mTVDistanceBottomTitle'");
    target.mTVDistanceBottomTitle = (TextView) view;
    view = finder.findRequiredView(source, R.id.tv_t_vertical_title, "field 'mTVVerticalTitle'");
    target.mTVVerticalTitle = (TextView) view;
    view = finder.findRequiredView(source, R.id.tv_t_bottom_vertical_title, "field 'mTVVerticalBottomTitle'");
    target.mTVVerticalBottomTitle = (TextView) view;
    view = finder.findRequiredView(source, R.id.tv_t_runs_title, "field 'mTVRunsTitle'");
    target.mTVRunsTitle = (TextView) view;
    view = finder.findRequiredView(source, R.id.tv_t_slope_title, "field 'mTVSlopeTitle'");
    target.mTVSlopeTitle = (TextView) view;
    view = finder.findRequiredView(source, R.id.tv_t_ascent_distance_title, "field 'mTVDistanceAscentTitle'");
    target.mTVDistanceAscentTitle = (TextView) view;
    view = finder.findRequiredView(source, R.id.tv_t_ascent_vertical_title, "field 'mTVVerticalAscentTitle'");
    target.mTVVerticalAscentTitle = (TextView) view;
    view = finder.findRequiredView(source, R.id.tv_t_max_speed_title, "field 'mTVMaxSpeedTitle'");
    target.mTVMaxSpeedTitle = (TextView) view;
    view = finder.findRequiredView(source, R.id.tv_t_avg_speed_title, "field 'mTVAvgSpeedTitle'");
    target.mTVAvgSpeedTitle = (TextView) view;
  }

  /**
   * Clears exactly the fields inject assigns, so target stops referencing the views of the layout
   * that inject was given.
   */
  public static void reset(com.telrivik.skitracks.recording.TrackFragment target) {
    target.mTVDistanceTitle = null;
    target.mTVDistanceBottomTitle = null;
    target.mTVVerticalTitle = null;
    target.mTVVerticalBottomTitle = null;
    target.mTVRunsTitle = null;
    target.mTVSlopeTitle = null;
    target.mTVDistanceAscentTitle = null;
    target.mTVVerticalAscentTitle = null;
    target.mTVMaxSpeedTitle = null;
    target.mTVAvgSpeedTitle = null;
  }
}
