/*
 * Shows three vertical-distance readings, each with an icon and a unit label, on a watch layout
 * that a WatchViewStub inflates asynchronously. The fragment is the view for a
 * VerticalPresenterImpl that it creates in onCreateView. The presenter is initialized in
 * onActivityCreated with the host activity's data item handler, then resumed and paused along with
 * the fragment. The presenter pushes recording state, metrics, units, lift mode and ambient
 * changes back into the update methods, which post their view work to the main looper. While
 * ambient, incoming metric text is held in the ambient fields and drawn when ambient mode ends.
 */
package com.telrivik.skitracks.vertical;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.wearable.view.WatchViewStub;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrivik.skitracks.R;
import com.telrivik.skitracks.StateFragment;
import com.telrivik.skitracks.WearActivity;
import com.telrivik.skitracks.data.MetricsBundle;

/**
 * Every view field stays null until the stub's inflation listener runs, so each update path checks
 * one of them before touching views.
 */
public class VerticalFragment extends StateFragment implements VerticalPresenter.View {

    private static final String LOG_TAG = "VerticalFrag";

    private VerticalPresenter verticalPresenter;

    private ImageView mainIcon;
    private ImageView topIcon;
    private ImageView bottomIcon;

    private TextView main;
    private TextView top;
    private TextView bottom;

    private TextView mainUnit;
    private TextView topUnit;
    private TextView bottomUnit;
    /** Unit setting received before the stub inflated; applied once it has. */
    private Boolean pendingUnitsMetric;

    private TextView status;
    /**
     * Metric text that arrived while ambient; null means nothing is pending.
     * updateUIForAmbient(false) writes the non-null ones to the views and clears them.
     */
    private String ambientMain;
    private String ambientTop;
    private String ambientBottom;

    public VerticalFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.frag_vertical, container, false);
        final WatchViewStub stub = (WatchViewStub) rootView.findViewById(R.id.watch_view_stub);
        // isAmbient is not declared here, so it comes from StateFragment; a freshly created view
        // starts out non-ambient.
        isAmbient = false;
        // Runs once the stub has inflated its round or square layout, and only then are the views
        // looked up.
        stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub stub) {
                status = (TextView) stub.findViewById(R.id.tv_fv_status);
                main = (TextView) stub.findViewById(R.id.tv_fv_main);
                top = (TextView) stub.findViewById(R.id.tv_fv_top);
                bottom = (TextView) stub.findViewById(R.id.tv_fv_bottom);
                mainIcon = (ImageView) stub.findViewById(R.id.iv_fv_main);
                topIcon = (ImageView) stub.findViewById(R.id.iv_fv_top);
                bottomIcon = (ImageView) stub.findViewById(R.id.iv_fv_bottom);
                mainUnit = (TextView) stub.findViewById(R.id.tv_fv_main_units);
                topUnit = (TextView) stub.findViewById(R.id.tv_fv_top_units);
                bottomUnit = (TextView) stub.findViewById(R.id.tv_fv_bottom_units);

                // Replays a units choice that came in before inflation; the field is cleared
                // first, and by the time the re-posted updateUnits runs, mainUnit is set, so the
                // value is applied instead of stored again.
                Boolean pending = pendingUnitsMetric;
                if (pending != null) {
                    pendingUnitsMetric = null;
                    updateUnits(pending);
                }
            }
        });

        // The presenter is created here but not initialized until onActivityCreated, because init
        // needs the activity's data item handler.
        verticalPresenter = new VerticalPresenterImpl();
        setStateText(getString(R.string.state_title_vertical));
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host activity must be a WearActivity, or this cast throws ClassCastException.
        verticalPresenter.init(getActivity(), this, ((WearActivity)getActivity()).getDataItemHandler());
    }

    @Override
    public void onResume() {
        super.onResume();
        // The presenter starts its listeners and replays its cached values into this view.
        verticalPresenter.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        verticalPresenter.pause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public TextView getStatusText() {
        return status;
    }

    @Override
    public void updateMetrics(final MetricsBundle metricsBundle) {
        // views are not inflated yet
        if(bottom == null || top == null || main == null) {
            return;
        }
        // The null check above runs before posting, so a call made before inflation is dropped
        // rather than deferred, unlike updateUnits. Posting keeps view access on the main thread
        // when the call comes from a listener thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A dash is shown for every reading when the bundle is null, which is how
                // updateForState clears the screen on STOPPED.
                String mainVertical = "-";
                String topVertical = "-";
                String bottomVertical = "-";

                if(metricsBundle != null) {
                    mainVertical = metricsBundle.getMainVertical();
                    topVertical = metricsBundle.getTopVertical();
                    bottomVertical = metricsBundle.getBottomVertical();
                }

                // In ambient mode the text is stashed instead of drawn: a bundle whose main value
                // is "350" arriving while ambient sets ambientMain to "350" and leaves the screen
                // unchanged until ambient ends.
                if (isAmbient) {
                    ambientMain = mainVertical;
                    ambientTop = topVertical;
                    ambientBottom = bottomVertical;
                } else {
                    main.setText(mainVertical);
                    bottom.setText(bottomVertical);
                    top.setText(topVertical);
                }
            }
        });
    }

    @Override
    public void updateUnits(final boolean isMetric) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // mainUnit stands in for all three unit views, since the inflation listener
                // assigns them together.
                if (mainUnit != null) {
                    if (isMetric) {
                        mainUnit.setText(R.string.units_distance_m);
                        topUnit.setText(R.string.units_distance_m);
                        bottomUnit.setText(R.string.units_distance_m);
                    } else {
                        mainUnit.setText(R.string.units_distance_ft);
                        topUnit.setText(R.string.units_distance_ft);
                        bottomUnit.setText(R.string.units_distance_ft);
                    }
                } else {
                    // Only the latest value is kept; the inflation listener applies it.
                    pendingUnitsMetric = isMetric;
                }
            }
        });
    }

    @Override
    public void updateUIForRequiresLift(final boolean requiresLift) {
        // The check is made outside the post, so a call made before inflation is dropped.
        if (topIcon != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // The top icon is always up. With a lift required, main shows down and bottom
                    // shows total; otherwise main shows total and bottom shows down.
                    if (requiresLift) {
                        topIcon.setImageResource(R.drawable.ic_up);
                        mainIcon.setImageResource(R.drawable.ic_down);
                        bottomIcon.setImageResource(R.drawable.ic_total);
                    } else {
                        topIcon.setImageResource(R.drawable.ic_up);
                        mainIcon.setImageResource(R.drawable.ic_total);
                        bottomIcon.setImageResource(R.drawable.ic_down);
                    }
                }
            });
        }
    }

    @Override
    public void updateForState(WearActivity.RecordingState state) {
        super.updateForState(state);
        // Passing null routes through updateMetrics to show dashes, or to stash dashes in the
        // ambient fields if currently ambient.
        if  (state == WearActivity.RecordingState.STOPPED) {
            //clear
            updateMetrics(null);
        }
    }

    @Override
    public boolean isAmbient() {
        return isAmbient;
    }

    @Override
    public void updateUIForAmbient(final boolean ambient) {
        super.updateUIForAmbient(ambient);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (main != null) {
                    final int grey = getResources().getColor(R.color.light_grey);
                    final int dark_grey = getResources().getColor(R.color.dark_grey);
                    final int white = getResources().getColor(R.color.white);

                    // Ambient draws grey text with anti-aliasing off; leaving ambient restores
                    // white values, grey units and anti-aliasing.
                    if (ambient) {
                        main.setTextColor(grey);
                        main.getPaint().setAntiAlias(false);
                        top.setTextColor(grey);
                        top.getPaint().setAntiAlias(false);
                        bottom.setTextColor(grey);
                        bottom.getPaint().setAntiAlias(false);
                        mainUnit.setTextColor(dark_grey);
                        mainUnit.getPaint().setAntiAlias(false);
                        bottomUnit.setTextColor(dark_grey);
                        bottomUnit.getPaint().setAntiAlias(false);
                        topUnit.setTextColor(dark_grey);
                        topUnit.getPaint().setAntiAlias(false);
                    } else {
                        // Each stashed value is applied once and then nulled, so a later exit from
                        // ambient does not reapply stale text.
                        if (ambientMain != null) {
                            main.setText(ambientMain);
                            ambientMain = null;
                        }
                        if (ambientTop != null) {
                            top.setText(ambientTop);
                            ambientTop = null;
                        }
                        if (ambientBottom != null) {
                            bottom.setText(ambientBottom);
                            ambientBottom = null;
                        }
                        main.setTextColor(white);
                        main.getPaint().setAntiAlias(true);
                        top.setTextColor(white);
                        top.getPaint().setAntiAlias(true);
                        bottom.setTextColor(white);
                        bottom.getPaint().setAntiAlias(true);
                        mainUnit.setTextColor(grey);
                        mainUnit.getPaint().setAntiAlias(true);
                        topUnit.setTextColor(grey);
                        topUnit.getPaint().setAntiAlias(true);
                        bottomUnit.setTextColor(grey);
                        bottomUnit.getPaint().setAntiAlias(true);
                    }
                }
            }
        });
    }
}
