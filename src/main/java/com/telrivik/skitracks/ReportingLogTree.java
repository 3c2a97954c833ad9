/*
 * Timber tree that drops VERBOSE and DEBUG, and hands everything else to the parent LoggingTree.
 */
package com.telrivik.skitracks;

import android.util.Log;

import com.telrivik.skitracks.tools.LoggingTree;

public class ReportingLogTree extends LoggingTree {

  private CrashReporter reporter;

  public ReportingLogTree(Logger logger, CrashReporter reporter) {
    super(logger);
    this.reporter = reporter;
  }

  @Override
  protected void log(int priority, String tag, String message, Throwable error) {
    if (!this.isLoggable(priority)) return;
    // An ERROR or ASSERT entry that carries a throwable is also sent to the crash reporter, first
    // as a "tag: message" line and then as the exception. The parent receives it as well.
    if ((priority == Log.ERROR || priority == Log.ASSERT) && error != null) {
      reporter.log(String.format("%s: %s", tag, message));
      reporter.logException(error);
    }
    super.log(priority, tag, message, error);
  }

  @Override
  protected boolean isLoggable(int priority) {
    switch (priority) {
      case Log.VERBOSE:
      case Log.DEBUG:
        return false;
      default:
        return true;
    }
  }

  @Override
  protected boolean isConsolePriorityEnabled(int priority) {
    switch (priority) {
      case Log.ERROR:
      case Log.ASSERT:
        return true;
      default:
        return false;
    }
  }
}
