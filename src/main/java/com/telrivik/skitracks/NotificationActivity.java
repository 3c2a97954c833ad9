/*
 * Fills two text views from the "record_state" and "record_duration" extras of the launching
 * intent.
 */
package com.telrivik.skitracks;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

// Shows the recording state and duration passed in the launching intent.
public class NotificationActivity extends Activity {
    private TextView mTVRecordState, mTVRecordDuration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);

        mTVRecordState = (TextView) findViewById(R.id.tv_recording_state);
        mTVRecordDuration = (TextView) findViewById(R.id.tv_recording_duration);

        Intent activityIntent = getIntent();
        String recordState = "Ski Tracks";
        String recordDuration = "00:00:00";
        // The defaults apply only when getIntent() returns null; with any intent, the extras
        // replace them as they are, so a missing extra becomes null text.
        if(activityIntent != null) {
            recordState = activityIntent.getStringExtra("record_state");
            recordDuration = activityIntent.getStringExtra("record_duration");
        }

        mTVRecordState.setText(recordState);
        mTVRecordDuration.setText(recordDuration);
    }
}
