/*
 * Static setters that each write one dependency straight into a MainActivity field: the two view
 * model factories, the user service, the battery monitor and the recording controller. None of
 * them checks for null; MainComponentImpl checks each value before passing it in.
 */
package com.telrivik.skitracks.ui.main;

import com.telrivik.skitracks.onboarding.UserService;
import com.telrivik.skitracks.recording.BatteryMonitor;
import com.telrivik.skitracks.recording.RecordingController;

public final class MainActivityMembersInjector {
  public static void setRecordingPresenter(MainActivity instance, RecordingViewModel.ViewModelFactory recordingViewModelFactory) {
    instance.recordingViewModelFactory = recordingViewModelFactory;
  }

  public static void setImportPresenter(MainActivity instance, MainViewModel.ViewModelFactory viewModelFactory) {
    instance.viewModelFactory = viewModelFactory;
  }

  /**
   * The value comes from getUserService, the same source passed into the main view model
   * factory.
   */
  public static void setOnboardingManager(MainActivity instance, UserService onboardingManager) {
    instance.onboardingManager = onboardingManager;
  }

  public static void setBatteryMonitor(MainActivity instance, BatteryMonitor batteryMonitor) {
    instance.batteryMonitor = batteryMonitor;
  }

  /**
   * The recording controller is also a constructor argument of both view model factories that
   * MainComponentImpl sets through the setters above.
   */
  public static void setRecordingManager(MainActivity instance, RecordingController activityRecorder) {
    instance.activityRecorder = activityRecorder;
  }
}
