/*
 * Test helper that tears down Parse's process-wide state so that the next Application can
 * initialize it again. Callers run reset between app starts, as AppRun's tearDown and
 * AppStartTest's startAgain do.
 */
package com.parse;

/**
 * Lets each Robolectric test start the app afresh: on a device the Application (and so
 * Parse.initialize) runs once per process, while Robolectric creates it for every test in one JVM.
 */
public final class ParseTestSupport {
  private ParseTestSupport() {
  }

  public static void reset() {
    try {
      Parse.destroy();
    } catch (NullPointerException e) {
      // Robolectric grants no install-time permission, so Parse built its command cache without
      // ACCESS_NETWORK_STATE and with no notifier to detach; the rest of destroy still has to run
      ParseCorePlugins.getInstance().reset();
      ParsePlugins.reset();
    }
    // Cleared on both paths, after destroy, so the Facebook utilities can be set up again.
    ParseFacebookUtils.isInitialized = false;
    // error paths answer at once instead of after the SDK's retries with back-off
    ParseRequest.setDefaultInitialRetryDelay(1L);
  }
}
