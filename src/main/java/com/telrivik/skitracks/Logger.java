/*
 * Contract for tagged logging with an optional throwable and a priority check.
 */
package com.telrivik.skitracks;

public interface Logger {

  void log(String tag, String message, Throwable error);

  boolean isLoggable(int priority);
}
