/*
 * Connects a StatsFragment to the views in its layout and later releases them. The constructor
 * looks up each required view in source by id, casts it to the field's type and stores it on the
 * target. It then attaches click listeners to the details button and the GPS container, keeping
 * both views in private fields. unbind must follow once: it clears every view field on the
 * fragment and detaches both listeners, so the fragment holds no views after its layout is gone; a
 * second call throws.
 */
package com.telrivik.skitracks.recording.stats;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.telrivik.graphs.SSGraphView;
import com.telrivik.skitracks.R;
import com.telrivik.skitracks.utils.FontFitTextView;
import com.stustirling.connectionindicator.ConnectionIndicatorView;

public class StatsFragment_ViewBinding implements Unbinder {
  /**
   * Set in the constructor and cleared at the start of unbind, so a null here marks the bindings
   * as already released.
   */
  private StatsFragment target;

  /**
   * Same view as target.activityImageButton, kept as a plain View so unbind can still remove its
   * click listener after the fragment field has been nulled.
   */
  private View activityButtonView;
  /**
   * The GPS container has no field on the fragment, so this reference is the only way unbind can
   * reach it to detach its listener.
   */
  private View gpsContainerView;

  public StatsFragment_ViewBinding(StatsFragment target, View source) {
    this.target = target;

    // Each lookup throws if the id is absent from source or the view is of another class, and the
    // quoted text names the field in that error. A layout missing any of these ids therefore fails
    // here instead of leaving a null field behind.
    target.nameTxtView = Utils.findRequiredViewAsType(source, R.id.fftv_sf_name, "field 'nameTxtView'", FontFitTextView.class);
    target.descriptionTxtView = Utils.findRequiredViewAsType(source, R.id.fftv_sf_comment, "field 'descriptionTxtView'", FontFitTextView.class);
    target.maxSpeedValue = Utils.findRequiredViewAsType(source, R.id.tv_sf_max_speed_value, "field 'maxSpeedValue'", TextView.class);
    target.avgSpeedValue = Utils.findRequiredViewAsType(source, R.id.tv_sf_avg_speed_value, "field 'avgSpeedValue'", TextView.class);
    target.distanceValue = Utils.findRequiredViewAsType(source, R.id.tv_sf_distance_value, "field 'distanceValue'", TextView.class);
    target.ascentDistanceValue = Utils.findRequiredViewAsType(source, R.id.tv_sf_ascent_distance_value, "field 'ascentDistanceValue'", TextView.class);
    target.totalDistanceValue = Utils.findRequiredViewAsType(source, R.id.tv_sf_total_distance_value, "field 'totalDistanceValue'", TextView.class);
    target.verticalValue = Utils.findRequiredViewAsType(source, R.id.tv_sf_vertical_value, "field 'verticalValue'", TextView.class);
    target.ascentVerticalValue = Utils.findRequiredViewAsType(source, R.id.tv_sf_ascent_vertical_value, "field 'ascentVerticalValue'", TextView.class);
    target.totalVerticalValue = Utils.findRequiredViewAsType(source, R.id.tv_sf_total_vertical_value, "field 'totalVerticalValue'", TextView.class);
    target.altitudeValue = Utils.findRequiredViewAsType(source, R.id.tv_sf_altitude_value, "field 'altitudeValue'", TextView.class);
    target.maxAltitudeValue = Utils.findRequiredViewAsType(source, R.id.tv_sf_max_altitude_value, "field 'maxAltitudeValue'", TextView.class);
    target.minAltitudeValue = Utils.findRequiredViewAsType(source, R.id.tv_sf_min_altitude_value, "field 'minAltitudeValue'", TextView.class);
    target.runCount = Utils.findRequiredViewAsType(source, R.id.tv_sf_run_count, "field 'runCount'", TextView.class);
    target.slopeValue = Utils.findRequiredViewAsType(source, R.id.tv_sf_slope_value, "field 'slopeValue'", TextView.class);
    target.duration = Utils.findRequiredViewAsType(source, R.id.tv_sf_duration, "field 'duration'", TextView.class);
    target.latitudeValue = Utils.findRequiredViewAsType(source, R.id.tv_sf_latitude, "field 'latitudeValue'", TextView.class);
    target.longitudeValue = Utils.findRequiredViewAsType(source, R.id.tv_sf_longitude, "field 'longitudeValue'", TextView.class);
    target.speedUnitMPH = Utils.findRequiredViewAsType(source, R.id.tv_sf_speed_mph, "field 'speedUnitMPH'", TextView.class);
    target.speedUnitKMH = Utils.findRequiredViewAsType(source, R.id.tv_sf_speed_kmh, "field 'speedUnitKMH'", TextView.class);
    target.distanceUnitKM = Utils.findRequiredViewAsType(source, R.id.tv_sf_distance_km, "field 'distanceUnitKM'", TextView.class);
    target.distanceUnitMi = Utils.findRequiredViewAsType(source, R.id.tv_sf_distance_mi, "field 'distanceUnitMi'", TextView.class);
    target.verticalUnitFt = Utils.findRequiredViewAsType(source, R.id.tv_sf_vertical_ft, "field 'verticalUnitFt'", TextView.class);
    target.verticalUnitM = Utils.findRequiredViewAsType(source, R.id.tv_sf_vertical_m, "field 'verticalUnitM'", TextView.class);
    target.altitudeUnitFt = Utils.findRequiredViewAsType(source, R.id.tv_sf_altitude_ft, "field 'altitudeUnitFt'", TextView.class);
    target.altitudeUnitM = Utils.findRequiredViewAsType(source, R.id.tv_sf_altitude_m, "field 'altitudeUnitM'", TextView.class);
    target.maxSpeedTitle = Utils.findRequiredViewAsType(source, R.id.tv_sf_max_speed_title, "field 'maxSpeedTitle'", TextView.class);
    // Views with an fftv id are typed as FontFitTextView, so turning one of them into a plain
    // TextView in the layout makes this cast fail at bind time.
    target.avgSpeedTitle = Utils.findRequiredViewAsType(source, R.id.fftv_sf_avg_speed_title, "field 'avgSpeedTitle'", FontFitTextView.class);
    target.distanceTitle = Utils.findRequiredViewAsType(source, R.id.tv_sf_distance_title, "field 'distanceTitle'", TextView.class);
    target.ascentDistanceTitle = Utils.findRequiredViewAsType(source, R.id.tv_sf_ascent_distance_title, "field 'ascentDistanceTitle'", TextView.class);
    target.bottomDistanceTitle = Utils.findRequiredViewAsType(source, R.id.tv_sf_bottom_distance_title, "field 'bottomDistanceTitle'", TextView.class);
    target.verticalTitle = Utils.findRequiredViewAsType(source, R.id.tv_sf_vertical_title, "field 'verticalTitle'", TextView.class);
    target.ascentVerticalTitle = Utils.findRequiredViewAsType(source, R.id.tv_sf_ascent_vertical_title, "field 'ascentVerticalTitle'", TextView.class);
    target.bottomVerticalTitle = Utils.findRequiredViewAsType(source, R.id.tv_sf_bottom_vertical_title, "field 'bottomVerticalTitle'", TextView.class);
    target.runCountTitle = Utils.findRequiredViewAsType(source, R.id.fftv_sf_runs_title, "field 'runCountTitle'", FontFitTextView.class);
    target.slopeTitle = Utils.findRequiredViewAsType(source, R.id.tv_sf_slope_title, "field 'slopeTitle'", TextView.class);
    target.indicatorView = Utils.findRequiredViewAsType(source, R.id.civ_fs_gps_indicator, "field 'indicatorView'", ConnectionIndicatorView.class);
    // Looked up untyped first because this one view needs both a cast to ImageButton for the field
    // and a click listener; the message names both uses, so a missing id reports them together.
    View view = Utils.findRequiredView(source, R.id.btn_sf_details, "field 'activityImageButton' and method 'trackDetailsBtnPressed'");
    target.activityImageButton = Utils.castView(view, R.id.btn_sf_details, "field 'activityImageButton'", ImageButton.class);
    activityButtonView = view;
    // The listener is built with this binding and the fragment; unbind removes it so the view
    // stops referring to either.
    view.setOnClickListener(new TrackDetailsClickListener(this, target));
    target.altitudeDistanceGraph = Utils.findRequiredViewAsType(source, R.id.gv_sf_altitude_distance, "field 'altitudeDistanceGraph'", SSGraphView.class);
    // Reuses the local variable; only a listener is attached here and no fragment field is set.
    view = Utils.findRequiredView(source, R.id.rl_fs_gps_container, "method 'gpsStatusPressed'");
    gpsContainerView = view;
    view.setOnClickListener(new GpsStatusClickListener(this, target));
  }

  @Override
  public void unbind() {
    StatsFragment target = this.target;
    // Reading and clearing target first makes a repeated unbind stop here, before it would reach
    // the listener views that were already nulled.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling each field lets the fragment outlive its view tree without keeping those views
    // reachable.
    target.nameTxtView = null;
    target.descriptionTxtView = null;
    target.maxSpeedValue = null;
    target.avgSpeedValue = null;
    target.distanceValue = null;
    target.ascentDistanceValue = null;
    target.totalDistanceValue = null;
    target.verticalValue = null;
    target.ascentVerticalValue = null;
    target.totalVerticalValue = null;
    target.altitudeValue = null;
    target.maxAltitudeValue = null;
    target.minAltitudeValue = null;
    target.runCount = null;
    target.slopeValue = null;
    target.duration = null;
    target.latitudeValue = null;
    target.longitudeValue = null;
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
    target.indicatorView = null;
    target.activityImageButton = null;
    target.altitudeDistanceGraph = null;

    // Runs after the field clearing; both views are non-null here because the constructor always
    // sets them and the check above blocks a second pass.
    activityButtonView.setOnClickListener(null);
    activityButtonView = null;
    gpsContainerView.setOnClickListener(null);
    gpsContainerView = null;
  }
}
