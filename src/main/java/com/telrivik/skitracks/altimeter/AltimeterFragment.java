/*
 * Shows the current, highest and lowest altitude with their unit labels, fed by an
 * AltimeterPresenterImpl that it creates, initialises, resumes and pauses with the fragment. The
 * text views live in a WatchViewStub and stay null until that stub inflates. Each update either
 * checks for them or, for units, holds the setting in pendingUnitsMetric until inflation. Updates
 * are posted to the main looper. While the inherited isAmbient flag is set, altitude texts are
 * held in the ambient fields and written to the views only when the screen leaves ambient mode.
 */
package com.telrivik.skitracks.altimeter;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.wearable.view.WatchViewStub;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telrivik.skitracks.R;
import com.telrivik.skitracks.StateFragment;
import com.telrivik.skitracks.WearActivity;
import com.telrivik.skitracks.data.MetricsBundle;

public class AltimeterFragment extends StateFragment implements AltimeterPresenter.View {
    private static final String LOG_TAG = "AltimeterFrag";

    private AltimeterPresenter altimeterPresenter;

    private TextView status, current, max, min, currentUnit, maxUnit, minUnit;
    /** Unit setting received before the stub inflated; applied once it has. */
    private volatile Boolean pendingUnitsMetric;
    /**
     * Latest texts received while ambient. Each is applied and reset to null on leaving ambient
     * mode, so a null field means nothing is waiting.
     */
    private String ambientCurrent, ambientMax, ambientMin;

    @Override
    public android.view.View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        android.view.View altimeterUILay = inflater.inflate(R.layout.frag_altimeter, container, false);

        WatchViewStub stub = (WatchViewStub) altimeterUILay.findViewById(R.id.watch_view_stub);
        isAmbient = false;

        // Inflation can finish after onCreateView returns, so the views are looked up in this
        // callback rather than right after inflate.
        stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub stub) {
                status = (TextView) stub.findViewById(R.id.tv_fa_status);
                current = (TextView) stub.findViewById(R.id.tv_fa_current);
                max = (TextView) stub.findViewById(R.id.tv_fa_max);
                min = (TextView) stub.findViewById(R.id.tv_fa_min);
                currentUnit = (TextView) stub.findViewById(R.id.tv_fa_currentunit);
                minUnit = (TextView) stub.findViewById(R.id.tv_fa_min_units);
                maxUnit = (TextView) stub.findViewById(R.id.tv_fa_max_units);

                // The field is read once into a local and cleared before applying, so a stored
                // setting is applied at most once; updateUnits now finds currentUnit set and posts
                // the change instead of storing it again.
                Boolean pending = pendingUnitsMetric;
                if (pending != null) {
                    pendingUnitsMetric = null;
                    updateUnits(pending);
                }
            }
        });

        altimeterPresenter = new AltimeterPresenterImpl();
        setStateText(getString(R.string.state_title_altimeter));
        return altimeterUILay;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The host activity must be a WearActivity, or this cast throws.
        altimeterPresenter.init(getActivity(), this, ((WearActivity)getActivity()).getDataItemHandler());
    }

    @Override
    public void onResume() {
        super.onResume();
        altimeterPresenter.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        altimeterPresenter.pause();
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
        // Before the stub inflates, this update is dropped rather than stored, unlike the unit
        // setting.
        if (min != null && max != null) {

            Handler mainHandler = new Handler(Looper.getMainLooper());

            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {

                    // A null bundle, as sent on STOPPED, shows a dash in both fields.
                    String maxText = "-";
                    String minText = "-";

                    if (metricsBundle != null) {
                        maxText = metricsBundle.getMaxAltitude();
                        minText = metricsBundle.getMinAltitude();
                    }

                    // While ambient, the texts are only remembered, and updateUIForAmbient writes
                    // them when ambient mode ends.
                    if (isAmbient) {
                        ambientMin = minText;
                        ambientMax = maxText;
                    } else {
                        min.setText(minText);
                        max.setText(maxText);
                    }
                }
            };

            mainHandler.post(myRunnable);
        }
    }

    @Override
    public void updateCurrentAltitude(final String altitude) {
        Handler mainHandler = new Handler(Looper.getMainLooper());

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {

                // The null check runs inside the task, so it sees the views as they are when the
                // task runs on the main thread.
                if (current != null) {
                    String altitudeText = altitude;

                    // An unknown altitude is shown as a dash, like the empty min and max fields.
                    if (altitudeText == null)
                        altitudeText = "-";

                    if (isAmbient) {
                        ambientCurrent = altitudeText;
                    } else {
                        current.setText(altitudeText);
                    }
                }
            }
        };

        mainHandler.post(myRunnable);
    }

    @Override
    public void updateUnits(final boolean isMetric) {

        // currentUnit stands in for all the stub views, since it is null only before inflation;
        // then the setting is kept in pendingUnitsMetric. For example, a call with true before
        // inflation stores TRUE, and the inflation callback later sets all three labels to the
        // metre unit.
        if (currentUnit != null) {

            Handler mainHandler = new Handler(Looper.getMainLooper());

            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    // Checked again because the task runs later on the main thread.
                    if (currentUnit != null) {

                        if (isMetric) {
                            currentUnit.setText(R.string.units_distance_m);
                            minUnit.setText(getString(R.string.units_distance_m));
                            maxUnit.setText(getString(R.string.units_distance_m));
                        } else {
                            currentUnit.setText(R.string.units_distance_ft);
                            minUnit.setText(getString(R.string.units_distance_ft));
                            maxUnit.setText(getString(R.string.units_distance_ft));
                        }

                    }
                }
            };

            mainHandler.post(myRunnable);
        } else {
            pendingUnitsMetric = isMetric;
        }
    }

    @Override
    public void updateForState(WearActivity.RecordingState state) {
        super.updateForState(state);

        // On STOPPED, min and max are cleared so they show dashes; other states keep the last
        // values.
        if (state == WearActivity.RecordingState.STOPPED)
            updateMetrics(null);
    }

    @Override
    public boolean isAmbient() {
        return isAmbient;
    }

    @Override
    public void updateUIForAmbient(boolean newIsAmbient) {
        super.updateUIForAmbient(newIsAmbient);

        Handler mainHandler = new Handler(Looper.getMainLooper());

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                // current guards all seven views, because they are looked up together in the
                // inflation callback.
                if (current != null) {

                    int lightGrey = getResources().getColor(R.color.light_grey);
                    int darkGrey = getResources().getColor(R.color.dark_grey);
                    int white = getResources().getColor(R.color.white);

                    // In ambient mode, values and units are drawn in greys with antialiasing
                    // turned off.
                    if (isAmbient) {
                        current.setTextColor(lightGrey);
                        current.getPaint().setAntiAlias(false);
                        max.setTextColor(lightGrey);
                        max.getPaint().setAntiAlias(false);
                        min.setTextColor(lightGrey);
                        min.getPaint().setAntiAlias(false);
                        currentUnit.setTextColor(darkGrey);
                        currentUnit.getPaint().setAntiAlias(false);
                        maxUnit.setTextColor(darkGrey);
                        maxUnit.getPaint().setAntiAlias(false);
                        minUnit.setTextColor(darkGrey);
                        minUnit.getPaint().setAntiAlias(false);

                    } else {

                        // Held texts are written back before the colours change, then cleared so a
                        // later exit does not restore old values.
                        if (ambientCurrent!= null) {
                            current.setText(ambientCurrent);
                            ambientCurrent = null;
                        }

                        if (ambientMax!= null) {
                            max.setText(ambientMax);
                            ambientMax = null;
                        }

                        if (ambientMin!= null) {
                            min.setText(ambientMin);
                            ambientMin = null;
                        }

                        // Interactive colours: white values and light grey units, with
                        // antialiasing back on.
                        current.setTextColor(white);
                        current.getPaint().setAntiAlias(true);
                        max.setTextColor(white);
                        max.getPaint().setAntiAlias(true);
                        min.setTextColor(white);
                        min.getPaint().setAntiAlias(true);
                        currentUnit.setTextColor(lightGrey);
                        currentUnit.getPaint().setAntiAlias(true);
                        minUnit.setTextColor(lightGrey);
                        minUnit.getPaint().setAntiAlias(true);
                        maxUnit.setTextColor(lightGrey);
                        maxUnit.getPaint().setAntiAlias(true);

                    }
                }
            }
        };

        mainHandler.post(myRunnable);
    }
}
