/*
 * Connects a HistoryStatsFragment to the views inside one inflated layout and later releases those
 * references. The constructor looks up every view by resource id under source, writes each into
 * the matching fragment field, and attaches a click listener to the details button. unbind
 * reverses this by nulling each field and removing that listener. Construction must come before
 * unbind, and unbind works once per instance: a second call finds target already null and throws.
 */
package com.telrivik.skitracks.history;

import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.telrivik.graphs.SSGraphView;
import com.telrivik.skitracks.R;
import com.telrivik.skitracks.utils.FontFitTextView;

/**
 * Implementing Butterknife's Unbinder lets the owner release every bound view with one unbind
 * call.
 */
public class HistoryStatsFragment_ViewBinding implements Unbinder {
  /**
   * The fragment whose fields are filled. It becomes null after unbind, which is how unbind
   * detects a repeated call.
   */
  private HistoryStatsFragment target;

  /**
   * Kept apart from target.activityImageButton because unbind nulls that field before it removes
   * the click listener, and it still needs the view at that point.
   */
  private View detailsButtonView;

  /**
   * source is the root the lookups search. Every id below must exist under it with the stated
   * type, or Utils throws IllegalStateException naming the field from the description string. A
   * layout that drops or retypes one of these views therefore fails here, not later with a null.
   */
  public HistoryStatsFragment_ViewBinding(final HistoryStatsFragment target, View source) {
    this.target = target;

    // Holder for views that need both a field and a listener; only the details button uses it
    // here.
    View view;
    // FontFitTextView views are requested by that type, so the layout must declare them as
    // FontFitTextView or a subclass, not as a plain TextView.
    target.nameValue = Utils.findRequiredViewAsType(source, R.id.fftv_hsf_name, "field 'nameValue'", FontFitTextView.class);
    target.commentValue = Utils.findRequiredViewAsType(source, R.id.fftv_hsf_comment, "field 'commentValue'", FontFitTextView.class);
    target.maxSpeedValue = Utils.findRequiredViewAsType(source, R.id.tv_hsf_max_speed_value, "field 'maxSpeedValue'", TextView.class);
    target.avgSpeedValue = Utils.findRequiredViewAsType(source, R.id.tv_hsf_avg_speed_value, "field 'avgSpeedValue'", TextView.class);
    target.distanceValue = Utils.findRequiredViewAsType(source, R.id.tv_hsf_distance_value, "field 'distanceValue'", TextView.class);
    target.ascentDistanceValue = Utils.findRequiredViewAsType(source, R.id.tv_hsf_ascent_distance_value, "field 'ascentDistanceValue'", TextView.class);
    target.bottomDistanceValue = Utils.findRequiredViewAsType(source, R.id.tv_hsf_bottom_distance_value, "field 'bottomDistanceValue'", TextView.class);
    target.verticalValue = Utils.findRequiredViewAsType(source, R.id.tv_hsf_vertical_value, "field 'verticalValue'", TextView.class);
    target.ascentVerticalValue = Utils.findRequiredViewAsType(source, R.id.tv_hsf_ascent_vertical_value, "field 'ascentVerticalValue'", TextView.class);
    target.bottomVerticalValue = Utils.findRequiredViewAsType(source, R.id.tv_hsf_bottom_vertical_value, "field 'bottomVerticalValue'", TextView.class);
    target.altitudeMaxValue = Utils.findRequiredViewAsType(source, R.id.tv_hsf_max_altitude_value, "field 'altitudeMaxValue'", TextView.class);
    target.altitudeMinValue = Utils.findRequiredViewAsType(source, R.id.tv_hsf_min_altitude_value, "field 'altitudeMinValue'", TextView.class);
    target.altitudeDeltaValue = Utils.findRequiredViewAsType(source, R.id.tv_hsf_delta_altitude_value, "field 'altitudeDeltaValue'", TextView.class);
    target.runCount = Utils.findRequiredViewAsType(source, R.id.tv_hsf_run_count, "field 'runCount'", TextView.class);
    target.slopeValue = Utils.findRequiredViewAsType(source, R.id.tv_hsf_slope_value, "field 'slopeValue'", TextView.class);
    target.durationValue = Utils.findRequiredViewAsType(source, R.id.tv_hsf_duration, "field 'durationValue'", TextView.class);
    target.start = Utils.findRequiredViewAsType(source, R.id.tv_hsf_start, "field 'start'", TextView.class);
    target.finish = Utils.findRequiredViewAsType(source, R.id.tv_hsf_finish, "field 'finish'", TextView.class);
    // Both labels of each unit pair (mph/kmh, km/mi, ft/m) are bound whatever the unit setting,
    // since binding has no notion of units.
    target.speedUnitMPH = Utils.findRequiredViewAsType(source, R.id.tv_hsf_speed_mph, "field 'speedUnitMPH'", TextView.class);
    target.speedUnitKMH = Utils.findRequiredViewAsType(source, R.id.tv_hsf_speed_kmh, "field 'speedUnitKMH'", TextView.class);
    target.distanceUnitKM = Utils.findRequiredViewAsType(source, R.id.tv_hsf_distance_km, "field 'distanceUnitKM'", TextView.class);
    target.distanceUnitMi = Utils.findRequiredViewAsType(source, R.id.tv_hsf_distance_mi, "field 'distanceUnitMi'", TextView.class);
    target.verticalUnitFt = Utils.findRequiredViewAsType(source, R.id.tv_hsf_vertical_ft, "field 'verticalUnitFt'", TextView.class);
    target.verticalUnitM = Utils.findRequiredViewAsType(source, R.id.tv_hsf_vertical_m, "field 'verticalUnitM'", TextView.class);
    target.altitudeUnitFt = Utils.findRequiredViewAsType(source, R.id.tv_hsf_altitude_ft, "field 'altitudeUnitFt'", TextView.class);
    target.altitudeUnitM = Utils.findRequiredViewAsType(source, R.id.tv_hsf_altitude_m, "field 'altitudeUnitM'", TextView.class);
    target.maxSpeedTitle = Utils.findRequiredViewAsType(source, R.id.tv_hsf_max_speed_title, "field 'maxSpeedTitle'", TextView.class);
    target.avgSpeedTitle = Utils.findRequiredViewAsType(source, R.id.fftv_hsf_avg_speed_title, "field 'avgSpeedTitle'", FontFitTextView.class);
    target.distanceTitle = Utils.findRequiredViewAsType(source, R.id.tv_hsf_distance_title, "field 'distanceTitle'", TextView.class);
    target.ascentDistanceTitle = Utils.findRequiredViewAsType(source, R.id.tv_hsf_ascent_distance_title, "field 'ascentDistanceTitle'", TextView.class);
    target.bottomDistanceTitle = Utils.findRequiredViewAsType(source, R.id.tv_hsf_bottom_distance_title, "field 'bottomDistanceTitle'", TextView.class);
    target.verticalTitle = Utils.findRequiredViewAsType(source, R.id.tv_hsf_vertical_title, "field 'verticalTitle'", TextView.class);
    target.ascentVerticalTitle = Utils.findRequiredViewAsType(source, R.id.tv_hsf_ascent_vertical_title, "field 'ascentVerticalTitle'", TextView.class);
    target.bottomVerticalTitle = Utils.findRequiredViewAsType(source, R.id.tv_hsf_bottom_vertical_title, "field 'bottomVerticalTitle'", TextView.class);
    target.runCountTitle = Utils.findRequiredViewAsType(source, R.id.fftv_hsf_runs_title, "field 'runCountTitle'", FontFitTextView.class);
    target.slopeTitle = Utils.findRequiredViewAsType(source, R.id.fftv_hsf_slope_title, "field 'slopeTitle'", FontFitTextView.class);
    target.metricsContainer = Utils.findRequiredViewAsType(source, R.id.rl_hsf_metrics_container, "field 'metricsContainer'", RelativeLayout.class);
    // The details button is first looked up untyped because the same view also receives the click
    // listener. The description string names both uses, so the error for a missing view mentions
    // each.
    view = Utils.findRequiredView(source, R.id.btn_hsf_details, "field 'activityImageButton' and method 'trackDetailsPressed'");
    // castView checks that the view is an ImageButton before it is stored in the field.
    target.activityImageButton = Utils.castView(view, R.id.btn_hsf_details, "field 'activityImageButton'", ImageButton.class);
    detailsButtonView = view;
    // DebouncingOnClickListener drops rapid repeat clicks, so a quick double tap does not call
    // trackDetailsPressed twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // This is the final constructor parameter, not this.target. The listener therefore keeps
        // calling the fragment even after unbind clears this.target; only removing the listener in
        // unbind stops it.
        target.trackDetailsPressed();
      }
    });
    target.altitudeDistanceGraph = Utils.findRequiredViewAsType(source, R.id.gv_hsf_altitude_distance, "field 'altitudeDistanceGraph'", SSGraphView.class);
  }

  @Override
  public void unbind() {
    HistoryStatsFragment target = this.target;
    // Guard against a second unbind: the first call nulls this.target, so a repeat throws instead
    // of silently succeeding.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields, so the guard above trips on any later call even if a step below
    // throws.
    this.target = null;

    // Every field set in the constructor is nulled here, so the fragment keeps no references into
    // the released layout.
    target.nameValue = null;
    target.commentValue = null;
    target.maxSpeedValue = null;
    target.avgSpeedValue = null;
    target.distanceValue = null;
    target.ascentDistanceValue = null;
    target.bottomDistanceValue = null;
    target.verticalValue = null;
    target.ascentVerticalValue = null;
    target.bottomVerticalValue = null;
    target.altitudeMaxValue = null;
    target.altitudeMinValue = null;
    target.altitudeDeltaValue = null;
    target.runCount = null;
    target.slopeValue = null;
    target.durationValue = null;
    target.start = null;
    target.finish = null;
    target.speedUnitMPH = null;
    target.speedUnitKMH = null;
    target.distanceUnitKM = null;
    target.distanceUnitMi = null;
    target.verticalUnitFt = null;
    target.verticalUnitM = null;
    target.altitudeUnitFt = null;
    target.altitudeUnitM = null;
    target.maxSpeedTitle = null;
    target.avgSpeedTitle = null;
    target.distanceTitle = null;
    target.ascentDistanceTitle = null;
    target.bottomDistanceTitle = null;
    target.verticalTitle = null;
    target.ascentVerticalTitle = null;
    target.bottomVerticalTitle = null;
    target.runCountTitle = null;
    target.slopeTitle = null;
    target.metricsContainer = null;
    target.activityImageButton = null;
    target.altitudeDistanceGraph = null;

    // Listener removal uses the kept view because target.activityImageButton was just nulled.
    // Without this step the button would still call trackDetailsPressed on the fragment.
    detailsButtonView.setOnClickListener(null);
    detailsButtonView = null;
  }
}
