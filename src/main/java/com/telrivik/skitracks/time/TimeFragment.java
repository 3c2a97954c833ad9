/*
 * Shows the recording's start time, elapsed duration, a clock and a status line on a watch screen,
 * acting as the view for a TimePresenterImpl. Its text views exist only after the WatchViewStub
 * inflates its layout, so updates check them for null and post the change to the main thread. The
 * presenter is created in onCreateView and initialised in onActivityCreated with the host
 * activity's DataItemHandler. It is then started from onResume and stopped from onPause.
 */
package com.telrivik.skitracks.time;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.wearable.view.WatchViewStub;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextClock;
import android.widget.TextView;

import com.telrivik.skitracks.R;
import com.telrivik.skitracks.StateFragment;
import com.telrivik.skitracks.WearActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeFragment extends StateFragment implements TimePresenter.View {

    private static final String LOG_TAG = "TimeFrag";

    private TimePresenter timePresenter;

    private TextView start;
    private TextView duration;
    private TextClock time;
    private TextView status;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_time, container, false);

        WatchViewStub stub = (WatchViewStub) view.findViewById(R.id.watch_view_stub);
        // The presenter reads this inherited flag through isAmbient(), so starting at false gives
        // the first ticks the one-second interval.
        isAmbient = false;
        // The stub inflates its real layout later, so the four views stay null until this callback
        // runs.
        stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub stub) {
                status = (TextView) stub.findViewById(R.id.tv_ft_status);
                duration = (TextView) stub.findViewById(R.id.tv_ft_duration);
                time = (TextClock) stub.findViewById(R.id.tc_ft_time);
                start = (TextView) stub.findViewById(R.id.tv_ft_start);
            }
        });

        timePresenter = new TimePresenterImpl();
        setStateText(getString(R.string.state_title_time));

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The host must be a WearActivity; the cast supplies the DataItemHandler that the
        // presenter reads its cached state from.
        timePresenter.init(getActivity(), TimeFragment.this, ((WearActivity) getActivity()).getDataItemHandler());
    }

    @Override
    public void onResume() {
        super.onResume();

        timePresenter.resume();
    }

    @Override
    public void onPause() {
        super.onPause();

        timePresenter.pause();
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
    public void updateDuration(final double durationSeconds) {
        // The outer check skips posting before the layout exists; the inner check repeats it when
        // the Runnable runs on the main thread.
        if (duration != null) {
            // Posting to the main Looper lets the presenter call this from any thread, while the
            // TextView is touched only on the UI thread.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (duration != null) {
                        duration.setText(durationAsString(durationSeconds));
                    }
                }
            });
        }
    }

    @Override
    public void updateStartTime(final double startTimeUTC) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (start != null) {
                    // startTimeUTC is in seconds and Date takes milliseconds, so 1.7e9 s becomes
                    // 1.7e12 ms.
                    Date startTime = new Date((long) (startTimeUTC * 1000));
                    // Formats the time as 24-hour hours and minutes in the default time zone.
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
                    start.setText(sdf.format(startTime));
                }
            }
        });
    }

    /**
     * Splits whole seconds into hours, minutes and seconds, and the floor drops any fraction.
     * Example: 3725.7 floors to 3725, giving seconds 5, minutesPartial 62, minutes 2 and
     * hoursPartial 1, so the result is 01:02:05.
     */
    public static String durationAsString(double durationSeconds) {
        double floored = Math.floor(durationSeconds);
        int seconds = (int) floored % 60;
        // partial is a whole multiple of 60, so dividing by 60 yields an exact minute count.
        double partial = floored - seconds;

        double minutesPartial = partial / 60;
        int minutes = (int) minutesPartial % 60;
        partial = minutesPartial - minutes;

        double hoursPartial = partial / 60;
        int hours = (int) hoursPartial % 60;

        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }

    @Override
    public void updateForState(WearActivity.RecordingState recordingState) {
        super.updateForState(recordingState);

        if (recordingState == WearActivity.RecordingState.STOPPED) {

        }
    }

    @Override
    public boolean isAmbient() {
        return isAmbient;
    }

    @Override
    public void updateUIForAmbient(final boolean ambient) {
        super.updateUIForAmbient(ambient);

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // All four views are assigned in the same inflate callback, so a non-null clock
                // means duration and start are set too.
                if (time != null) {
                    int lightGrey = getResources().getColor(R.color.light_grey);
                    int darkGrey = getResources().getColor(R.color.dark_grey);
                    int white = getResources().getColor(R.color.white);
                    // Branches on the inherited isAmbient field, not on the ambient argument, and
                    // reads it after the super call has run.
                    if (isAmbient) {
                        // Ambient mode uses light grey text without anti-aliasing; the other
                        // branch restores white anti-aliased text.
                        time.setTextColor(lightGrey);
                        time.getPaint().setAntiAlias(false);
                        duration.setTextColor(lightGrey);
                        duration.getPaint().setAntiAlias(false);
                        start.setTextColor(lightGrey);
                        start.getPaint().setAntiAlias(false);
                    } else {
                        time.setTextColor(white);
                        time.getPaint().setAntiAlias(true);
                        duration.setTextColor(white);
                        duration.getPaint().setAntiAlias(true);
                        start.setTextColor(white);
                        start.getPaint().setAntiAlias(true);
                    }
                }
            }
        });
    }
}
