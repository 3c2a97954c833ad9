/*
 * Base activity that, while it is in the foreground, listens for recording pauses caused by low
 * battery or by GPS being switched off, and shows the matching dialog. The listeners are
 * registered in onResume and removed in onPause. Since broadcasts sent while paused are missed,
 * onResume also checks the current battery and GPS state and shows any dialog that is due.
 * Subclasses that override register or unregister should keep the calls paired.
 */
package com.telrivik.skitracks;

import androidx.appcompat.app.AppCompatActivity;

import com.telrivik.skitracks.recording.BatteryMonitor;
import com.telrivik.skitracks.recording.BatteryPauseReceiver;
import com.telrivik.skitracks.recording.GpsPauseReceiver;

/**
 * Base Class for common notifications across activities
 */
public abstract class TrackingActivity extends AppCompatActivity {

  private BatteryPauseReceiver recordingListener = new BatteryPauseReceiver() {
    @Override
    public void onPaused() {
      showPausedDialog(TrackingActivity.this);
    }
  };
  private GpsPauseReceiver stateListener = new GpsPauseReceiver() {
    @Override
    public void onPaused() {
      showGpsDialog(TrackingActivity.this);
    }
  };

  @Override
  protected void onPause() {
    super.onPause();
    unregisterListeners();
  }

  @Override
  protected void onResume() {
    super.onResume();
    registerListeners();
    if (BatteryMonitor.isFired(this)) {
      recordingListener.showPausedDialog(this);
    }
    if (GpsPauseReceiver.isGpsDisabled(this)) {
      stateListener.showGpsDialog(this);
    }
  }

  protected void registerListeners() {
    recordingListener.register(this);
    stateListener.register(this);
  }

  protected void unregisterListeners() {
    recordingListener.unregister(this);
    stateListener.unregister(this);
  }
}
