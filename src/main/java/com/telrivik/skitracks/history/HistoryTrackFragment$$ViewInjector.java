/*
 * Binds the fragment's ten title TextView fields to views found by resource id, and clears them
 * again. inject asks the ButterKnife Finder for each required view in source and casts it to
 * TextView, while reset sets the same ten fields to null. HistoryTrackFragment reaches inject
 * through ButterKnife.inject(this, rootView), which must run before any title field is read.
 */
package com.telrivik.skitracks.history;

import android.widget.TextView;

import butterknife.ButterKnife;

import com.telrivik.skitracks.R;

public class HistoryTrackFragment$$ViewInjector
{
	public HistoryTrackFragment$$ViewInjector() {}
		
	/**
	 * Each findRequiredView call gets the view id plus a field description for the error raised
	 * when the view is missing, so a layout lacking one of these ids fails here instead of later
	 * with a null field.
	 */
	public static void inject(ButterKnife.Finder finder, HistoryTrackFragment target, Object source)
	{
		target.mTVDistanceTitle = (TextView)finder.findRequiredView(source, R.id.tv_t_distance_title, "field 'mTVDistanceTitle'");
		target.mTVDistanceBottomTitle = ((TextView)finder.findRequiredView(source, R.id.tv_t_bottom_distance_title, "field 'mTVDistanceBottomTitle'"));
		target.mTVVerticalTitle = ((TextView)finder.findRequiredView(source, R.id.tv_t_vertical_title, "field 'mTVVerticalTitle'"));
		target.mTVVerticalBottomTitle = ((TextView)finder.findRequiredView(source, R.id.tv_t_bottom_vertical_title, "field 'mTVVerticalBottomTitle'"));
		target.mTVRunsTitle = ((TextView)finder.findRequiredView(source, R.id.tv_t_runs_title, "field 'mTVRunsTitle'"));
		target.mTVSlopeTitle = ((TextView)finder.findRequiredView(source, R.id.tv_t_slope_title, "field 'mTVSlopeTitle'"));
		target.mTVDistanceAscentTitle = ((TextView)finder.findRequiredView(source, R.id.tv_t_ascent_distance_title, "field 'mTVDistanceAscentTitle'"));
		target.mTVVerticalAscentTitle = ((TextView)finder.findRequiredView(source, R.id.tv_t_ascent_vertical_title, "field 'mTVVerticalAscentTitle'"));
		target.mTVMaxSpeedTitle = ((TextView)finder.findRequiredView(source, R.id.tv_t_max_speed_title, "field 'mTVMaxSpeedTitle'"));
		target.mTVAvgSpeedTitle = ((TextView)finder.findRequiredView(source, R.id.tv_t_avg_speed_title, "field 'mTVAvgSpeedTitle'"));
	}
	
	/**
	 * Nulls exactly the fields inject assigns; keep both lists in step when adding a title.
	 */
	public static void reset(HistoryTrackFragment target)
	{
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
