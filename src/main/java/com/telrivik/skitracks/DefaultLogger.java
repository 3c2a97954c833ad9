/*
 * Sends messages to the utils Logger at ERROR level when a throwable is given, or at INFO level
 * otherwise. isLoggable turns down VERBOSE and DEBUG and accepts every other priority.
 */
package com.telrivik.skitracks;

import android.util.Log;

public class DefaultLogger implements Logger {

  public void logInfo(String tag, String message) {
    com.telrivik.skitracks.utils.Logger.logMessage(
      com.telrivik.skitracks.utils.Logger.LogLevel.INFO, tag, message);
  }

  @Override
  public void log(String tag, String message, Throwable error) {
    if (error != null) {
      com.telrivik.skitracks.utils.Logger.logError(
        com.telrivik.skitracks.utils.Logger.LogLevel.ERROR, tag, message, error);
    } else {
      logInfo(tag, message);
    }
  }

  @Override
  public boolean isLoggable(int priority) {
    switch (priority) {
      case Log.VERBOSE:
      case Log.DEBUG:
        return false;
      default:
        return true;
    }
  }
}
