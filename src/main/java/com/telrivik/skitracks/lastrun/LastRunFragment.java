/*
 * Shows the most recent run's name, maximum speed, distance and vertical on a watch screen, with
 * unit labels and separate styling for ambient and interactive modes. The fragment creates a
 * LastRunPresenterImpl in onCreateView and passes it the hosting WearActivity's data item handler
 * in onActivityCreated. It starts and stops the presenter from onResume and onPause, and the
 * presenter then pushes data back through the LastRunPresenter.View methods. Each of those
 * callbacks posts its view changes to the main looper, and views are touched only after the
 * WatchViewStub has inflated and filled the TextView fields.
 */
package com.telrivik.skitracks.lastrun;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.wearable.view.WatchViewStub;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telrivik.skitracks.R;
import com.telrivik.skitracks.StateFragment;
import com.telrivik.skitracks.WearActivity;
import com.telrivik.skitracks.data.LastRunBundle;

public class LastRunFragment extends StateFragment implements LastRunPresenter.View {

    /**
     * Value views taken from the inflated stub. They stay null until onLayoutInflated runs, and
     * the posted updates test maxSpeed to tell whether inflation has happened.
     */
    private TextView status;
    private TextView maxSpeed;
    private TextView distance;
    private TextView vertical;

    /**
     * Unit label views, which updateUnits switches between the metric and imperial strings.
     */
    private TextView maxSpeedUnit;
    private TextView distanceUnit;
    private TextView verticalUnit;

    /**
     * Held texts that the interactive branch of updateUIForAmbient writes back into the value
     * views and then clears. Each one is applied only when it is not null.
     */
    private String ambientMain;
    private String ambientTop;
    private String ambientBottom;

    /** Unit setting received before the stub inflated; applied once it has. */
    private volatile Boolean pendingUnitsMetric;

    private static final String LOG_TAG = "LastRunFrag";
    /**
     * Created in onCreateView, so onActivityCreated, onResume and onPause depend on that having
     * run first.
     */
    private LastRunPresenter lastRunPresenter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.frag_last_run, container, false);

        final WatchViewStub stub = (WatchViewStub) view.findViewById(R.id.watch_view_stub);
        // Clears the inherited ambient flag, so a newly created view starts with interactive
        // styling.
        isAmbient = false;
        // Inflation is asynchronous, so every UI update below checks a field for null and silently
        // does nothing until this listener has run, apart from units, which are held and applied here.
        stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub stub) {
                status = (TextView) stub.findViewById(R.id.tv_flr_last_run);
                maxSpeed = (TextView) stub.findViewById(R.id.tv_flr_max_speed);
                distance = (TextView) stub.findViewById(R.id.tv_flr_distance);
                vertical = (TextView) stub.findViewById(R.id.tv_flr_vertical);

                maxSpeedUnit = (TextView) stub.findViewById(R.id.tv_flr_max_speed_units);
                distanceUnit = (TextView) stub.findViewById(R.id.tv_flr_distance_units);
                verticalUnit = (TextView) stub.findViewById(R.id.tv_flr_vertical_units);

                // Reads the volatile field once into a local, so the null test and the apply use
                // the same value. Clearing it before calling updateUnits means it is applied at
                // most once, and updateUnits now sees maxSpeedUnit set and posts the change
                // instead of holding it again.
                Boolean pending = pendingUnitsMetric;
                if (pending != null) {
                    pendingUnitsMetric = null;
                    updateUnits(pending);
                }
            }
        });

        // A new presenter for each view creation. It holds no data until init is called from
        // onActivityCreated.
        lastRunPresenter = new LastRunPresenterImpl();
        setStateText(getString(R.string.state_title_last_run));

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast throws ClassCastException unless the host is a WearActivity. The presenter
        // reads its cached recording state, lift flag, last run and unit setting from that
        // activity's data item handler.
        lastRunPresenter.init(getActivity(), this, ((WearActivity) getActivity()).getDataItemHandler());
    }

    @Override
    public void onResume() {
        super.onResume();
        // resume registers the presenter's listeners and replays its cached state into this view,
        // so the screen is refreshed each time the fragment returns to the foreground.
        lastRunPresenter.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters the presenter's listeners, so no updates arrive while the fragment is
        // paused.
        lastRunPresenter.pause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public TextView getStatusText() {
        // Returns null if the stub has not inflated yet.
        return status;
    }

    @Override
    public void updateUnits(final boolean isMetric) {
        // The null check runs on the calling thread before posting. If the stub has not inflated
        // yet, the unit change is held and applied once the layout has inflated.
        if (maxSpeedUnit != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // true gives km/h, km and m labels; false gives mph, mi and ft.
                    if (isMetric) {
                        maxSpeedUnit.setText(R.string.units_speed_kmh);
                        distanceUnit.setText(R.string.units_distance_km);
                        verticalUnit.setText(R.string.units_distance_m);
                    } else {
                        maxSpeedUnit.setText(R.string.units_speed_mph);
                        distanceUnit.setText(R.string.units_distance_mi);
                        verticalUnit.setText(R.string.units_distance_ft);
                    }
                }
            });
        } else {
            // The unit change is held here and applied by onLayoutInflated.
            pendingUnitsMetric = isMetric;
        }
    }

    // LastRunPresenter.View implementation

    @Override
    public void updateUIForRequiresLift(boolean requiresLift) {
        // Unused here
    }

    @Override
    public void updateWithLastRun(final LastRunBundle lastRunBundle) {
        // Posted so that the TextViews are changed on the main thread, whichever thread the
        // presenter calls from.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Before inflation the whole update is dropped. The presenter sends its cached
                // bundle again on the next resume.
                if (maxSpeed != null) {
                    if (lastRunBundle != null) {
                        String state = lastRunBundle.getName();
                        // A null name falls back to the default title. Otherwise setStateText is
                        // called only when the name differs from the current status text.
                        if (state == null) {
                            setStateText(getString(R.string.state_title_last_run));
                        } else if (!state.equals(status.getText())) {
                            setStateText(state);
                        }
                        // The bundle's values are written unchanged.
                        maxSpeed.setText(lastRunBundle.getMaxSpeed());
                        distance.setText(lastRunBundle.getDistance());
                        vertical.setText(lastRunBundle.getVertical());
                    } else {
                        // With no bundle, the default title is shown with "-.-" placeholders for
                        // speed and distance and "-" for vertical.
                        setStateText(getString(R.string.state_title_last_run));
                        maxSpeed.setText("-.-");
                        distance.setText("-.-");
                        vertical.setText("-");
                    }
                }
            }
        });
    }

    // StateFragment implementation

    @Override
    public boolean isAmbient() {
        // Reports the inherited flag that onCreateView clears.
        return isAmbient;
    }

    @Override
    public void updateUIForAmbient(final boolean ambient) {
        // super is called synchronously first. The posted runnable then picks its branch from the
        // inherited isAmbient field, not from the argument.
        super.updateUIForAmbient(ambient);

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (maxSpeed != null) {
                    // Colours are read inside the runnable, each time it runs.
                    int lightGrey = getResources().getColor(R.color.light_grey);
                    int darkGrey = getResources().getColor(R.color.dark_grey);
                    int white = getResources().getColor(R.color.white);
                    // Ambient: values are light grey and units dark grey, with anti-aliasing off
                    // on all six views.
                    if (isAmbient) {
                        maxSpeed.setTextColor(lightGrey);
                        maxSpeed.getPaint().setAntiAlias(false);
                        distance.setTextColor(lightGrey);
                        distance.getPaint().setAntiAlias(false);
                        vertical.setTextColor(lightGrey);
                        vertical.getPaint().setAntiAlias(false);

                        maxSpeedUnit.setTextColor(darkGrey);
                        maxSpeedUnit.getPaint().setAntiAlias(false);
                        verticalUnit.setTextColor(darkGrey);
                        verticalUnit.getPaint().setAntiAlias(false);
                        distanceUnit.setTextColor(darkGrey);
                        distanceUnit.getPaint().setAntiAlias(false);
                    } else {
                        // Restores any held texts before switching to interactive colours: values
                        // white and units light grey, with anti-aliasing on.
                        if (ambientMain != null) {
                            maxSpeed.setText(ambientMain);
                            ambientMain = null;
                        }
                        if (ambientTop != null) {
                            distance.setText(ambientTop);
                            ambientTop = null;
                        }
                        if (ambientBottom != null) {
                            vertical.setText(ambientBottom);
                            ambientBottom = null;
                        }

                        maxSpeed.setTextColor(white);
                        maxSpeed.getPaint().setAntiAlias(true);
                        distance.setTextColor(white);
                        distance.getPaint().setAntiAlias(true);
                        vertical.setTextColor(white);
                        vertical.getPaint().setAntiAlias(true);

                        maxSpeedUnit.setTextColor(lightGrey);
                        maxSpeedUnit.getPaint().setAntiAlias(true);
                        distanceUnit.setTextColor(lightGrey);
                        distanceUnit.getPaint().setAntiAlias(true);
                        verticalUnit.setTextColor(lightGrey);
                        verticalUnit.getPaint().setAntiAlias(true);
                    }
                }
            }
        });
    }
}
