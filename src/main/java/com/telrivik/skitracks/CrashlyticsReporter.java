/*
 * Abstract CrashReporter that forwards logging and user details to the static Crashlytics API,
 * while subclasses supply getUserInfo. init starts Fabric and registers a session receiver. On
 * login the receiver pushes getUserInfo into Crashlytics, and on logout it sets the identifier,
 * email and name to null. Session changes reach this reporter only after init has run.
 */
package com.telrivik.skitracks;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public abstract class CrashlyticsReporter implements CrashReporter {

  private UserSessionReceiver sessionReceiver = new UserSessionReceiver() {
    @Override
    public void onSessionLoggedIn() {
      setUserInfo(getUserInfo());
    }

    @Override
    public void onSessionLoggedOut() {
      clearUser();
    }
  };

  @Override
  public void init(Context context) {
    Fabric.with(context, new Crashlytics());
    sessionReceiver.register(context);
  }

  public void clearUser() {
    Crashlytics.setUserIdentifier(null);
    Crashlytics.setUserEmail(null);
    Crashlytics.setUserName(null);
  }

  @Override
  public void setUserInfo(CrashReporter.UserInfo information) {
    Crashlytics.setUserIdentifier(information.getIdentifier());
    Crashlytics.setUserEmail(information.getEmail());
    Crashlytics.setUserName(information.getName());
  }

  @Override
  public void logException(Throwable ex) {
    Crashlytics.logException(ex);
  }

  @Override
  public void log(String message) {
    Crashlytics.log(message);
  }

  @Override
  public abstract UserInfo getUserInfo();
}
