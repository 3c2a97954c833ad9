package com.parse;

/**
 * Lets each Robolectric test start the app afresh: on a device the Application (and so
 * Parse.initialize) runs once per process, while Robolectric creates it for every test in one JVM.
 */
public final class ParseTestSupport {
  private ParseTestSupport() {
  }

  public static void reset() {
    Parse.destroy();
    ParseFacebookUtils.isInitialized = false;
    // error paths answer at once instead of after the SDK's retries with back-off
    ParseRequest.setDefaultInitialRetryDelay(1L);
  }
}
